package pagecode.error;

import com.ibm.fsearch.index.IndexVersion;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.configuration.ConfigurationManager.RAMJazzWrongServer;
import com.ibm.ram.repository.configuration.RAMConfigurationException;
import com.ibm.ram.repository.core.CoreMessages;
import com.ibm.ram.repository.core.IRepositoryAccess.Job;
import com.ibm.ram.repository.core.JobQueueManager;
import com.ibm.ram.repository.core.RepositorySessionHandler;
import com.ibm.ram.repository.jobs.MigrateAssetsLongRunningJob;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.rtc.access.JazzClient;
import com.ibm.ram.rtc.access.JazzClient.JazzMigrationNoPathException;
import com.ibm.ram.rtc.access.JazzClient.JazzMigrationNotConfiguredException;
import com.ibm.ram.rtc.access.JazzClientException;
import com.ibm.ram.rtc.access.NotFoundException;

import java.text.MessageFormat;

import javax.faces.application.FacesMessage;

import org.apache.log4j.Logger;

import pagecode.PageCodeBase;

/**
 * The error page if the database needs to be migrated.
 */
public class ErrorMigrate extends PageCodeBase {

    private static Logger logger = Logger.getLogger(ErrorMigrate.class);

    /**
     * Stays true after a successful doMigrate so the page does not add the notice again on
     * refresh.
     */
    private boolean migrated = false;

    /**
     * @return true if can configure
     */
    public boolean isAdmin() {
        return ConfigurationManager.getInstance().canConfigure(getRAMUser());
    }

    /**
     * @return The database version.
     */
    public String getDbVersion() {
        // Setting this property to an empty string in doMigrate is what starts the database
        // migration step.
        return ConfigurationManager.getInstance().getProperty("ram.repositoryVersion"); //$NON-NLS-1$
    }
    
    /**
     * @return The software version.
     */
    public String getSoftwareVersion() {
        return "7.5.0.2.v20110127"; //$NON-NLS-1$
    }
    
    /**
     * @return the database version message repeating the version of the database & the software.
     */    
    public String getDatabaseVersionMessage() {
        String formatText = WebMessages.getString("error_migration_db_versions"); //$NON-NLS-1$
        return MessageFormat.format(formatText, getDbVersion(), getSoftwareVersion());
    }

    /**
     * @return true if the database message should be rendered.
     */    
    public boolean isDatabaseMessageRendered() {
        return !ConfigurationManager.getInstance().isDBAtCorrectVersion();
    }

    /**
     * @return The database's search index file format version.
     */
    public String getIndexVersion() {
        return ConfigurationManager.getInstance().getProperty(ConfigurationManager.INDEX_VERSION_KEY);
    }
    
    /**
     * @return The software's search index file format version.
     */
    public String getIndexSoftwareVersion() {
        return IndexVersion.INDEX_VERSION;
    }
    
    /**
     * @return the search index file's message repeating the version of the database & the software.
     */    
    public String getIndexVersionMessage() {
        String formatText = WebMessages.getString("error_migration_index_version"); //$NON-NLS-1$
        return MessageFormat.format(formatText, getIndexVersion(), getIndexSoftwareVersion());
    }
    
    /**
     * @return if the index message should be rendered.
     */
    public boolean isIndexMessageRendered() {
        return !ConfigurationManager.getInstance().isIndexAtCorrectVersion();
    }
    
    /**
     * @return The Rational Team Concert repository version.
     */
    public String getRTCVersion() {
        return ConfigurationManager.getInstance().getRTCVersion();
    }
    
    /**
     * @return The minimal version of Rational Team Concert required to work with the Asset Manager.
     */
    public String getRTCSoftwareVersion() {
        return "7.5.v20100720"; //$NON-NLS-1$
    }
    
    /**
     * @return Return the message to display for the Rational Team Concert server version.
     */
    public String getRTCVersionMessage() {
        String rtcVersion = getRTCVersion();
        // A null version means no Rational Team Concert version could be read, so the project area
        // not-configured text is shown instead of a version comparison.
        if (rtcVersion == null) {
            return MessageFormat.format(
                    CoreMessages.getString("ConfigurationManager.notConfigured"), //$NON-NLS-1$
                    ConfigurationManager.getInstance().getProperty("com.ibm.ram.rtc.parea")); //$NON-NLS-1$
        }
        String formatText = WebMessages.getString("error_migration_rtc_version"); //$NON-NLS-1$
        return MessageFormat.format(formatText, rtcVersion, getRTCSoftwareVersion());
    }
    
    /**
     * @return true if the Rational Team Concert message should be rendered.
     */
    public boolean isRTCMessageRendered() {
        try {
            // The version check only happens when the connection succeeds; any connection failure
            // below hides the upgrade message rather than reporting it.
            if (ConfigurationManager.getInstance().isRTCConnectionSuccesful(false) &&
                    !ConfigurationManager.getInstance().isRTCAtCorrectVersion()) {
                return true;
            }
        } catch (RAMJazzWrongServer e) {
            // Don't show the 'this needs to be upgraded' message if we can't
            // successfully connect to the Rational Team Concert project area.
            return false;
        } catch (JazzClientException e) {
            // Don't show the 'this needs to be upgraded' message if we can't
            // successfully connect to the Rational Team Concert project area.
            return false;
        } catch (NotFoundException e) {
            // Don't show the 'this needs to be upgraded' message if we can't
            // successfully connect to the Rational Team Concert project area.
            return false;
        } catch (RAMConfigurationException e) {
            // Don't show the 'this needs to be upgraded' message if we can't
            // successfully connect to the Rational Team Concert project area.
            return false;
        }
        // Also reached when the connection works and the version is already correct.
        return false;
    }

