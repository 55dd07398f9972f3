/*
 * Backs the admin index page: it lets a user render the page only if the entitlement checks pass,
 * and it shows dashboard metrics. The constructor looks up the Dashboard managed bean once. Every
 * date-range and metric accessor then delegates to that bean, so the selection state lives there
 * rather than here. Each metric getter turns a runtime failure into a logged info message and a
 * zero, so the page still renders while the index is missing or being built.
 */
package pagecode.admin;

import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.sdo.ResourceGroup;

import javax.faces.model.SelectItem;

import org.apache.log4j.Logger;

import pagecode.PageCodeBase;
import pagecode.admin.metrics.Dashboard;

public class Index extends PageCodeBase {
    private Dashboard dashboard = null;

    private static final Logger logger = Logger.getLogger(Index.class);

    public static final String RESULT_KEY = "communityAdminResults";

    public Index() {
        // Resolved once per instance, so all getters below read from and write to this same
        // dashboard.
        dashboard = (Dashboard) getManagedBean("#{pc_Dashboard}");
    }

    @Override
    public String checkRender() {
        // Reached only when the user holds neither entitlement on any group. The assert then
        // checks admin rights on the first member group, or on the console group when the user
        // belongs to no group, so assertEntitled alone decides access here.
        if (!isAdmin()) {
            ResourceGroup[] groups = getRAMUser().getMemberGroups();
            if (groups != null && groups.length > 0) {
                getRAMUser()
                        .assertEntitled(groups[0], Entitlement.ADMIN_LITERAL);
            } else {
                getRAMUser()
                        .assertEntitled(
                                com.ibm.ram.repository.security.SecurityManager
                                        .getManager().getConsoleGroup(),
                                Entitlement.ADMIN_LITERAL);
            }
        }
        return null;
    }

    public boolean isAdmin() {
        ResourceGroup[] groups = getRAMUser()
                .getEntitledGroups(
                        new Entitlement[] { Entitlement.ADMIN_LITERAL,
                                Entitlement.FORUM_ADMIN_LITERAL }, false);
        // True as soon as one group grants either entitlement; repository communities are not
        // filtered out.
        if (groups.length > 0)
            return true;
        return false;
    }


    /**
     * @return isRepositoryAdmin
     */
    public boolean isRepositoryAdmin() {
        return getRAMUser().isEntitled(
                com.ibm.ram.repository.security.SecurityManager.getManager()
                        .getConsoleGroup(), Entitlement.ADMIN_LITERAL);
    }

    public String getDateRange() {
        return dashboard.getDateRange();
    }

    public void setDateRange(String dateRange) {
        dashboard.setDateRange(dateRange);
    }

    /**
     * This is what the javascript will display in the metrics date range holder
     * which will be set when the user clicks on a radio button
     */

    public SelectItem[] getDateRanges() {
        return dashboard.getDateRanges();
    }

    public int getNumberOfAssets() {
        // Any RuntimeException is reported as zero assets, so a failed lookup and an empty
        // repository look alike on the page.
        try {
            return dashboard.getNumberOfAssets();
        } catch ( RuntimeException e )
        {
            logger.info("Error retrieving number of assets from the index.  If this is a new installation or the local folder has been changed it may be several minutes before the index is created.");
            return 0;            
        }
    }

    public long getSubscriptionCount() {
        try 
        {
            // Same fallback as the asset count, returning 0L for this long-valued count.
            return dashboard.getSubscriptionCount();
        } catch ( RuntimeException e )
        {
            logger.info("Error retrieving subscription count from the index.  If this is a new installation or the local folder has been changed it may be several minutes before the index is created.");
            return 0L;
        }
    }

    public long getDownloadCount() {
        try
        {
            return dashboard.getDownloadCount();
        } catch ( RuntimeException e )
        {
            logger.info("Error retrieving download count from the index.  If this is a new installation or the local folder has been changed it may be several minutes before the index is created.");
            return 0L;
        }
    }

    public long getTotalSearches() {
        try
        {
            // The total comes from the dashboard's search count, with the same zero fallback on
            // failure.
            return dashboard.getSearchCount();
        } catch ( RuntimeException e )
        {
            logger.info("Error retrieving total number of searches.  If this is a new installation or the local folder has been changed it may be several minutes before the index is created.");
            return 0L;
        }
    }

    public String getRepositoryMetricsActionString() {
        return "repositoryMetrics";
    }
}
