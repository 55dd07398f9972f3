package pagecode.error;

import com.ibm.ram.internal.common.bundles.AbstractMessages;
import com.ibm.ram.internal.common.bundles.StoredMessage;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.IRepositoryAccess.ManualConfigurationStatus;
import com.ibm.ram.repository.core.IRepositoryAccess.RepositoryException;
import com.ibm.ram.repository.sdo.Configuration;
import com.ibm.ram.repository.sdo.RAMDataRoot;
import com.ibm.ram.repository.sdo.SDOFactory;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.was.ServerAccess;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import javax.faces.application.FacesMessage;

import org.apache.log4j.Logger;

import pagecode.PageCodeBase;

/**
 * The error page if asset manager wasn't manually configured correctly in WAS.
 */
public class ErrorManualConfig extends PageCodeBase {

    private static Logger logger = Logger.getLogger(ErrorManualConfig.class);

    /**
     * @return true if can configure
     */
    public boolean isAdmin() {
        return ConfigurationManager.getInstance().canConfigure(getRAMUser());
    }

    /**
     * @return The software version.
     */
    public String getSoftwareVersion() {
        return "7.5.0.2.v20110127"; //$NON-NLS-1$
    }
    
    /**
     * @return an array of the error messages to output.
     */
    public String[] getConfigurationMessages() {
        // Set up a variable to get the messages that we're going to set up
        // for the user to display.
        List<String> msgs;
        
        // Get the list of items that haven't been configured correctly.
        EnumSet<ManualConfigurationStatus> dbConfig = 
            ConfigurationManager.getInstance().isRAMDBManuallyConfiguredCorrectly(false);
        if (!dbConfig.isEmpty()) {
            msgs = new ArrayList<String>(); // Assume that we could possibly have more than one
            // The set is copied before handled entries are removed, so the set returned by the
            // configuration manager is never modified here.
            dbConfig = EnumSet.copyOf(dbConfig);
            // Each known status is removed once it has a message, so whatever is left afterwards
            // is reported by the generic catch-all message below.
            if (dbConfig.contains(ManualConfigurationStatus.wsWrongLevel)) {
                dbConfig.remove(ManualConfigurationStatus.wsWrongLevel);
                msgs.add(MessageFormat.format(WebMessages.getString("ErrorManualConfig.0"), ServerAccess.INSTANCE.getServerVersion()));   //$NON-NLS-1$
            }
            if (dbConfig.contains(ManualConfigurationStatus.wsNeedIfixPK60523)) {
                dbConfig.remove(ManualConfigurationStatus.wsNeedIfixPK60523);
                // The pattern is formatted with no arguments, so any placeholder in that bundle
                // text is not filled in.
                msgs.add(MessageFormat.format(WebMessages.getString("ErrorManualConfig.0a"), null));   //$NON-NLS-1$
            }           
            if (dbConfig.contains(ManualConfigurationStatus.dbMissing_SYSTEM_TEMPSPACE16K)) {
                dbConfig.remove(ManualConfigurationStatus.dbMissing_SYSTEM_TEMPSPACE16K);
                msgs.add(WebMessages.getString("ErrorManualConfig.1"));   //$NON-NLS-1$
            }
            if (dbConfig.contains(ManualConfigurationStatus.dbMissing_USER_TEMPSPACE16K)) {
                dbConfig.remove(ManualConfigurationStatus.dbMissing_USER_TEMPSPACE16K);
                msgs.add(WebMessages.getString("ErrorManualConfig.2"));   //$NON-NLS-1$
            }
            if (dbConfig.contains(ManualConfigurationStatus.dbMissing_USER_SPACE16K)) {
                dbConfig.remove(ManualConfigurationStatus.dbMissing_USER_SPACE16K);
                msgs.add(WebMessages.getString("ErrorManualConfig.3"));   //$NON-NLS-1$    
            }
            if (dbConfig.contains(ManualConfigurationStatus.dbMissing_UTF8_DB2)) {
                dbConfig.remove(ManualConfigurationStatus.dbMissing_UTF8_DB2);
                msgs.add(WebMessages.getString("ErrorManualConfig.4"));   //$NON-NLS-1$ 
            }
            if (dbConfig.contains(ManualConfigurationStatus.dbMissing_AL32UTF8_Oracle)) {
                dbConfig.remove(ManualConfigurationStatus.dbMissing_AL32UTF8_Oracle);
                msgs.add(WebMessages.getString("ErrorManualConfig.5"));   //$NON-NLS-1$    
            }
            if (dbConfig.contains(ManualConfigurationStatus.wsJMSNotConfigured)) {
            	dbConfig.remove(ManualConfigurationStatus.wsJMSNotConfigured);
                msgs.add(WebMessages.getString("ErrorManualConfig.13"));   //$NON-NLS-1$ 
            }
            if (dbConfig.contains(ManualConfigurationStatus.dbSQLServerMissingBIN)) {
                // Removed without a message so it is not listed as unknown; isMissingBIN and
                // doAcceptMissingBIN cover this case on the page.
                dbConfig.remove(ManualConfigurationStatus.dbSQLServerMissingBIN);
                // Skip over this as it has a special UI to handle it.
            }
            if (dbConfig.contains(ManualConfigurationStatus.dbWrongAuthorizations)) {
                dbConfig.remove(ManualConfigurationStatus.dbWrongAuthorizations);
                msgs.add(WebMessages.getString("ErrorManualConfig.15"));   //$NON-NLS-1$
            }
            if (dbConfig.contains(ManualConfigurationStatus.testFixInstallationFailsVerification)) {
            	dbConfig.remove(ManualConfigurationStatus.testFixInstallationFailsVerification);
                msgs.add(WebMessages.getString("ErrorManualConfig.testfixinstallfailed"));   //$NON-NLS-1$
                
                // Give additional information about what test fixes have been installed...
                for (StoredMessage msg: ServerAccess.INSTANCE.getInstalledTestFixesErrors(null)) {
                    Collections.addAll(msgs, AbstractMessages.formatStoredMessage(msg));
                }
            }
            // Statuses with no specific text end up here as a comma-separated list of their enum
            // names, for example "a, b" for two leftovers.
            if (!dbConfig.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (ManualConfigurationStatus status : dbConfig) {
                    if (sb.length() != 0) {
                        sb.append(", ");  //$NON-NLS-1$ 
                    }
                    sb.append(status);
                }
                String msg = MessageFormat.format(WebMessages.getString("ErrorManualConfig.6"), sb.toString());   //$NON-NLS-1$
                msgs.add(msg);
                // Add a copy of the unknown message to the log just in case it is an english message.
                logger.error(msg);
            }
        } else {
            // The database is good, so there is nothing to report.
            msgs = Collections.emptyList();
        }
        // Gives an empty array, never null, when the configuration check reports nothing.
        return msgs.toArray(new String[msgs.size()]);
    }
    