    /**
     * @return if the migrations have been successfully completed.
     * This prevents the ui from adding the notice on refresh.
     */
    public boolean isMigrated() {
        return migrated;
    }

    /**
     * @param migrated if the migrations completed successfully.
     */
    public void setMigrated(boolean migrated) {
        this.migrated = migrated;
    }

    /**
     * Migrate the databases
     * 
     * @return null to stay on the same page.
     */
    public String doMigrate() {
        // Set first and cleared only by a handled exception, so true afterwards means every step
        // that ran finished.
        migrated = true;
        try {
            // Now perform the migration.
            if(isDatabaseMessageRendered()) {
                // This is done before the index and Rational Team Concert steps, and an exception
                // in an earlier step stops the later ones.
                ConfigurationManager.getInstance().setProperty(getRAMUser(),
                        "ram.repositoryVersion", ""); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (isIndexMessageRendered()) {
                IndexVersion.migrate(getRAMUser());
            }
            // This check swallows connection failures and returns false, so an unreachable server
            // skips the step instead of failing the migration.
            if (isRTCMessageRendered()) {
                JazzClient.getInstance().migrate(
                        JazzClient.getInstance().createHandle(
                        ConfigurationManager.getInstance().getProperty(
                            "com.ibm.ram.rtc.projecthande"))); //$NON-NLS-1$
            }
        } catch (RAMConfigurationException e) {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(e.getMessage());
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            migrated = false;
            logger.error("Failed to migrate repository.", e); //$NON-NLS-1$
        } catch (JazzClientException e) {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(e.getMessage());
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            migrated = false;
            logger.error("Failed to migrate repository.", e); //$NON-NLS-1$
        } catch (JazzMigrationNoPathException e) {
            FacesMessage msg = new FacesMessage();
            // The no-path case shows the from and to versions carried by the exception, not its
            // raw message.
            msg.setSummary(MessageFormat.format(
                    WebMessages.getString("error_migration.no_rtc_migration_path"), //$NON-NLS-1$
                    e.getFromVersion(),
                    e.getToVersion()));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            migrated = false;
            // Logged without the stack trace, unlike the configuration and client failures above.
            logger.error(
                    new StringBuilder("Failed to migrate Rational Team Concert repository. \"") //$NON-NLS-1$
                    .append(e.getMessage())
                    .append('"').toString());
        } catch (JazzMigrationNotConfiguredException e) {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(MessageFormat.format(
                    CoreMessages.getString("ConfigurationManager.notConfigured"),  //$NON-NLS-1$
                    ConfigurationManager.getInstance().getProperty("com.ibm.ram.rtc.parea"))); //$NON-NLS-1$
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            migrated = false;
            logger.error(
                    new StringBuilder("Failed to migrate Rational Team Concert repository. \"") //$NON-NLS-1$
                    .append(e.getMessage())
                    .append('"').toString());
        }
        if (migrated) {
            // Invalidate the repository cache.
            RepositorySessionHandler.getRepositorySessionHandler().getCache().invalidateCache();
            FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_INFO,
                    WebMessages.getString("message_migrate_success"), null); //$NON-NLS-1$
            facesContext.addMessage(null, msg);
            
            // Check the state of the long running job.
            Job migrateAssets = JobQueueManager.getManager().getSingletonJob(
                    "com.ibm.ram.migrate.assets.longrunning.job", 4, MigrateAssetsLongRunningJob.STALL_INTERVAL_TYPE); //$NON-NLS-1$
            if (migrateAssets != null) {
                // A job that exists but is inactive is reported as queued.
                if (!migrateAssets.isActive()) {
                    msg = new FacesMessage(FacesMessage.SEVERITY_WARN,
                            WebMessages.getString("message_migrate_queuedMigration"), null); //$NON-NLS-1$
                    facesContext.addMessage(null, msg);
                } else if (migrateAssets.isStale()) {
                    if (migrateAssets.getServerName() != null) {
                        msg = new FacesMessage(FacesMessage.SEVERITY_WARN,
                            MessageFormat.format(
                                WebMessages.getString("message_migrate_stale_onServer"), //$NON-NLS-1$
                                migrateAssets.getServerName()),
                            null);                        
                    } else {
                        msg = new FacesMessage(FacesMessage.SEVERITY_WARN,
                            WebMessages.getString("message_migrate_running_stale"), null); //$NON-NLS-1$
                    }
                    facesContext.addMessage(null, msg);                    
                    
                } else {
                    // An active job that is not stale is reported as running, naming its server
                    // when one is known.
                    if (migrateAssets.getServerName() != null) {
                        msg = new FacesMessage(FacesMessage.SEVERITY_WARN,
                            MessageFormat.format(
                                WebMessages.getString("message_migrate_onServer"), //$NON-NLS-1$
                                migrateAssets.getServerName()),
                            null);
                    } else {
                        msg = new FacesMessage(FacesMessage.SEVERITY_WARN,
                            WebMessages.getString("message_migrate_running"), null); //$NON-NLS-1$
                    }
                    facesContext.addMessage(null, msg);
                }
            }
        }
        return null;
    }
}
