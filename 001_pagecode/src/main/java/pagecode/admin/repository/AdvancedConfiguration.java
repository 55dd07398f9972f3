/*
 * Backs an administration page that shows and saves advanced repository settings through
 * ConfigurationManager. Each setting sits in a nullable field that its getter fills from the
 * configuration on first read and that its setter checks. doSaveConfiguration writes each guarded
 * field back only if it is non-null, writes a set of booleans every time, and adds a faces message
 * for each failure. Logger levels travel as one colon-separated string of name and level pairs. A
 * named cache map shared by all instances holds a restart flag, and featured-content edits live in
 * a session-scoped working copy.
 */
package pagecode.admin.repository;

import com.ibm.faces.component.html.HtmlFormItem;
import com.ibm.ram.cache.Cache;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.repository.configuration.AbstractConfiguration;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.configuration.RAMConfigurationException;
import com.ibm.ram.repository.core.ImportExportManager;
import com.ibm.ram.repository.core.RepositorySessionHandler;
import com.ibm.ram.repository.export.FeaturedContentConfiguration;
import com.ibm.ram.repository.export.FeaturedContentHelper;
import com.ibm.ram.repository.web.bundles.WebMessages;

import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIData;
import javax.faces.component.UISelectItems;
import javax.faces.component.html.HtmlSelectOneMenu;
import javax.faces.model.SelectItem;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import pagecode.PageCodeBase;

public class AdvancedConfiguration extends PageCodeBase
{

    private static Logger logger = Logger.getLogger(AdvancedConfiguration.class);

    private static final String RAM_PACKAGE = "com.ibm.ram";

    private static final String REPOSITORY_PACKAGE = "com.ibm.ram.repository";

    private static final String FSEARCH_PACKAGE = "com.ibm.fsearch";

    private static final String PAGECODE_PACKAGE = "pagecode";

    private static final String WEB_PACKAGE = "com.ibm.ram.repository.web";

    private static final String PROBLEMS_PACKAGE = "com.ibm.ram.problems";

    private static final String WSRR_PACKAGE = "com.ibm.ram.wsrr";

    private static final String DEFECTS_PACKAGE = "com.ibm.ram.defects";

    /**
     * Logger names that have their own fields and menus on the page; getOtherLoggers leaves them
     * out of the free-form table so they are not listed twice. The static block below fills it
     * with four names, and the other package constants are not in it.
     */
    private static final Set<String> DEFINED_PACKAGES = new HashSet<String>();

    /**
     * Name of the cache map that holds the restart flag. Every instance looks the map up by this
     * name, so a flag invalidated through one instance is seen by the next one constructed.
     */
    private static final String ADVANCED_CONFIG_CACHE_MAP_NAME = "com.ibm.ram.AdvancedConfiguration";

    private static final String ADVANCED_CONFIG_RESTART_KEY = "restart";

    /**
     * Runs once when the class loads. It finds or creates the named map and stores true under the
     * restart key, so the entry starts valid and the constructor shows no restart warning until
     * markRestartStale invalidates it.
     */
    static
    {
        Collections.addAll(DEFINED_PACKAGES, new String[] { RAM_PACKAGE, FSEARCH_PACKAGE, PAGECODE_PACKAGE,
                "com.ibm.ram.userMgmt" });

        final Cache cache = RepositorySessionHandler.getRepositorySessionHandler().getCache();
        Cache.CacheMap<Boolean> acMap = cache.getCachedMap(ADVANCED_CONFIG_CACHE_MAP_NAME);
        // A map already registered under the name is reused with whatever it holds; only when none
        // is found is a new one created and registered.
        if (acMap == null)
        {
            acMap = cache.createMap();
            try
            {
                cache.setCachedMap(ADVANCED_CONFIG_CACHE_MAP_NAME, acMap, true);
            }
            catch (Cache.CachedMapAlreadyExistsException e /* never happens */)
            {
                logger.warn("Shouldn't occur.", e);
            }
        }
        try
        {
            // If the key is already present, the exception is only logged as a warning and the
            // existing entry is left as it is.
            acMap.add(ADVANCED_CONFIG_RESTART_KEY, true, null);
        }
        catch (Cache.KeyAlreadyExistsException e /* never happens */)
        {
            logger.warn("Shouldn't occur.", e);
        }
    }

