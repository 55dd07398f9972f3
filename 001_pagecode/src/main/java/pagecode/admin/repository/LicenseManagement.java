/*
 * Backs the administrator's license page. It builds table rows of license counts for each license
 * feature, and exports server snapshots as a CSV download. Every row gathers its figures once,
 * when it is constructed. Each row array is built on first access and then cached for the life of
 * this bean instance. The export writes straight to the HTTP response and then ends the JSF
 * response, so no page is rendered after the download.
 */
package pagecode.admin.repository;

import static com.ibm.ram.license.LicenseManager.FEATURE_IDS;
import static com.ibm.ram.license.LicenseManager.getManager;

import com.ibm.ram.license.LicenseKey.FeatureNotFoundException;
import com.ibm.ram.license.LicenseManager;
import com.ibm.ram.license.LicenseManager.Feature;
import com.ibm.ram.license.LicenseManager.LicenseManagerException;
import com.ibm.ram.license.LicenseManager.ServerSnapshot;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.web.bundles.WebMessages;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;

import javax.faces.application.FacesMessage;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import pagecode.PageCodeBase;

public class LicenseManagement extends PageCodeBase {

    private static final Logger LOGGER = Logger.getLogger(LicenseManagement.class);
    
    /**
     * Non-static inner class, so each row can call the enclosing bean's getReposAccess for the
     * assigned count.
     */
    public class LicenseTableEntry {

        String licenseName;
        String licenseDisplayName;
        long assignedLicenses;
        int availableLicenses;
        int inUseLicenses;

        public LicenseTableEntry(Feature feature) {
            // The display name is looked up by the current server edition first, then by the
            // feature.
            this.licenseDisplayName = FEATURE_IDS.get(getManager().getServerEdition()).get(feature).getFeatureDisplayName();
            this.licenseName = feature.name();
            this.assignedLicenses = getReposAccess().getAssignedLicenseCounts(feature);
            // If getAvailableLicenses throws, both counts stay 0. If getInuseLicenses throws, the
            // available count is kept and the in-use count stays 0.
            try {
                this.availableLicenses = getManager().getAvailableLicenses(feature);
                this.inUseLicenses = getManager().getInuseLicenses(feature);
            } catch (FeatureNotFoundException e) {
                // do nothing. Keep the default values
            } catch (LicenseManagerException e) {
                // do nothing. Keep the default values
            }
        }

        public String getLicenseName() {
            return licenseName;
        }

        public String getLicenseDisplayName() {
            return licenseDisplayName;
        }

        public String getTotalNumberOfLicenses() {
            return new Integer(this.availableLicenses).toString();
        }

        public String getTotalNumberOfAssignedLicenses() {
            // A row with no available licenses shows a blank here. With 10 available and 3
            // assigned, it shows "3".
            return this.availableLicenses>0?new Long(this.assignedLicenses).toString():"";
        }

        public String getTotalNumberOfInUseLicenses() {
            // An available count of Integer.MAX_VALUE is shown as a trial license: the trial
            // message replaces the in-use number.
            return this.availableLicenses==Integer.MAX_VALUE?WebMessages.getString("column_trial_license_in_use"):new Integer(this.inUseLicenses).toString();
        }

        public String getTotalNumberOfRemainingLicenses() {
            // The subtraction is done in long arithmetic, so 10 available and 3 assigned gives
            // "7". If more are assigned than available, the result is negative.
            return this.availableLicenses>0?new Long(this.availableLicenses - this.assignedLicenses).toString():"";
        }
    }

    private LicenseTableEntry[] authorizedUserlicenses;
    private LicenseTableEntry[] floatingLicenses;

    @Override
    public String checkRender() {
        // The user must hold the admin entitlement on the console group before the page renders;
        // null means no navigation.
        getRAMUser().assertEntitled(SecurityManager.getManager()
                .getConsoleGroup(), Entitlement.ADMIN_LITERAL);
        return null;
    }

    /**
     * @return the floatingLicenses
     */
    public LicenseTableEntry[] getFloatingLicenses() {
        // Enterprise servers get two floating rows, consumer and publisher; any other edition gets
        // an empty array.
        if (null == this.floatingLicenses) {
            if (getManager().getServerEdition() == Feature.enterprise) {
                this.floatingLicenses = new LicenseTableEntry[] {
                        new LicenseTableEntry(Feature.eeConsumerFloatingCAL),
                        new LicenseTableEntry(Feature.eePublisherFloatingCAL) 
                };
            } else {
                this.floatingLicenses = new LicenseTableEntry[0];
            }
        }
        return floatingLicenses;
    }

    public LicenseTableEntry[] getUserAuthorizedLicenses() {
        if (null == this.authorizedUserlicenses) {
            // Enterprise servers list consumer and publisher rows; other editions list only the
            // publisher row.
            if (getManager().getServerEdition() == Feature.enterprise) {
                this.authorizedUserlicenses = new LicenseTableEntry[] {
                        new LicenseTableEntry(Feature.eeConsumerCAL),
                        new LicenseTableEntry(Feature.authorizedPublisherCAL) 
                };
            } else {
                this.authorizedUserlicenses = new LicenseTableEntry[] {
                        new LicenseTableEntry(LicenseManager.Feature.authorizedPublisherCAL) 
                };
            }
        }
        return authorizedUserlicenses;
    }
    

    public IRepositoryAccess getReposAccess() {
        return IRepositoryAccess.FACTORY.getInstance();
    }

    public String doExportToCSV() {

        // With no snapshots, an info message is queued and the response is left alone, so the page
        // renders normally.
        Collection<ServerSnapshot> snapshots = getManager().getServerSnapshots();

        if (!snapshots.isEmpty()) {
            HttpServletResponse response = (HttpServletResponse) getFacesContext().getExternalContext().getResponse();
            
            // The content type and attachment header make the browser save the CSV as a file.
            response.setContentType("text/csv;charset=utf-8");
            response.setHeader("Content-Disposition", "attachment; filename=\"ram_license_report.csv\"");
            try {
                PrintWriter sos = response.getWriter();
                ServerSnapshot.toCSV(sos, snapshots);
                sos.flush();
            } catch (IOException e) {
                // An IOException is only logged, so the user may receive a partial or empty file.
                LOGGER.error("", e);
            } finally {
                // Called in finally, so JSF skips rendering the view after the CSV body even when
                // writing fails.
                getFacesContext().responseComplete();
            }
        } else {
            getFacesContext().addMessage(
                    null,
                    new FacesMessage(FacesMessage.SEVERITY_INFO, WebMessages.getString("licenseManagement.nothingToExport"),
                            null));
        }
        // A null outcome keeps the current view.
        return null;
    }
}