    /**
     * @return true if the configuration can be saved.
     * This will happen if all of the entries were correctly configured from the repository
     * & the WAS configuration was correct.
     */
    public boolean isGood() {
        // Passes false, as every getter here does, while only doRetry passes true.
        return ConfigurationManager.getInstance().isRAMDBManuallyConfiguredCorrectly(false).isEmpty();
    }
    
    /**
     * @return true if the bin package is missing so that the user can be notified about this error.
     */
    public boolean isMissingBIN() {
        // Reads the status set again rather than using the set from getConfigurationMessages.
        return ConfigurationManager.getInstance().isRAMDBManuallyConfiguredCorrectly(false).contains(ManualConfigurationStatus.dbSQLServerMissingBIN);
    }
    
    /**
     * Tells the repository that the user wants to continue manually on, even though we see that the
     * bin package is missing / inconsistent in the database.
     * @return next navigation page.
     */
    public String doAcceptMissingBIN() {
        IRepositoryAccess repo = IRepositoryAccess.FACTORY.getInstance();
        RAMDataRoot configRoot = repo.getConfiguration("com.ibm.ram.sqlserver.accept.missingbin"); //$NON-NLS-1$
        Configuration acceptConfig;
        // Creates the accept entry the first time; later calls overwrite the first stored entry
        // instead of adding another.
        if (configRoot.getConfigurations().isEmpty()) {
            configRoot.getConfigurations().add(acceptConfig = SDOFactory.eINSTANCE.createConfiguration());
            acceptConfig.setKey("com.ibm.ram.sqlserver.accept.missingbin"); //$NON-NLS-1$
        } else {
            acceptConfig = (Configuration)configRoot.getConfigurations().get(0);
        }
        acceptConfig.setValue(Boolean.toString(true));
        // The flag is saved before the retry so the following check can see that the missing bin
        // package was accepted.
        repo.applyConfigurationChanges(configRoot);
        
        // Attempt to do the retry
        return doRetry();
    }
    
    /**
     * Checks the manual configuration again and reports the result to the user.
     * @return null to stay on the same page.
     */
    public String doRetry() {
        boolean successful = false;
        try {
            // Only this call passes true, and it may throw; on an exception the error summary is
            // shown together with the retry-failed message below.
            successful = ConfigurationManager.getInstance().isRAMDBManuallyConfiguredCorrectly(true).isEmpty();
        } catch (RepositoryException e) {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(e.getMessage());
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error(WebMessages.getString("ErrorManualConfig.7"), e); //$NON-NLS-1$
        }
        if (successful) {
            FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_INFO, WebMessages.getString("ErrorManualConfig.8"),  //$NON-NLS-1$
                    WebMessages.getString("ErrorManualConfig.8")); //$NON-NLS-1$
            facesContext.addMessage(null, msg);
        } else {
            FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_INFO, WebMessages.getString("ErrorManualConfig.10"),  //$NON-NLS-1$
                    WebMessages.getString("ErrorManualConfig.10")); //$NON-NLS-1$
            facesContext.addMessage(null, msg);
        }
        // Returning null keeps the user on this page so the new messages are displayed.
        return null;
    }

    /**
     * @return The message to display for first time configuration.
     */
    public String getConfigNeededMessage() {
        // The version comes from the pc_About bean through an expression binding, not from
        // getSoftwareVersion.
        return MessageFormat.format(
                WebMessages.getString("ErrorManualConfig_configNeeded"),  //$NON-NLS-1$
                getValueBinding("#{pc_About.version}").getValue(getFacesContext())); //$NON-NLS-1$
    }
}