    public AdvancedConfiguration()
    {
        super();
        // Each construction checks the shared restart entry. Once markRestartStale has invalidated
        // it, every later instance adds the same warning, and nothing in this class makes the
        // entry valid again.
        if (RepositorySessionHandler.getRepositorySessionHandler().getCache().getCachedMap(ADVANCED_CONFIG_CACHE_MAP_NAME).getCacheEntry(ADVANCED_CONFIG_RESTART_KEY).isInvalid())
        {
            FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_WARN,
                                                WebMessages.getString("admin_repository_advanced_configuration_bean_6"),
                                                WebMessages.getString("admin_repository_advanced_configuration_bean_6"));
            // A null client id attaches the message to the page as a whole rather than to one
            // component.
            facesContext.addMessage(null, msg);
        }
    }
    
    //remote.artifact.cache.timeout is in milli seconds. as it makes sense to specify in seconds,
    //can't store it directly.
    private String remoteArtifactCacheTimeout;

    /**
     * Reads the stored milliseconds once and converts them to whole seconds by integer division,
     * so 120000 becomes "120" and 1500 becomes "1". A missing property counts as 60000, and a
     * non-numeric one falls back to "60". Later calls return the cached string, which the setter
     * may since have replaced.
     */
    public String getRemoteArtifactCacheTimeoutSeconds()
    {
        if (remoteArtifactCacheTimeout == null)
        {
            remoteArtifactCacheTimeout = ConfigurationManager.getInstance().getProperty("com.ibm.ram.remote.artifact.cache.timeout");
            if (remoteArtifactCacheTimeout == null)
            {
                remoteArtifactCacheTimeout = String.valueOf(60000);
            }
            try
            {
                remoteArtifactCacheTimeout = String.valueOf(Integer.parseInt(remoteArtifactCacheTimeout) / 1000);
            }
            catch (NumberFormatException e)
            {
                // illegal property configured, fall back to the default
                remoteArtifactCacheTimeout = String.valueOf(60);
            }
        }
        return remoteArtifactCacheTimeout;
    }
    
    /**
     * Turns the seconds string back into milliseconds for saving, so "120" gives "120000". The int
     * multiplication wraps for values above 2147483 seconds.
     */
    public String getRemoteArtifactCacheTimeoutMilliseconds()
    {
        return String.valueOf(Integer.parseInt(getRemoteArtifactCacheTimeoutSeconds()) * 1000);
    }

    /**
     * Accepts only strings that parse as an int above zero, such as "30". The inputs "0", "-5",
     * "abc", " 30" and null all leave the previous value. The accepted string is stored exactly as
     * typed.
     */
    public void setRemoteArtifactCacheTimeoutSeconds(String timeoutSeconds)
    {
        try
        {
            if (Integer.parseInt(timeoutSeconds) > 0)
            {
                remoteArtifactCacheTimeout = timeoutSeconds;
            }
        }
        catch (NumberFormatException e)
        {
            // not a valid amount of time
            // just ignore it; leave the field unchanged
        }
    }

    //stellent.timeout minutes
    private String stellentTimeout;

    /**
     * Same lazy pattern as the seconds getter, but in minutes: stored milliseconds divided by
     * 60000, so 3600000 gives "60" and 90000 gives "1". A missing or non-numeric value gives the
     * default of 60 minutes.
     */
    public String getStellentTimeoutMinutes()
    {
        if (stellentTimeout == null)
        {
            stellentTimeout = ConfigurationManager.getInstance().getProperty("com.ibm.ram.stellent.timeout");
            if (stellentTimeout == null)
            {
                stellentTimeout = "3600000";
            }
            try
            {
                stellentTimeout = String.valueOf(Integer.parseInt(stellentTimeout) / 60000);
            }
            catch (NumberFormatException e )
            {
                // illegal property configured, fall back to the default
                stellentTimeout = String.valueOf(Integer.parseInt("3600000") / 60000);
            }
            
        }
        
        return stellentTimeout;
    }
    
    /**
     * Converts minutes back to milliseconds for saving, so "60" gives "3600000". The int product
     * wraps for values above 35791 minutes.
     */
    public String getStellentTimeoutMilliseconds()
    {
        return String.valueOf(Integer.parseInt(getStellentTimeoutMinutes()) * 60000);
    }

    /**
     * Same rule as the seconds setter: only a string that parses to a positive int replaces the
     * field.
     */
    public void setStellentTimeoutMinutes(String timeoutMinutes)
    {
        try
        {
            if (Integer.parseInt(timeoutMinutes) > 0)
            {
                stellentTimeout = timeoutMinutes;
            }
        }
        catch (NumberFormatException e)
        {
            // not a valid amount of time
            // just ignore it; leave the field unchanged
        }
    }

    // stellent.max.file.size.mb (megabytes)
    private String stellentMaxFileSize;

    /**
     * Unlike the timeouts, this value has no default. If the property is unset, the field stays
     * null, the next call queries again, and doSaveConfiguration skips writing it.
     */
    public String getStellentMaxFileSize()
    {
        if (stellentMaxFileSize == null)
        {
            stellentMaxFileSize = ConfigurationManager.getInstance().getProperty("com.ibm.ram.stellent.max.file.size.mb");
        }
        return stellentMaxFileSize;
    }

    /**
     * Only a positive int string is kept, such as "25" megabytes; anything else leaves the field
     * unchanged.
     */
    public void setStellentMaxFileSize(String maxFileSize)
    {
        try
        {
            if (Integer.parseInt(maxFileSize) > 0)
            {
                stellentMaxFileSize = maxFileSize;
            }
        }
        catch (NumberFormatException e)
        {
            // not a valid size
            // just ignore it; leave the field unchanged
        }
    }

    // search.cache.size
    private Integer searchCacheSize;

    /**
     * Loaded once with getNumberProperty and cast to Integer. The cast requires the returned
     * Number to actually be an Integer.
     */
    public Integer getSearchCacheSize()
    {
        if (searchCacheSize == null)
        {
            searchCacheSize = (Integer) ConfigurationManager.getInstance().getNumberProperty("com.ibm.ram.search.cache.size");
        }
        return searchCacheSize;
    }

    /**
     * The value is kept only when it is above zero; null, 0 or a negative value leaves the old
     * one.
     */
    public void setSearchCacheSize(Integer searchCacheSize)
    {
        if (valid(searchCacheSize, 0))
            this.searchCacheSize = searchCacheSize;
    }
    
    /**
     * True only for a non-null value strictly greater than the bound, compared through intValue().
     * For example, valid(5, 0) is true, while valid(0, 0) and valid(null, 0) are false. A
     * fractional Number is truncated first, so 0.9 against a bound of 0 fails.
     */
    private boolean valid(Number n, int i)
    {
        if (n != null && n.intValue() > i)
        {
            return true;
        }
        return false;
    }

    // search.tag.count
    private Integer tagCountLimit;

    public Integer getTagCountLimit()
    {
        if (tagCountLimit == null)
        {
            tagCountLimit = (Integer) ConfigurationManager.getInstance().getNumberProperty("com.ibm.ram.search.tag.count");
        }
        return tagCountLimit;
    }

    /**
     * The bound of -2 admits -1 and 0 as well as positive counts; -2 and below are ignored.
     */
    public void setTagCountLimit(Integer tagCountLimit)
    {
        if (valid(tagCountLimit, -2))
            this.tagCountLimit = tagCountLimit;
    }

    // maximum number of facet values
    private Integer maxFacetCount;

    public Integer getMaxFacetCount()
    {
        if (maxFacetCount == null)
        {
            maxFacetCount = (Integer) ConfigurationManager.getInstance().getNumberProperty("com.ibm.ram.max.facet.fatches");
        }
        return maxFacetCount;
    }

    /**
     * The bound of 1 means the value must be at least 2; 1 or less is ignored.
     */
    public void setMaxFacetCount(Integer maxFacetCount)
    {
        if (valid(maxFacetCount, 1))
            this.maxFacetCount = maxFacetCount;
    }

    // index.reader.open.interval
    private Integer indexReaderOpenInterval;

    public Integer getIndexReaderOpenInterval()
    {
        if (indexReaderOpenInterval == null)
        {
            indexReaderOpenInterval = (Integer) ConfigurationManager.getInstance().getNumberProperty("com.ibm.ram.index.reader.open.interval");
        }
        return indexReaderOpenInterval;
    }

    /**
     * Unlike most numeric setters, an invalid value is not ignored but replaced by the
     * configuration's default for the key. The next save then writes that default.
     */
    public void setIndexReaderOpenInterval(Integer indexReaderOpenInterval)
    {
        if (valid(indexReaderOpenInterval, 0))
            this.indexReaderOpenInterval = indexReaderOpenInterval;
        else
            this.indexReaderOpenInterval = (Integer) ConfigurationManager.getInstance().getDefaultValue("com.ibm.ram.index.reader.open.interval");
    }

    // threads used when indexing artifact content.
    private Integer artifactIndexConcurrentThreads;

    public Integer getArtifactIndexConcurrentThreads()
    {
        if (artifactIndexConcurrentThreads == null)
        {
            artifactIndexConcurrentThreads = (Integer) ConfigurationManager.getInstance().getNumberProperty("com.ibm.ram.index.artifact.concurrent.threads");
        }
        return artifactIndexConcurrentThreads;
    }

    /**
     * An invalid value is replaced by the currently configured value, re-read from
     * ConfigurationManager, so a save just rewrites what is already stored.
     */
    public void setArtifactIndexConcurrentThreads(Integer artifactIndexConcurrentThreads)
    {
        if (valid(artifactIndexConcurrentThreads, 0))
            this.artifactIndexConcurrentThreads = artifactIndexConcurrentThreads;
        else
            this.artifactIndexConcurrentThreads = (Integer) ConfigurationManager.getInstance().getNumberProperty("com.ibm.ram.index.artifact.concurrent.threads");
    }

    // size of the thread pool used when indexing artifact content.
    private Integer artifactIndexThreadPoolSize;

    public Integer getArtifactIndexThreadPoolSize()
    {
        if (artifactIndexThreadPoolSize == null)
        {
            artifactIndexThreadPoolSize = (Integer) ConfigurationManager.getInstance().getNumberProperty("com.ibm.ram.index.artifact.threadpoolsize");
        }
        return artifactIndexThreadPoolSize;
    }

    /**
     * Same fallback as the concurrent-threads setter: invalid input reloads the configured value.
     */
    public void setArtifactIndexThreadPoolSize(Integer artifactIndexThreadPoolSize)
    {
        if (valid(artifactIndexThreadPoolSize, 0))
            this.artifactIndexThreadPoolSize = artifactIndexThreadPoolSize;
        else
            this.artifactIndexThreadPoolSize = (Integer) ConfigurationManager.getInstance().getNumberProperty("com.ibm.ram.index.artifact.threadpoolsize");
    }

    // policy.mod.depth
    private Integer policyModDepth;

    public Integer getPolicyModDepth()
    {
        if (policyModDepth == null)
        {
            policyModDepth = (Integer) ConfigurationManager.getInstance().getNumberProperty("com.ibm.ram.policy.mod.depth");
        }
        return policyModDepth;
    }

    /**
     * Only a positive depth replaces the field; zero, negatives and null are ignored.
     */
    public void setPolicyModDepth(Integer policyModDepth)
    {
        if (valid(policyModDepth, 0))
            this.policyModDepth = policyModDepth;
    }

    // the asset index schedule
    private String assetIndexSchedule;

    /**
     * Returns only the part after the interval letter, such as "2:30" from "d2:30".
     * doSaveConfiguration puts the letter from getAssetBuilderMenu back in front before
     * validating.
     */
    public String getAssetIndexSchedule()
    {
        if (assetIndexSchedule == null)
        {
            // Stored schedules begin with a one-letter interval key, which is shown in a separate
            // menu. Only the rest is kept here, so "m5" becomes "5".
            // The null check comes before the interval key is cut off, so a missing setting
            // falls back to one minute instead of failing.
            assetIndexSchedule = ConfigurationManager.getInstance().getProperty("com.ibm.ram.quartz.assetindexbuilder.time");
            assetIndexSchedule = (assetIndexSchedule == null) ? "m1".substring(1) : assetIndexSchedule.substring(1);
        }
        return assetIndexSchedule;
    }

    /**
     * Stores the page input unchecked. It is validated only at save time, once it has been joined
     * to the menu letter.
     */
    public void setAssetIndexSchedule(String time)
    {
        assetIndexSchedule = time;
    }

    // the artifact index schedule
    private String artifactIndexSchedule;

    /**
     * Mirrors getAssetIndexSchedule for the artifact schedule key, returning the stored value
     * without its first letter.
     */
    public String getArtifactIndexSchedule()
    {
        if (artifactIndexSchedule == null)
        {
            // The null check comes before the interval key is cut off, so a missing setting
            // falls back to one minute instead of failing.
            artifactIndexSchedule = ConfigurationManager.getInstance().getProperty("com.ibm.ram.quartz.artifactindexbuilder.time");
            artifactIndexSchedule = (artifactIndexSchedule == null) ? "m1".substring(1) : artifactIndexSchedule.substring(1);
        }
        return artifactIndexSchedule;
    }

    public void setArtifactIndexSchedule(String time)
    {
        artifactIndexSchedule = time;
    }

    // the subscription index schedule
    private String subscriptionIndexSchedule;

    /**
     * Mirrors getAssetIndexSchedule for the subscription schedule key.
     */
    public String getSubscriptionIndexSchedule()
    {
        if (subscriptionIndexSchedule == null)
        {
            // The null check comes before the interval key is cut off, so a missing setting
            // falls back to one minute instead of failing.
            subscriptionIndexSchedule = ConfigurationManager.getInstance().getProperty("com.ibm.ram.quartz.immediate.subscription.time");
            subscriptionIndexSchedule = (subscriptionIndexSchedule == null) ? "m1".substring(1) : subscriptionIndexSchedule.substring(1);
        }
        return subscriptionIndexSchedule;
    }

    public void setSubscriptionIndexSchedule(String time)
    {
        subscriptionIndexSchedule = time;
    }

    // the forum index schedule
    private String forumIndexSchedule;

    /**
     * Mirrors getAssetIndexSchedule for the forum schedule key.
     */
    public String getForumIndexSchedule()
    {
        if (forumIndexSchedule == null)
        {
            // The null check comes before the interval key is cut off, so a missing setting
            // falls back to one minute instead of failing.
            forumIndexSchedule = ConfigurationManager.getInstance().getProperty("com.ibm.ram.quartz.forumindexbuilder.time");
            forumIndexSchedule = (forumIndexSchedule == null) ? "m1".substring(1) : forumIndexSchedule.substring(1);
        }
        return forumIndexSchedule;
    }

    public void setForumIndexSchedule(String time)
    {
        forumIndexSchedule = time;
    }

    /**
     * Null until isStellentOn loads it or setStellentOn sets it; while it is null,
     * doSaveConfiguration does not write this property.
     */
    private Boolean stellentStatus;

	/**
	 * This is the lazily loading read; getStellentStatus below returns the cached field without
	 * loading it.
	 */
	public boolean isStellentOn() {
		if (stellentStatus == null) {
			stellentStatus = ConfigurationManager.getInstance().getBooleanProperty(
					"com.ibm.ram.stellent.status");
		}
		return stellentStatus;

	}

	public void setStellentOn(boolean processArtifactContent) {
		this.stellentStatus = processArtifactContent;
	}
	
    /**
     * Precondition: the field must be non-null, because unboxing null throws NullPointerException.
     * doSaveConfiguration checks for null before calling this.
     */
    public boolean getStellentStatus()
    {
        return stellentStatus;
    }

    private Boolean jobServerStatus;

    /**
     * Like getStellentStatus, this does no lazy load, so the field must already be set; the save
     * checks it first.
     */
    public boolean getJobServerStatus()
    {
        return jobServerStatus;
    }
    
    public boolean isJobServerOn() {
		if (jobServerStatus == null) {
			jobServerStatus = ConfigurationManager.getInstance().getBooleanProperty(
					"com.ibm.ram.job.server.status");
		}
		return jobServerStatus;

	}

    public void setJobServerOn(boolean useJobServer) {
    	
		this.jobServerStatus = useJobServer;
    }
    
    private Boolean externalServerProductionKeysEnabled;
    
	/**
	 * Returns the cached field without loading it, so it must only be called once the field is
	 * non-null, as the save does.
	 */
	public boolean getExternalServerProductionKeysEnabled() {
		return externalServerProductionKeysEnabled;
	}
    
    public boolean isExternalServerProductionKeysEnabled() {
        if (externalServerProductionKeysEnabled == null) {
            externalServerProductionKeysEnabled = ConfigurationManager.getInstance().getBooleanProperty("com.ibm.ram.external.server.production.keys");
        }
        return externalServerProductionKeysEnabled;
    }
    
    public void setExternalServerProductionKeysEnabled(boolean enableProductionKeys) {
        externalServerProductionKeysEnabled = enableProductionKeys;
    }

    private List<SelectItem> debugLevels;

    protected HtmlFormItem userLoggingDebugLevelFormItem;

    protected UISelectItems debugLevelsPagecode;

    protected HtmlSelectOneMenu selectedDebugLevelPagecode;

    /**
     * Builds the nine menu entries once, in a fixed order that getDisplayNameForLevel relies on: 0
     * default, 1 OFF, 2 DEBUG, 3 INFO, 4 WARN, 5 ERROR, 6 FATAL, 7 ALL, 8 inherited. Each value is
     * a log4j level name or one of the two marker strings, and each label is localized text.
     */
    public List<SelectItem> getDebugLevels()
    {
        if (debugLevels == null)
        {
            debugLevels = new ArrayList<SelectItem>(9);
            debugLevels.add(new SelectItem(DEFAULT_LEVEL, WebMessages.getString("AdvancedConfiguration.default")));
            debugLevels.add(new SelectItem(Level.OFF.toString(), WebMessages.getString("admin_repository_advanced_off")));
            debugLevels.add(new SelectItem(Level.DEBUG.toString(), WebMessages.getString("admin_repository_advanced_debug")));
            debugLevels.add(new SelectItem(Level.INFO.toString(), WebMessages.getString("admin_repository_advanced_info")));
            debugLevels.add(new SelectItem(Level.WARN.toString(), WebMessages.getString("admin_repository_advanced_warn")));
            debugLevels.add(new SelectItem(Level.ERROR.toString(), WebMessages.getString("admin_repository_advanced_error")));
            debugLevels.add(new SelectItem(Level.FATAL.toString(), WebMessages.getString("admin_repository_advanced_fatal")));
            debugLevels.add(new SelectItem(Level.ALL.toString(), WebMessages.getString("admin_repository_advanced_all")));
            debugLevels.add(new SelectItem(INHERITED_LEVEL, WebMessages.getString("AdvancedConfiguration.inherited")));
        }
        return debugLevels;
    }

    /**
     * Maps a level to the label of its menu entry by position in getDebugLevels, so reordering
     * that list changes the labels shown. Integer.MIN_VALUE is the int value of Level.ALL and maps
     * to index 7. Null, and any level not in the switch, give an empty string.
     */
    private String getDisplayNameForLevel(Level level)
    {
        if (level != null)
        {
            switch (level.toInt())
            {
                case Integer.MIN_VALUE:
                    return getDebugLevels().get(7).getLabel();
                case Level.OFF_INT:
                    return getDebugLevels().get(1).getLabel();
                case Level.DEBUG_INT:
                    return getDebugLevels().get(2).getLabel();
                case Level.INFO_INT:
                    return getDebugLevels().get(3).getLabel();
                case Level.WARN_INT:
                    return getDebugLevels().get(4).getLabel();
                case Level.ERROR_INT:
                    return getDebugLevels().get(5).getLabel();
                case Level.FATAL_INT:
                    return getDebugLevels().get(6).getLabel();
                default:
                    return "";
            }
        }
        return "";
    }

    public String getRamPackageName()
    {
        // Formats the loglevel message with the package name and the label of the level that log4j
        // currently applies, which may be inherited rather than set.
        return MessageFormat.format(WebMessages.getString("AdvancedConfiguration.loglevel"), RAM_PACKAGE, getDisplayNameForLevel(getCurrentLogLevel(RAM_PACKAGE)));
    }
    
    /**
     * Same heading as the other packages, followed by an HTML line break and an extra localized
     * note; the markup is returned as part of the string.
     */
    public String getUserLoggingPackageName()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(MessageFormat.format(WebMessages.getString("AdvancedConfiguration.loglevel"), "com.ibm.ram.userMgmt", getDisplayNameForLevel(getCurrentLogLevel("com.ibm.ram.userMgmt"))))
                .append("<br>")
                .append(WebMessages.getString("label_userlogging_info"));
        return sb.toString();
    }

    /**
     * Returns the bare package name with no level text, unlike the formatted getters above.
     */
    public String getRepositoryPackageName()
    {
        return REPOSITORY_PACKAGE;
    }

    public String getFsearchPackageName()
    {
        return MessageFormat.format(WebMessages.getString("AdvancedConfiguration.loglevel"), FSEARCH_PACKAGE, getDisplayNameForLevel(getCurrentLogLevel(FSEARCH_PACKAGE)));
    }

    public String getPagecodePackageName()
    {
        return MessageFormat.format(WebMessages.getString("AdvancedConfiguration.loglevel"), PAGECODE_PACKAGE, getDisplayNameForLevel(getCurrentLogLevel(PAGECODE_PACKAGE)));
    }

    public String getWebPackageName()
    {
        return WEB_PACKAGE;
    }

    public String getProblemsPackageName()
    {
        return PROBLEMS_PACKAGE;
    }

    public String getWsrrPackageName()
    {
        return WSRR_PACKAGE;
    }

    public String getDefectsPackageName()
    {
        return DEFECTS_PACKAGE;
    }

    private String ramLoggingLevel;

    /**
     * Returns the level explicitly saved for the package, or DEFAULT_LEVEL if none is saved. This
     * is the menu value, whereas getRamPackageName shows the effective level.
     */
    public String getRamLoggingLevel()
    {
        if (ramLoggingLevel == null)
        {
            ramLoggingLevel = getSetLogLevel(RAM_PACKAGE);
        }
        return ramLoggingLevel;
    }

    public void setRamLoggingLevel(String level)
    {
        this.ramLoggingLevel = level;
    }
    
    private String userLoggingLevel;
    
    public String getUserLoggingLevel()
    {
        if (userLoggingLevel == null)
        {
            userLoggingLevel = getSetLogLevel("com.ibm.ram.userMgmt");
        }
        return userLoggingLevel;
    }

    public void setUserLoggingLevel(String level)
    {
        this.userLoggingLevel = level;
    }

    private String fsearchLoggingLevel;

    public String getFsearchLoggingLevel()
    {
        if (fsearchLoggingLevel == null)
        {
            fsearchLoggingLevel = getSetLogLevel(FSEARCH_PACKAGE);
        }
        return fsearchLoggingLevel;
    }

    public void setFsearchLoggingLevel(String level)
    {
        this.fsearchLoggingLevel = level;
    }

    private String pagecodeLoggingLevel;

    public String getPagecodeLoggingLevel()
    {
        if (pagecodeLoggingLevel == null)
        {
            pagecodeLoggingLevel = getSetLogLevel(PAGECODE_PACKAGE);
        }
        return pagecodeLoggingLevel;
    }

    public void setPagecodeLoggingLevel(String level)
    {
        this.pagecodeLoggingLevel = level;
    }

    @SuppressWarnings("deprecation")
    private static Level getCurrentLogLevel(String pack) 
    {
        // Returns the effective level: when a logger has no level of its own, log4j takes the
        // level of the nearest ancestor that has one. For example, a.b.c with nothing set reports
        // the level of a.b or of the root. Logger.getLogger creates the logger if it does not
        // exist yet.
        Level logLevel = null;

        Logger logger = Logger.getLogger(pack);
        if (logger != null)
        {
            logLevel = logger.getEffectiveLevel();
        }
        else
        {
            logLevel = Level.OFF;
        }

        return logLevel;
    }

    /**
     * Get the log level currently set for the given logger package
     * 
     * @param pack
     *            the logger package to get the level for
     * @return
     *         the level set, or <code>DEFAULT_LEVEL</code> if none is set
     */
    private String getSetLogLevel(String pack)
    {
        final String level = getSetLogLevels().get(pack);
        return level != null ? level : DEFAULT_LEVEL;
    }

    /**
     * Get the set log levels
     * 
     * @return a map of the set log levels
     */
    private Map<String, String> getSetLogLevels()
    {
        // Parsed once per instance from the saved property. doSaveConfiguration sets setLogLevels
        // to null after writing, so the next read reparses the new value.
        if (setLogLevels == null)
        {
            setLogLevels = deserializeLoggers(ConfigurationManager.getInstance().getProperty("com.ibm.ram.logs"));
        }
        return setLogLevels;
    }

    /**
     * Turns the given serialized logger string back into a map. Loggers that have the log level
     * explicitly set to null will be added to the map with a value of <code>INHERITED_LEVEL</code>.
     * 
     * @param serializedLoggers
     *            the serialized loggers string.
     * @return
     *         a map where the key is the logger name and the value is the level string that was
     *         deserialized.
     */
    private Map<String, String> deserializeLoggers(String serializedLoggers)
    {
        // When UtilitiesCommon.isEmptyString accepts the input, an immutable empty map is
        // returned, so callers must not modify the result.
        if (!UtilitiesCommon.isEmptyString(serializedLoggers))
        {
            Map<String, String> loggers = new HashMap<String, String>();
            // The string alternates name and level. For example,
            // "pagecode:INFO:a.b:null:c.d:<default>" gives pagecode=INFO, a.b=<inherited> and
            // c.d=<default>. Logger names therefore must not contain a colon, and a trailing name
            // without a level is dropped by the i + 1 bound.
            String[] levels = serializedLoggers.split(":");
            for (int i = 0; i + 1 < levels.length; i += 2)
            {
                final String packName = levels[i];
                // The default marker appears only in strings built with includeDefault set, such
                // as getLoggersSerialized. Keeping it lets a logger stay listed while it is at the
                // default level.
                if (DEFAULT_LEVEL.equals(levels[i + 1]))
                {
                    loggers.put(packName, DEFAULT_LEVEL);
                }
                else if (!"null".equals(levels[i + 1]))
                {
                    // Level.toLevel ignores case and returns the given null default for an unknown
                    // name. So "debug" becomes DEBUG, while "LOUD" is skipped and that logger is
                    // left out of the map.
                    final Level level = Level.toLevel(levels[i + 1], null);
                    if (level != null)
                    {
                        loggers.put(packName, level.toString());
                    }
                }
                else
                {
                    loggers.put(packName, INHERITED_LEVEL);
                }
            }
            return loggers;
        }
        return Collections.emptyMap();
    }

    // constants
    private static final String DEFAULT_LEVEL = "<default>";

    /**
     * Written as the literal text "null" when serialized, and turned back into this marker by
     * deserializeLoggers.
     */
    private static final String INHERITED_LEVEL = "<inherited>";

    /**
     * Cache of the saved levels, keyed by logger name; null means the property has not been parsed
     * yet.
     */
    private Map<String, String> setLogLevels;

    /**
     * An entry in the table of loggers that have set levels.
     */
    public static class LogLevelEntry
    {
        /**
         * The name of the logger.
         */
        private final String logger;

        /**
         * The level that has been set for this logger.
         */
        private String setLevel;

        /**
         * The display string for the level that is currently active
         */
        private final String levelDisplay;

        /**
         * The display text is fixed when the entry is made, using the effective level at that
         * moment. Later calls to setSetLevel change only the set level, not levelDisplay.
         */
        public LogLevelEntry(String logger, String setLevel, String currentLevelDisplay)
        {
            this.logger = logger;
            setSetLevel(setLevel);
            this.levelDisplay = MessageFormat.format(WebMessages.getString("AdvancedConfiguration.loglevel"), logger, currentLevelDisplay);
        }

        /**
         * @return the logger
         */
        public String getLogger()
        {
            return logger;
        }

        /**
         * @param setLevel
         *            the set level
         */
        public void setSetLevel(String setLevel)
        {
            this.setLevel = setLevel;
        }

        /**
         * @return the set level for this logger
         */
        public String getSetLevel()
        {
            return setLevel;
        }

        /**
         * @return the levelDisplay
         */
        public String getLevelDisplay()
        {
            return levelDisplay;
        }

    }

    /**
     * The key under which the serialized loggers string is kept in the RAM context.
     */
    private static final String LOGGERS_SERIALIZED_ID = "loggersSerialized";

    /**
     * Cached colon-separated form of the other loggers, with default entries included; setting it
     * to null forces a rebuild from getOtherLoggers.
     */
    private String loggersSerialized;

    /**
     * Including default entries keeps a name that was added but left at default in the string, so
     * deserializeLoggers can restore it with the default marker.
     */
    public String getLoggersSerialized()
    {
        if (loggersSerialized == null)
        {
            StringBuilder sb = new StringBuilder(100);
            serializeOtherLoggers(sb, true); // include the loggers set to default as well
            loggersSerialized = sb.toString();
        }
        return loggersSerialized;
    }

    public void setLoggersSerialized(String loggersSerialized)
    {
        this.loggersSerialized = loggersSerialized;
    }

    /**
     * The configurable loggers other than the predefined packages
     */
    private List<LogLevelEntry> otherLoggers;

    /**
     * @return a table of the logger packages with a set level, except the predefined packages
     */
    public List<LogLevelEntry> getOtherLoggers()
    {
        if (otherLoggers == null)
        {
            // A serialized string found under LOGGERS_SERIALIZED_ID through getRAMContext decides
            // which names appear; if there is none, the saved configuration decides. Either way,
            // each entry's level comes from getSetLogLevel, that is, from the saved configuration.
            // A name known only from the context string therefore starts at DEFAULT_LEVEL.
            String serialized = getRAMContext(LOGGERS_SERIALIZED_ID);
            Map<String, String> logLevels;
            if (serialized == null)
            {
                logLevels = getSetLogLevels();
            }
            else
            {
                logLevels = deserializeLoggers(serialized);
            }

            otherLoggers = new ArrayList<LogLevelEntry>(logLevels.size());
            for (String logger : logLevels.keySet())
            {
                // The four packages with their own menus are skipped so they do not also appear as
                // table rows.
                if (!DEFINED_PACKAGES.contains(logger))
                {
                    otherLoggers.add(new LogLevelEntry(logger, getSetLogLevel(logger), getDisplayNameForLevel(getCurrentLogLevel(logger))));
                }
            }
            sortOtherLoggers();
        }
        return otherLoggers;
    }

    /**
     * Sorts the other loggers by name
     */
    private void sortOtherLoggers()
    {
        // Sorts in place with a Collator for the page locale, so names are ordered by locale rules
        // rather than raw character codes. The collator is created once per sort, inside the
        // comparator.
        Collections.sort(otherLoggers, new Comparator<LogLevelEntry>()
        {
            private Collator collator = Collator.getInstance(getLocale());

            public int compare(LogLevelEntry o1, LogLevelEntry o2)
            {
                return collator.compare(o1.getLogger(), o2.getLogger());
            }
        });
    }

    public void doExportModel()
    {
        // Streams a full export of the library straight into the HTTP response as a zip
        // attachment, using the current user for both the manager and the snapshot.
        String fileName = "rammodel.zip";

        try
        {
            // retrieve the HTTP servlet response interface to set the data's content-type
            HttpServletResponse response = (HttpServletResponse) facesContext.getExternalContext().getResponse();

            response.setContentType("application");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");

            try
            {
                ServletOutputStream sos = response.getOutputStream();
                ImportExportManager manager = new ImportExportManager(getRAMUser());
                ImportExportManager.FullExportInput input = new ImportExportManager.FullExportInput(true);
                input.snapshot(false, getRAMUser());
                manager.exportLibrary(input, sos);
            }
            finally
            {
                // responseComplete runs whether or not the export throws, so JSF does not go on to
                // render the page into a response that may already contain export bytes.
                getFacesContext().responseComplete();
            }
        }
        catch (Exception e)
        {
            // Any failure is logged and turned into an error message that shows the exception's
            // localized text. Headers already set stay on the response.
            logger.error("Error attempting to export the repository model.", e);
            getFacesContext().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, e.getLocalizedMessage(), null));
        }
    }

    public String doSaveConfiguration()
    {
        // Each setting is written in its own try block, so one RAMConfigurationException does not
        // stop the rest; each failure adds an error message and clears successful. Properties
        // behind a null check are written only if this instance read or set them. Returning null
        // keeps JSF on the same page.
        boolean successful = true, requiresRestart = false;

        try
        {
            // getJobServerStatus is read only after this null check, because it unboxes the field
            // without loading it.
            if (jobServerStatus != null)
            {
                ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.job.server.status", getJobServerStatus());                
            }
        }
        catch (RAMConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_advanced_configuration_bean_0"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error(WebMessages.getString("admin_repository_advanced_configuration_bean_0"), e);
        }
        try
        {
            if (remoteArtifactCacheTimeout != null)
            {
                // Converts the seconds shown on the page back to milliseconds before storing, so
                // 120 is written as 120000.
                ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.remote.artifact.cache.timeout", getRemoteArtifactCacheTimeoutMilliseconds());                
            }
        }
        catch (RAMConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_advanced_configuration_bean_14"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
    		logger.error(WebMessages.getString("admin_repository_advanced_configuration_bean_14"), e);
        }
        try
        {
            if (stellentStatus != null)
            {
                ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.stellent.status", getStellentStatus());                
            }
        }
        catch (RAMConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_advanced_configuration_bean_7"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error(WebMessages.getString("admin_repository_advanced_configuration_bean_7"), e);
        }
        try
        {
            if (stellentTimeout != null)
            {
                // Stored as milliseconds, so 60 minutes is written as 3600000.
                ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.stellent.timeout", getStellentTimeoutMilliseconds());                
            }
        }
        catch (RAMConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_advanced_configuration_bean_1"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error(WebMessages.getString("admin_repository_advanced_configuration_bean_1"), e);
        }
        try
        {
            if (stellentMaxFileSize != null)
            {
                // Written as the text the setter accepted, in megabytes, with no conversion.
                ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.stellent.max.file.size.mb", getStellentMaxFileSize());                
            }
        }
        catch (RAMConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_advanced_configuration_bean_12"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error(WebMessages.getString("admin_repository_advanced_configuration_bean_12"), e);
        }
        try
        {
            if (assetIndexSchedule != null)
            {
                // Rejoins the interval letter and the page value, so "m" and "5" give "m5", and
                // "d" and "2:30" give "d2:30". validateProperty throws before setProperty when the
                // shape or the numbers are wrong, so a rejected schedule is never stored.
                String prop = getAssetBuilderMenu() + getAssetIndexSchedule();
                validateProperty(prop);
                ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.quartz.assetindexbuilder.time", prop);
            }
        }
        catch (RAMConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_advanced_configuration_bean_3"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error(WebMessages.getString("admin_repository_advanced_configuration_bean_3"), e);
        }
        try
        {
            if (artifactIndexSchedule != null)
            {
                // Same join and check as the asset schedule, using the artifact menu letter.
                String prop = getArtifactBuilderMenu() + getArtifactIndexSchedule();
                validateProperty(prop);
                ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.quartz.artifactindexbuilder.time", prop);
            }
        }
        catch (RAMConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_advanced_configuration_bean_4"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error(WebMessages.getString("admin_repository_advanced_configuration_bean_4"), e);
        }
        try
        {
            if (subscriptionIndexSchedule != null)
            {
                String prop = getSubscriptionBuilderMenu() + getSubscriptionIndexSchedule();
                validateProperty(prop);
                ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.quartz.immediate.subscription.time", prop);
            }
        }
        catch (RAMConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_advanced_configuration_bean_5"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error(WebMessages.getString("admin_repository_advanced_configuration_bean_5"), e);
        }
        try
        {
            if (forumIndexSchedule != null)
            {
                String prop = getForumBuilderMenu() + getForumIndexSchedule();
                validateProperty(prop);
                ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.quartz.forumindexbuilder.time", prop);
            }
        }
        catch (RAMConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_advanced_configuration_bean_11"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error(WebMessages.getString("admin_repository_advanced_configuration_bean_11"), e);
        }
        try
        {
            if (externalServerProductionKeysEnabled != null)
            {
                ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.external.server.production.keys", getExternalServerProductionKeysEnabled());
            }
        }
        catch (RAMConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_advanced_configuration_bean_8"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error(WebMessages.getString("admin_repository_advanced_configuration_bean_8"), e);
        }

		try {
			if (communitiesPageHideNoaccess != null) {
				// The field is a Boolean but its getter returns text, so the value is parsed back
				// to boolean before storing.
				ConfigurationManager.getInstance().setProperty(getRAMUser(),
						"com.ibm.ram.communities.page.hide.noaccess", Boolean.parseBoolean(getCommunitiesPageHideNoaccess()));
			}
		} catch (RAMConfigurationException e) {
			FacesMessage msg = new FacesMessage();
			msg.setSummary(WebMessages
					.getString("admin_repository_advanced_configuration_error_communities_hide"));
			msg.setSeverity(FacesMessage.SEVERITY_ERROR);
			facesContext.addMessage(null, msg);
			successful = false;
			logger.error(WebMessages
					.getString("admin_repository_advanced_configuration_error_communities_hide"), e);
		}

        try
        {
            // The guarded numeric settings below hold either the loaded value, the last value a
            // setter accepted, or a fallback chosen by the setter.
            if (searchCacheSize != null)
            {
                ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.search.cache.size", getSearchCacheSize());
            }
        }
        catch (RAMConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_advanced_configuration_bean_10"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error(WebMessages.getString("admin_repository_advanced_configuration_bean_10"), e);
        }
        try
        {
            if (tagCountLimit != null)
            {
                ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.search.tag.count", getTagCountLimit());
            }
        }
        catch (RAMConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_advanced_configuration_bean_13"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error(WebMessages.getString("admin_repository_advanced_configuration_bean_13"), e);
        }
        try
        {
            if (maxFacetCount != null)
            {
                ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.max.facet.fatches", getMaxFacetCount());
            }
        }
        catch (RAMConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_advanced_configuration_bean_17"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error(WebMessages.getString("admin_repository_advanced_configuration_bean_17"), e);
        }
        try
        {
            if (indexReaderOpenInterval != null)
            {
                // This may be the configuration default if the setter rejected the page's value.
                ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.index.reader.open.interval", getIndexReaderOpenInterval());
            }
        }
        catch (RAMConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_advanced_configuration_bean_16"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error(WebMessages.getString("admin_repository_advanced_configuration_bean_16"), e);
        }
        try
        {
            if (artifactIndexConcurrentThreads != null)
            {
                // This may be the previously configured value if the setter rejected the page's
                // input.
                ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.index.artifact.concurrent.threads", getArtifactIndexConcurrentThreads());
            }
        }
        catch (RAMConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_advanced_configuration_error_artifact_threads"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error(WebMessages.getString("admin_repository_advanced_configuration_error_artifact_threads"), e);
        }
        try
        {
            if (artifactIndexThreadPoolSize != null)
            {
                ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.index.artifact.threadpoolsize", getArtifactIndexThreadPoolSize());
            }
        }
        catch (RAMConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_advanced_configuration_error_artifact_pool_size"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error(WebMessages.getString("admin_repository_advanced_configuration_error_artifact_pool_size"), e);
        }
        try
        {
            if (policyModDepth != null)
            {
                ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.policy.mod.depth", getPolicyModDepth());
            }
        }
        catch (RAMConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_advanced_configuration_bean_15"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error(WebMessages.getString("admin_repository_advanced_configuration_bean_15"), e);
        }
        
        try
        {
            // From here on, the booleans are written without a null check. Each getter loads the
            // stored value if the page did not set it, so an untouched setting is written back
            // with its loaded value.
            ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.cq.server.enabled", getCQServerEnabled().booleanValue());
        }
        catch (RAMConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_configuration_bean_130"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error(WebMessages.getString("admin_repository_configuration_bean_130"), e);
        }
        
        try
        {
            ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.search.fuzzy", getFuzzySearchEnabled().booleanValue());
        }
        catch (RAMConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_configuration_bean_147"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error(WebMessages.getString("admin_repository_configuration_bean_147"), e);
        }
        
        try
        {
            ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.rtc.allow.override", getRTCOverrideEnabled().booleanValue());
        }
        catch (RAMConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_configuration_allowOverridRTC"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error(WebMessages.getString("admin_repository_configuration_allowOverridRTC"), e);
        }
        
        try
        {
            // The value written is an empty string when no override is set, because the getter
            // represents an unset property as "".
            if(ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.rtc.parea", getRTCProjectAreaOverride()))
            {
                //If a change was made to the RTC project area, invalidate the rtc path configuration
                ConfigurationManager.getInstance().getConfiguration("com.ibm.ram.rtc.path").invalidate();
            }
        }
        catch (RAMConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_configuration_overrideRTCPA"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error(WebMessages.getString("admin_repository_configuration_overrideRTCPA"), e);
        }
        
        try
        {
            ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.search.cache.roles", getSearchRoleCache().booleanValue());
        }
        catch (RAMConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_configuration_error_setting_role_cache"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error("Error setting role cache", e);
        }
        
        try
        {
            ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.displayStackTraceOnErrorPage", getShowStackTraceOnErrorPage().booleanValue());
        }
        catch (RAMConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_configuration_error_modifying_show_stack_trace"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error("Error modifying show stack trace on error page setting", e);
        }
        
        try
        {
            ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.displayUnknownErrorMessagesOnErrorPage", getShowUnknownErrorMessagesOnErrorPage().booleanValue());
        }
        catch (RAMConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_configuration_error_modifying_show_unknown_error_message"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error("Error modifying show unknown error messages on error page setting", e);
        }
        
        try
        {
            ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.xss.filter", getXssFilterEnabled().booleanValue());
        }
        catch (RAMConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_configuration_error_modifying_xss_filter_message"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error("Error modifying XSS filter setting", e);
        }
        
        try
        {
            ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.security.download.artifact.warning", getDownloadArtifactWarningEnabled().booleanValue());
        }
        catch (RAMConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_configuration_error_download_artifact_warning_message"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error("Error modifying download artifact warning message setting", e);
        }


        try
        {
            // Both properties share one try block, so if the first write throws, the second is not
            // attempted and both report the same message.
            ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.legacy.review", getAllowLegacyReviews().booleanValue());
            ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.lifecycle.community.retirement.on", isRetirementSet());
        }
        catch (RAMConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            // the key is looked up once: its text is the message
            msg.setSummary(WebMessages.getString("admin_repository_configuration_error_setting_legacy_review_setting"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error(WebMessages.getString("Error setting legacy review settings"), e);
        }
        
        try
        {
            ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.javascript.uncompress", getUseUncompressedJavascript().booleanValue());
        }
        catch (RAMConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_configuration_error_setting_use_compressed_javascript"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error(WebMessages.getString("Error settinguse compressed javascript"), e);
        }

        // If setProperty fails, setLogLevels, loggersSerialized and otherLoggers keep their
        // values, because they are cleared only after a successful write.
        try
        {
            // Builds the new logs property from the four fixed packages first, then the other
            // loggers. Each non-default package adds name:level, with "null" for inherited, and a
            // colon separates pairs. For example, pagecode at INFO, a table logger a.b set to
            // inherited and everything else at default give "pagecode:INFO:a.b:null".
            StringBuilder sbuf = new StringBuilder(100);
            String level = getRamLoggingLevel();
            // The first package needs no leading colon, because the buffer is still empty at this
            // point.
            if (!DEFAULT_LEVEL.equals(level))
            {
                sbuf.append(RAM_PACKAGE);
                sbuf.append(':');
                if (!INHERITED_LEVEL.equals(level))
                {
                    sbuf.append(level);
                }
                else
                {
                    sbuf.append("null");
                }
            }
            level = getFsearchLoggingLevel();
            if (!DEFAULT_LEVEL.equals(level))
            {
                // The separator is added only if an earlier pair was written, so the string never
                // starts with a colon.
                if (sbuf.length() > 0)
                {
                    sbuf.append(':');
                }
                sbuf.append(FSEARCH_PACKAGE);
                sbuf.append(':');
                if (!INHERITED_LEVEL.equals(level))
                {
                    sbuf.append(level);
                }
                else
                {
                    sbuf.append("null");
                }
            }
            level = getPagecodeLoggingLevel();
            if (!DEFAULT_LEVEL.equals(level))
            {
                if (sbuf.length() > 0)
                {
                    sbuf.append(':');
                }
                sbuf.append(PAGECODE_PACKAGE);
                sbuf.append(':');
                if (!INHERITED_LEVEL.equals(level))
                {
                    sbuf.append(level);
                }
                else
                {
                    sbuf.append("null");
                }
            }
            
            // userMgmt is written last among the fixed packages, but order does not matter when
            // reading back, since deserializeLoggers builds a map.
            level = getUserLoggingLevel();
            if (!DEFAULT_LEVEL.equals(level))
            {
                if (sbuf.length() > 0)
                {
                    sbuf.append(':');
                }
                sbuf.append("com.ibm.ram.userMgmt");
                sbuf.append(':');
                if (!INHERITED_LEVEL.equals(level))
                {
                    sbuf.append(level);
                }
                else
                {
                    sbuf.append("null");
                }
            }
            
            // append the "other" loggers that are not set to default; a logger set back to default
            // needs a restart, so the result is kept
            requiresRestart |= serializeOtherLoggers(sbuf, false);
            // serializeOtherLoggers must run before this write and before setLogLevels is cleared.
            // It compares each entry with the saved levels still cached there to detect a switch
            // back to default.
            ConfigurationManager.getInstance().setProperty(getRAMUser(), "com.ibm.ram.logs", sbuf.toString());
            // do it this way so that we end up reloading it from the configuration manager
            setLogLevels = null;
            loggersSerialized = null;
            otherLoggers = null;
        }
        catch (RAMConfigurationException e)
        {

            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_advanced_configuration_bean_9"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error(WebMessages.getString("admin_repository_advanced_configuration_bean_9"), e);
        }
        
        // Featured content is saved even if earlier steps failed, and its result is folded into
        // successful with &=.
        successful &= saveFeaturedContentConfiguration();

        // If we're changing properties that require a restart then mark the restart as stale
        if (requiresRestart)
        {
            // The stale mark is set whenever a restart is needed, even if some writes failed,
            // whereas the warning below appears only when every write succeeded.
            markRestartStale();
        }
        if (successful && requiresRestart)
        {
            FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_WARN,
                                                WebMessages.getString("admin_repository_advanced_configuration_bean_2"),
                                                WebMessages.getString("admin_repository_advanced_configuration_bean_2"));
            facesContext.addMessage(null, msg);
        }

        return null;
    }

    /**
     * Saves the session working copy through FeaturedContentHelper. Each of the four caught
     * checked exceptions produces the same message and log line and a false result; other
     * exceptions reach the caller.
     */
    private boolean saveFeaturedContentConfiguration()
    {
        boolean successful = true;
        try
        {
            FeaturedContentHelper.getInstance().save(getRAMUser(), getFeaturedContentConfiguration());
        }
        catch (RAMConfigurationException e)
        {

            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_configuration_error_saving_featured_content_setting"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error("Error setting featured content settings", e);
        }
        catch (TransformerConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_configuration_error_saving_featured_content_setting"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error("Error setting featured content settings", e);
        }
        catch (TransformerException e)
        {
            FacesMessage msg = new FacesMessage();
            msg.setSummary(WebMessages.getString("admin_repository_configuration_error_saving_featured_content_setting"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error("Error setting featured content settings", e);
        }
        catch (ParserConfigurationException e)
        {
            FacesMessage msg = new FacesMessage();
            // the key is looked up once: its text is the message
            msg.setSummary(WebMessages.getString("admin_repository_configuration_error_saving_featured_content_setting"));
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, msg);
            successful = false;
            logger.error("Error setting featured content settings", e);
        }
        return successful;
    }

    /**
     * Interval letters that begin a stored schedule string; they also serve as the values of the
     * interval menu in timeValues.
     */
    public static final String SECONDS_KEY = "s";

    public static final String MINUTES_KEY = "m";

    public static final String HOURS_KEY = "h";

    public static final String DAILY_KEY = "d";

    public static final String WEEKLY_KEY = "w";

    /**
     * Returns the first character, such as "w" from "w1:2:30". The input must be non-null and
     * non-empty, or substring throws.
     */
    private String determineInterval(String prop)
    {
        return prop.substring(0, 1);
    }

    @Override
    public String checkRender()
    {
        ConfigurationManager.getInstance().assertConfigure(getRAMUser());
        return null;
    }

    /**
     * Menu options in the order seconds, minutes, hours, daily, weekly. Their values are the same
     * letters that validateProperty and determineInterval read from a stored schedule.
     */
    private SelectItem[] timeValues = {
            new SelectItem(SECONDS_KEY, WebMessages.getString("admin_repository_configuration_bean_3")),
            new SelectItem(MINUTES_KEY, WebMessages.getString("admin_repository_configuration_bean_4")),
            new SelectItem(HOURS_KEY, WebMessages.getString("admin_repository_configuration_bean_5")),
            new SelectItem(DAILY_KEY, WebMessages.getString("admin_repository_configuration_bean_6")),
            new SelectItem(WEEKLY_KEY, WebMessages.getString("admin_repository_configuration_bean_7")) };

    public SelectItem[] getTimeValues()
    {
        return timeValues;
    }

    private String assetBuilderMenu;

    /**
     * Takes the interval letter from the stored schedule once, such as "m" from "m5". The page
     * edits the letter and the rest separately, and the save joins them again.
     */
    public String getAssetBuilderMenu()
    {
        if (assetBuilderMenu == null)
        {
            assetBuilderMenu = determineInterval(ConfigurationManager.getInstance().getProperty("com.ibm.ram.quartz.assetindexbuilder.time"));
        }
        return assetBuilderMenu;
    }

    public void setAssetBuilderMenu(String menu)
    {
        assetBuilderMenu = menu;
    }

    private String artifactBuilderMenu;

    public String getArtifactBuilderMenu()
    {
        if (artifactBuilderMenu == null)
        {
            artifactBuilderMenu = determineInterval(ConfigurationManager.getInstance().getProperty("com.ibm.ram.quartz.artifactindexbuilder.time"));
        }
        return artifactBuilderMenu;
    }

    public void setArtifactBuilderMenu(String menu)
    {
        artifactBuilderMenu = menu;
    }

    private String subscriptionBuilderMenu;

    public String getSubscriptionBuilderMenu()
    {
        if (subscriptionBuilderMenu == null)
        {
            subscriptionBuilderMenu = determineInterval(ConfigurationManager.getInstance().getProperty("com.ibm.ram.quartz.immediate.subscription.time"));
        }
        return subscriptionBuilderMenu;
    }

    public void setSubscriptionBuilderMenu(String menu)
    {
        subscriptionBuilderMenu = menu;
    }

    private String forumBuilderMenu;

    public String getForumBuilderMenu()
    {
        if (forumBuilderMenu == null)
        {
            forumBuilderMenu = determineInterval(ConfigurationManager.getInstance().getProperty("com.ibm.ram.quartz.forumindexbuilder.time"));
        }
        return forumBuilderMenu;
    }

    public void setForumBuilderMenu(String menu)
    {
        forumBuilderMenu = menu;
    }

    /**
     * Checks a schedule's shape by its leading letter and its colon-separated token count. s, m
     * and h need one token (such as "s30"), d needs two (such as "d2:30"), and w needs three. A
     * wrong count throws with that letter's message, and an unknown letter throws with its own
     * message; when the count fits, verifyNumber checks the values.
     */
    private void validateProperty(String prop) throws RAMConfigurationException
    {
        // Tokens are counted on the whole string, letter included, so "d2:30" has the two tokens
        // "d2" and "30".
        StringTokenizer tokens = new StringTokenizer(prop, ":");

        if (prop.startsWith(SECONDS_KEY))
        {
            if (tokens.countTokens() == 1)
            {
                verifyNumber(prop, "admin_repository_configuration_bean_77");
            }
            else
            {
                throw new RAMConfigurationException(WebMessages.getString("admin_repository_configuration_bean_77"));
            }
        }
        else if (prop.startsWith(MINUTES_KEY))
        {
            if (tokens.countTokens() == 1)
            {
                verifyNumber(prop, "admin_repository_configuration_bean_78");
            }
            else
            {
                throw new RAMConfigurationException(WebMessages.getString("admin_repository_configuration_bean_78"));
            }
        }
        else if (prop.startsWith(HOURS_KEY))
        {
            if (tokens.countTokens() == 1)
            {
                verifyNumber(prop, "admin_repository_configuration_bean_79");
            }
            else
            {
                throw new RAMConfigurationException(WebMessages.getString("admin_repository_configuration_bean_79"));
            }
        }
        else if (prop.startsWith(DAILY_KEY))
        {
            if (tokens.countTokens() == 2)
            {
                verifyNumber(prop, "admin_repository_configuration_bean_80");
            }
            else
            {
                throw new RAMConfigurationException(WebMessages.getString("admin_repository_configuration_bean_80"));
            }
        }
        else if (prop.startsWith(WEEKLY_KEY))
        {
            if (tokens.countTokens() == 3)
            {
                verifyNumber(prop, "admin_repository_configuration_bean_81");
            }
            else
            {
                throw new RAMConfigurationException(WebMessages.getString("admin_repository_configuration_bean_81"));
            }
        }
        else
        {
            throw new RAMConfigurationException(WebMessages.getString("admin_repository_configuration_bean_82"));
        }

    }
    
    private Boolean fCQServerEnabled;
    public Boolean getCQServerEnabled()
    {
        if (fCQServerEnabled == null)
        {
            fCQServerEnabled = ConfigurationManager.getInstance().getBooleanProperty("com.ibm.ram.cq.server.enabled");
        }
        return fCQServerEnabled;
    }
    public void setCQServerEnabled(Boolean serverEnabled)
    {
        this.fCQServerEnabled = serverEnabled;
    }

    private Boolean fuzzySearchEnabled;

    public Boolean getFuzzySearchEnabled()
    {
        if (fuzzySearchEnabled == null)
        {
            fuzzySearchEnabled = ConfigurationManager.getInstance().getBooleanProperty("com.ibm.ram.search.fuzzy");
        }
        return fuzzySearchEnabled;
    }
    public void setFuzzySearchEnabled(Boolean fuzzySearchEnabled)
    {
        this.fuzzySearchEnabled = fuzzySearchEnabled;
    }
    
    private Boolean allowRTCOverride;
    
    public Boolean getRTCOverrideEnabled()
    {
        if (allowRTCOverride == null)
        {
            allowRTCOverride = ConfigurationManager.getInstance().getBooleanProperty("com.ibm.ram.rtc.allow.override");
        }
        return allowRTCOverride;
    }
    public void setRTCOverrideEnabled(Boolean allowRTCOverride)
    {
        this.allowRTCOverride = allowRTCOverride;
    }
    
    private String rtcProjectAreaOverride;
    
    /**
     * Uses the configuration object's isPropertySet to tell an unset property from a set one, and
     * represents unset as an empty string; that is what the page shows and what the save writes
     * back.
     */
    public String getRTCProjectAreaOverride()
    {
        if (rtcProjectAreaOverride == null)
        {
            AbstractConfiguration paConfig = ConfigurationManager.getInstance().getConfiguration("com.ibm.ram.rtc.parea");
            if (paConfig.isPropertySet())
            {
                rtcProjectAreaOverride = paConfig.getProperty();
                
            }
            else
            {
                rtcProjectAreaOverride = "";
            }
        }
        return rtcProjectAreaOverride;
    }
    
    public void setRTCProjectAreaOverride(String rtcProjectAreaOverride)
    {
        this.rtcProjectAreaOverride = rtcProjectAreaOverride;
    }

    private Boolean searchRoleCache;

    public Boolean getSearchRoleCache()
    {
        if (searchRoleCache == null)
        {
            searchRoleCache =  ConfigurationManager.getInstance().getBooleanProperty("com.ibm.ram.search.cache.roles");
        }
        return searchRoleCache;
    }
    public void setSearchRoleCache(Boolean searchRoleCache)
    {
        this.searchRoleCache = searchRoleCache;
    }

    private Boolean showStackTraceOnErrorPage;
    public Boolean getShowStackTraceOnErrorPage() {
    	if (showStackTraceOnErrorPage == null) {
    		showStackTraceOnErrorPage = ConfigurationManager.getInstance().getBooleanProperty("com.ibm.ram.displayStackTraceOnErrorPage");
    	}
		return showStackTraceOnErrorPage;
	}
    
    public void setShowStackTraceOnErrorPage(Boolean showStackTraceOnErrorPage)
    {
    	this.showStackTraceOnErrorPage = showStackTraceOnErrorPage;
    }
    
    private Boolean showUnknownErrorMessagesOnErrorPage;
    public Boolean getShowUnknownErrorMessagesOnErrorPage() {
    	if (showUnknownErrorMessagesOnErrorPage == null) {
    		showUnknownErrorMessagesOnErrorPage = ConfigurationManager.getInstance().getBooleanProperty("com.ibm.ram.displayUnknownErrorMessagesOnErrorPage");
    	}
		return showUnknownErrorMessagesOnErrorPage;
	}
    
    public void setShowUnknownErrorMessagesOnErrorPage(Boolean showUnknownErrorMessagesOnErrorPage)
    {
    	this.showUnknownErrorMessagesOnErrorPage = showUnknownErrorMessagesOnErrorPage;
    }
    
    private Boolean xssFilterEnabled;
    public Boolean getXssFilterEnabled() {
    	if (xssFilterEnabled == null) {
    		xssFilterEnabled = ConfigurationManager.getInstance().getBooleanProperty("com.ibm.ram.xss.filter");
    	}
		return xssFilterEnabled;
	}
    
    public void setXssFilterEnabled(Boolean xssFilterEnabled)
    {
    	this.xssFilterEnabled = xssFilterEnabled;
    }

    private Boolean downloadArtifactWarningEnabled;
    public Boolean getDownloadArtifactWarningEnabled() {
    	if (downloadArtifactWarningEnabled == null) {
    		downloadArtifactWarningEnabled = ConfigurationManager.getInstance().getBooleanProperty("com.ibm.ram.security.download.artifact.warning");
    	}
		return downloadArtifactWarningEnabled;
	}
    
    public void setDownloadArtifactWarningEnabled(Boolean downloadArtifactWarningEnabled)
    {
    	this.downloadArtifactWarningEnabled = downloadArtifactWarningEnabled;
    }

    private Boolean communitiesPageHideNoaccess;
    /**
     * Exposes the Boolean as the text "true" or "false"; the save parses it back with
     * Boolean.parseBoolean.
     */
    public String getCommunitiesPageHideNoaccess()
    {
		if (communitiesPageHideNoaccess == null) {
			communitiesPageHideNoaccess = ConfigurationManager.getInstance().getBooleanProperty("com.ibm.ram.communities.page.hide.noaccess");
		}
        return communitiesPageHideNoaccess.toString();
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case; any other text, or null,
     * becomes false.
     */
    public void setCommunitiesPageHideNoaccess(String commPageHideNoaccess)
    {
		this.communitiesPageHideNoaccess = Boolean.valueOf(commPageHideNoaccess);
    }

	/**
	 * Drops the letter and splits the rest on colons, then parses each token from index i onward,
	 * where i is 0 except for weekly values. A negative number or an unparsable token throws
	 * RAMConfigurationException with the text for the given message key. For example, "h4" checks
	 * 4, "d2:30" checks 2 and 30, and "s-1" fails.
	 */
	private void verifyNumber(String prop, String errorMessage)
	throws RAMConfigurationException
	{
		try
		{
			int i = 0;
			if (prop.startsWith(WEEKLY_KEY))
			{
				i = 3;
			}

			prop = prop.substring(1);
			String[] tokens = prop.split(":");

			while (i < tokens.length)
			{
				int num = Integer.parseInt(tokens[i]);
				if (num < 0)
				{
					throw new RAMConfigurationException(WebMessages
							.getString(errorMessage));
				}
				i++;
			}

		}
		catch (NumberFormatException e)
		{
			throw new RAMConfigurationException(WebMessages
					.getString(errorMessage));
		}

	}

    private void markRestartStale()
    {
        // Invalidates the shared restart entry; from then on, the constructor of every new
        // instance sees isInvalid and shows the restart warning.
        RepositorySessionHandler.getRepositorySessionHandler().getCache().getCachedMap(ADVANCED_CONFIG_CACHE_MAP_NAME).getCacheEntry(ADVANCED_CONFIG_RESTART_KEY).invalidateValue();
    }

    public List getStatementMessage()
    {
        // Returns a raw list holding one warning message whose summary and detail are the same
        // localized text.
        List l = new ArrayList();
        String message = WebMessages.getString("message_advanced_settings");

        l.add(new FacesMessage(FacesMessage.SEVERITY_WARN, message, message));
        return l;
    }

    public String getExternalServerLogLocation()
    {
        String javaHome = System.getProperty("java.home").replaceAll("\\\\", "/");
        // remove "jre" from javaHome url
        javaHome = javaHome.substring(0, javaHome.lastIndexOf("/"));
        // remove "java" from javaHome url
        return "file://" + javaHome.substring(0, javaHome.lastIndexOf("/")) + "/ramDebug.log";
    }

    private Boolean allowLegacyReviews;

    public Boolean getAllowLegacyReviews()
    {
        if (allowLegacyReviews == null)
        {
            allowLegacyReviews = ConfigurationManager.getInstance().getBooleanProperty("com.ibm.ram.legacy.review");
        }
        return allowLegacyReviews;
    }

    public void setAllowLegacyReviews(Boolean allowLegacyReviews)
    {
        this.allowLegacyReviews = allowLegacyReviews;
    }
    
    // cached value of the lifecycle retirement property
    private Boolean fRetirementChecked;
    
    /**
     * @return if lifecycle retirement is on.
     */
    public boolean isRetirementSet(){
    	if(fRetirementChecked == null)
    	{
    		fRetirementChecked = ConfigurationManager.getInstance().getBooleanProperty("com.ibm.ram.lifecycle.community.retirement.on");
    	}
    	return fRetirementChecked;
    }
    
    /**
     * Sets lifecycle retirement to the specified value.
     * @param retirementSet Whether or not lifecycle retirement is on.
     */
    public void setRetirementSet(boolean retirementSet){
        this.fRetirementChecked = retirementSet;
    }
    
    private Boolean useUncompressedJavascript;
    
    public Boolean getUseUncompressedJavascript()
    {
        if (useUncompressedJavascript == null)
        {
            useUncompressedJavascript = ConfigurationManager.getInstance().getBooleanProperty("com.ibm.ram.javascript.uncompress");
        }
        return useUncompressedJavascript;
    }

    public void setUseUncompressedJavascript(Boolean useUncompressedJavascript)
    {
        this.useUncompressedJavascript = useUncompressedJavascript;
    }
    
    public String getSearchRelevanceConfigurationLink()
    {
        // Appends the index configuration page path to getServerRequestPath.
        return getServerRequestPath() + "/admin/repository/indexConfiguration.faces";
    }
    
    private String addLogger;
    
    /**
     * @return the logger to add to the table of loggers
     */
    public String getAddLogger()
    {
        return addLogger;
    }
    
    /**
     * @param addLogger the logger to add when the doAddLogger() action is called
     */
    public void setAddLogger(String addLogger)
    {
        this.addLogger = addLogger;
    }
    
    /**
     * Adds the logger in <code>addLogger</code> to the logger table
     */
    public void doAddLogger()
    {
        final String loggerToAdd = getAddLogger();
        // blow it away since we're adding it
        setAddLogger(null);
        
        // Blank input does nothing, and a name already in the table is ignored by an exact,
        // case-sensitive match. A new entry takes any saved level, otherwise DEFAULT_LEVEL, and
        // the table is re-sorted. Nothing is written to the configuration here.
        if (!UtilitiesCommon.isEmptyString(loggerToAdd))
        {
            // run through the loggers to see if we already have an entry here
            List<LogLevelEntry> loggers = getOtherLoggers();
            for (LogLevelEntry logLevelEntry : loggers)
            {
                if (logLevelEntry.getLogger().equals(loggerToAdd)) 
                {
                    // already in the table, don't add it again
                    return;
                }
            }
            
            // add it to the list and resort it
            loggers.add(new LogLevelEntry(loggerToAdd, getSetLogLevel(loggerToAdd), getDisplayNameForLevel(getCurrentLogLevel(loggerToAdd))));
            sortOtherLoggers();
            // Clearing the cached string makes getLoggersSerialized rebuild it, now including the
            // new name even at the default level.
            setLoggersSerialized(null); // to ensure it will be re-serialized
        }
    }
    
    /**
     * Serializes the set logging properly into the given <code>StringBuilder</code>.
     * @param sbuf The <code>StringBuilder</code> to serialize the logger levels into.
     * @param includeDefault Whether we should include the entries that have <code>DEFAULT_LEVEL</code> set.
     * @return True if entries now set to the default level had a non-default level configured and a
     * restart is required
     */
    private boolean serializeOtherLoggers(StringBuilder sbuf, boolean includeDefault)
    {
        // Appends name:level for each entry, with "null" for inherited; entries at DEFAULT_LEVEL
        // are written only when includeDefault is true. When such an entry is left out, its saved
        // level is checked. For example, a logger saved as DEBUG and now set to default makes the
        // result true.
        List<LogLevelEntry> logLevels = getOtherLoggers();
        boolean requiresRestart = false;
        for (LogLevelEntry logger : logLevels)
        {
            String level = logger.getSetLevel();
            if (includeDefault || !DEFAULT_LEVEL.equals(level))
            {
                if (sbuf.length() > 0)
                {
                    sbuf.append(':');
                }
                sbuf.append(logger.getLogger()); 
                sbuf.append(':');
                if (!INHERITED_LEVEL.equals(level))
                {
                    sbuf.append(level);
                }
                else
                {
                    sbuf.append("null");
                }
            }
            else 
            {
                // check to see if the real value is changing from non-default to default, as this requires a server restart
                requiresRestart |= !DEFAULT_LEVEL.equals(getSetLogLevel(logger.getLogger()));
            }
        }
        return requiresRestart;
    }

    /**
     * Featured Content
     */
    private UIData featuredContentTable;

    public UIData getFeaturedContentTable()
    {
        return featuredContentTable;
    }

    public void setFeaturedContentTable(UIData featuredContentTable)
    {
        this.featuredContentTable = featuredContentTable;
    }

    private List<FeaturedContentTableEntry> featuredContentEntries;

    /**
     * Table rows are built lazily from the working copy. Every edit below sets this field to null,
     * so the next read rebuilds the rows in the new order.
     */
    public List<FeaturedContentTableEntry> getFeaturedContentEntries()
    {
        if (featuredContentEntries == null)
        {
            initFeaturedContentEntries();
        }
        return featuredContentEntries;
    }

    private void initFeaturedContentEntries()
    {
        featuredContentEntries = new ArrayList<FeaturedContentTableEntry>();
        List<String> featuredContentList = getFeaturedContents();
        // A null list from the configuration yields an empty table rather than an error.
        if (featuredContentList != null)
        {
            for (String featuredContent : featuredContentList)
            {
                featuredContentEntries.add(new FeaturedContentTableEntry(featuredContent));
            }
        }
    }
    
    private List<String> getFeaturedContents()
    {
        return getFeaturedContentConfiguration().getFeaturedContent();
    }
    
    /**
     * a copy of the current configuration that can be modified and saved
     */
    private FeaturedContentConfiguration featuredContentConfiguration;
    
    private static final String FEATURED_CONTENT_WORKING_COPY = "FEATURED_CONTENT_WORKING_COPY";
    
    private FeaturedContentConfiguration getFeaturedContentConfiguration()
    {
        // The first call in a session builds the copy from FeaturedContentHelper, copying the
        // count and the file list into a new ArrayList so edits go to the copy, and then stores
        // it. Later instances in the same session pick up that object. Saving does not remove it
        // from the session.
        if (featuredContentConfiguration == null)
        {
            // the working copy is kept in the session so edits survive between requests
            Object config = getSessionScope().get(FEATURED_CONTENT_WORKING_COPY);
            // instanceof is false when the key is absent, so a missing entry also leads to a new
            // copy being built.
            if (config instanceof FeaturedContentConfiguration)
            {
                this.featuredContentConfiguration = (FeaturedContentConfiguration)config;
            }
            else
            {
                this.featuredContentConfiguration = new FeaturedContentConfiguration();
            
                FeaturedContentConfiguration configuration = FeaturedContentHelper.getInstance().getFeaturedContentConfiguration();
                this.featuredContentConfiguration.setCount(configuration.getCount());
                List<String> featuedContentCopy = new ArrayList<String>();
                featuedContentCopy.addAll(configuration.getFeaturedContent());
                this.featuredContentConfiguration.setFeaturedContent(featuedContentCopy);
                getSessionScope().put(FEATURED_CONTENT_WORKING_COPY, this.featuredContentConfiguration);
            }
        }
        
        return this.featuredContentConfiguration;
    }

    public void setFeaturedContentEntries(List<FeaturedContentTableEntry> featuredContentEntries)
    {
        this.featuredContentEntries = featuredContentEntries;
    }

    /**
     * Row wrapper so the table can bind to a fileName property; setFileName changes only this
     * object, not the working copy's list.
     */
    public class FeaturedContentTableEntry
    {
        String fileName;

        public FeaturedContentTableEntry(String fileName)
        {
            this.fileName = fileName;
        }

        public String getFileName()
        {
            return fileName;
        }

        public void setFileName(String fileName)
        {
            this.fileName = fileName;
        }
    }
    
    public String getFeaturedContentTableIndex()
    {
        // Meaningful only while the table is iterating rows, when it gives that row's index as
        // text; outside iteration, UIData reports -1.
        return Integer.toString(featuredContentTable.getRowIndex());
    }
    
    /**
     * Always returns an empty string so a bound input starts blank; the removal happens in the
     * setter.
     */
    public String getDoRemoveFeatureContent()
    {
        return "";
    }

    /**
     * A non-empty value is taken as the row index to remove, so "2" drops the third file. A
     * non-number throws NumberFormatException, and an out-of-range index throws from remove.
     */
    public void setDoRemoveFeatureContent(String rowIndex)
    {
        if (rowIndex.length() > 0)
        {
            int index = Integer.parseInt(rowIndex);
            getFeaturedContents().remove(index);
            featuredContentEntries = null;
        }
    }
    
    public String getDoMoveFeaturedContent()
    {
        return "";
    }
    
    /**
     * The row after which doAddFeatureContent inserts; an index outside the list means the file is
     * appended.
     */
    private int addIndex;

    public int getAddIndex()
    {
        return addIndex;
    }

    public void setAddIndex(int index)
    {
        this.addIndex = index;
    }

    /**
     * The first character picks the direction, 'u' for up and anything else for down, and the rest
     * is the index. With [a, b, c], "u1" gives [b, a, c] and "d1" gives [a, c, b]. Moving the
     * first row up or the last row down does nothing.
     */
    public void setDoMoveFeaturedContent(String rowIndex)
    {
        if (rowIndex.length() > 0)
        {
            
            boolean up = (rowIndex.charAt(0) == 'u');
            int index = Integer.parseInt(rowIndex.substring(1));
            String toMove = getFeaturedContents().get(index);
            
            if (up && index > 0)
            {
                getFeaturedContents().remove(index);
                // add content at index - 1
                getFeaturedContents().add(index - 1, toMove);
                featuredContentEntries = null;
            }
            else if (!up && index < getFeaturedContents().size() - 1)
            {
                getFeaturedContents().remove(index);
                // add content at index + 1
                getFeaturedContents().add(index + 1, toMove);
                featuredContentEntries = null;
            }
        }
    }
    
    /**
     * Inserts the file name just after addIndex when that is a valid row, so addIndex 0 with [a,
     * b] gives [a, x, b]; any other index, such as -1 or the list size, appends instead. A blank
     * name is ignored, and the input field is not cleared afterwards.
     */
    public String doAddFeatureContent()
    {
        int index = getAddIndex();
        if (getFeaturedContentFile().trim().length() > 0)
        {
            // means that at least 1 file already exists
            if (index >= 0 && index < getFeaturedContents().size())
            {
                String insert = getFeaturedContentFile();
                // add that item after the index selected
                getFeaturedContents().add(getAddIndex() + 1, insert);
                featuredContentEntries = null;
            }
            else
            {
                String insert = getFeaturedContentFile();
                getFeaturedContents().add(insert);
                featuredContentEntries = null;
            }
        }
        return "";
    }
    
    private String featuredContentFile;

    public String getFeaturedContentFile()
    {
        return featuredContentFile;
    }

    public void setFeaturedContentFile(String featuredContentFile)
    {
        this.featuredContentFile = featuredContentFile;
    }
    
    /**
     * Reads and writes the count on the working copy, so a change reaches the configuration only
     * when doSaveConfiguration saves it.
     */
    public int getMaxFeatureContent()
    {
        return getFeaturedContentConfiguration().getCount();
    }

    public void setMaxFeatureContent(int maxFeatureContent)
    {
        getFeaturedContentConfiguration().setCount(maxFeatureContent);
    }
}
