/*
 * Backs a JSF page that shows and edits one repository user's preferences and license assignments.
 * getUser() picks that user from the "uid" page context, or takes the logged-in user when the
 * context has none, and caches it, so every getter and setter reads and writes the same user
 * through PreferenceManager. Choice lists for email formats, locales and subscription frequencies
 * are built once per bean and sorted with a Collator for the page locale. The license checkboxes
 * load the user's assignments first; the allowed flags are then worked out by comparing available
 * and assigned license counts. modifyUser saves the user, refreshes the login session when the
 * user edited is the one logged in, and may redirect admins.
 */
package pagecode.includes;

import com.ibm.ram.common.emf.SubscriptionFrequency;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.internal.common.bundles.AbstractMessages;
import com.ibm.ram.internal.common.util.SessionHandler;
import com.ibm.ram.license.LicenseKey.FeatureNotFoundException;
import com.ibm.ram.license.LicenseManager;
import com.ibm.ram.license.LicenseManager.Feature;
import com.ibm.ram.license.LicenseManager.LicenseManagerException;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.IRepositoryAccess.CollisionDetectedException;
import com.ibm.ram.repository.core.IRepositoryAccess.LicenseAssignment;
import com.ibm.ram.repository.sdo.EmailFormat;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.security.CustomUserInformationFactory;
import com.ibm.ram.repository.security.CustomUserInformationFactory.CustomUserInformation;
import com.ibm.ram.repository.security.CustomUserInformationManager;
import com.ibm.ram.repository.security.IInternalUser;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.PreferenceManager;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.security.UserSynchronizeWarningException;
import com.ibm.ram.repository.web.jsf.Utilities;
import com.ibm.ram.repository.web.security.Login;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.faces.model.SelectItem;

import pagecode.PageCodeBase;

public class Preferences extends PageCodeBase {

	/**
	 * Expression by which this bean is looked up.
	 */
	public static final String PC_PREFERENCES = "#{pc_Preferences}";
	
	/**
	 * Cached by getUser(); null until the first call, then fixed for the life of the bean.
	 */
	private IUser   user;
	
	/**
	 * Set to true only by getLicenseAssignments() from the loaded map, or by a setter after it has
	 * changed the repository.
	 */
	private boolean eeConsumerLicenseAssigned = false;
    private boolean eePublisherLicenseAssigned = false;
    private boolean seAuthorizedLicenseAssigned = false;
    
    /**
     * Holds "done" once getUserAuthorizedCounts() has run; null means the allowed flags below are
     * not computed yet.
     */
    private String  userAuthorizedCounts;
    /**
     * Null until getLicenseAssignments() loads it; once it is non-null, the three assigned flags
     * reflect the repository.
     */
    private Map<Feature, IRepositoryAccess.LicenseAssignment> assignments;
    
    /**
     * These stay false when a license lookup throws, so that license cannot be offered.
     */
    private boolean eeConsumerLicenseAllowed = false;
    private boolean eePublisherLicenseAllowed = false;
    private boolean seAuthorizedLicenseAllowed = false;

    /**
     * A Boolean so that null can mean the configuration property has not been read yet.
     */
    private Boolean								renderShowDownloadArtifactWarningMessage;
    private List<SelectItem> emailFormats;

	private List<SelectItem> emailLocales;
	
    /**
     * Order matters: custom information is applied, the user is saved, the session copy is
     * refreshed, and only then may the page redirect.
     */
    public void modifyUser() throws CollisionDetectedException, UserSynchronizeWarningException {
        IUser user = getUser();
        
        // When a custom user information source is valid, the record for the same uid is passed to
        // updateUser ahead of the security manager save.
        if (this.isCustomUserInfo()) {
            CustomUserInformation info = CustomUserInformationManager.getUserInfoByUID(user.getUid());
            CustomUserInformationManager.updateUser(user, info);
        }

        SecurityManager.getManager().modifyUser(user);
        
        // Runs after the save, so the refreshed login user picks up what was just stored.
        refreshUser();

		// The redirect happens only for admins when the "action" context is non-empty. Its target
		// is the request context path followed by the action, for example "/ctx" and "/page.faces"
		// give "/ctx/page.faces".
		if (isAdmin() && !UtilitiesCommon.isEmptyString(getRAMContext("action")))
		{
			try {
				getFacesContext().getExternalContext().redirect(getFacesContext().getExternalContext().getRequestContextPath() + getRAMContext("action"));
			}
			catch (IOException e){} // a failed redirect is ignored
		}
    }
    
    public void refreshUser() {
        // Only the login bean of the logged-in user is refreshed; when an admin edits someone
        // else, the admin's session is left unchanged.
        if (getUser().getUid().equals(getRAMUser().getUid())) {
            Login login = (Login)this.getManagedBean("#{loginUser}");
            login.refreshUser(true);
        }
    }
    
    /**
     * Filled lazily by getUserInfo(); stays null when no custom user information source is valid.
     */
    private CustomUserInformationFactory.CustomUserInformation userInfo = null;
    private List<SelectItem> subscriptionFrequencies;
    
    public String checkRender() {
        if (!getUser().getUid().equals(getRAMUser().getUid()))
            //editing another user's preferences requires admin entitlement
            getRAMUser().assertEntitled(SecurityManager.getManager().getConsoleGroup(), Entitlement.ADMIN_LITERAL);

        return super.checkRender();
    }
    
    public List<SelectItem> getEmailFormats() {
        // Built once per bean, with one item per EmailFormat value and the enum value as the item
        // value.
        if (this.emailFormats == null) {
            this.emailFormats = new ArrayList<SelectItem>(EmailFormat.VALUES.size());
            for (Iterator<EmailFormat> iter = EmailFormat.VALUES.iterator(); iter.hasNext();) {
                EmailFormat emf = iter.next();
                this.emailFormats.add(new SelectItem(emf, emf.getName()));
            }
            
            // Sorting with a Collator for the page locale orders the labels by that language's
            // rules, not by raw character codes.
            Collections.sort(this.emailFormats, new Comparator<SelectItem>(){
                Collator c = Collator.getInstance(getLocale());
                public int compare(SelectItem o1, SelectItem o2) {
                    return c.compare(o1.getLabel(), o2.getLabel());
                }});
        }
        return this.emailFormats;
    }
    
    
public List<SelectItem> getEmailLocales() {
		
		// One item per supported locale: the value is the Locale, and the label is its display
		// name in the session handler's locale.
		if (this.emailLocales == null) {
			this.emailLocales = new ArrayList<SelectItem>(AbstractMessages.SUPPORTED_LOCALES.size());
			for(Locale locale : AbstractMessages.SUPPORTED_LOCALES.values())
				emailLocales.add(new SelectItem(locale, locale.getDisplayName(SessionHandler.getSessionHandler().getLocale())));
			// The collator field sits after compare, but instance fields of the anonymous class
			// are set at construction, before sort ever calls compare.
			Collections.sort(emailLocales, new Comparator<SelectItem>(){
				public int compare(SelectItem o1, SelectItem o2)
				{
					return c.compare(o1.getLabel(), o2.getLabel());
				}
				
				Collator c = Collator.getInstance(getLocale());
			});
		}
		return emailLocales;
	}
    public String getUserImageURL() {
    	return PreferenceManager.getUserImageURL(getUser());
    }
    
    public List<SelectItem> getAvailableTimeZones() {
        // Rebuilt on every call; each item uses the time-zone ID as both value and label.
        String[] tzs = TimeZone.getAvailableIDs();
        Arrays.sort(tzs, Collator.getInstance(getLocale()));
        
        List<SelectItem> result = new ArrayList<SelectItem>();
        for (int i = 0; i < tzs.length; i++)
            result.add(new SelectItem(tzs[i]));
        return result;
    }
    
    public String getTimeZone() {
        TimeZone tz = PreferenceManager.getLocalTimeZone(getUser());
        // Returns the ID string, for example "Europe/Paris", which matches the values in
        // getAvailableTimeZones().
        return tz.getID();
    }
    
    public void setTimeZone(String id) {
        // TimeZone.getTimeZone falls back to GMT for an unknown ID, so an unrecognised value is
        // saved as GMT.
        TimeZone tz = TimeZone.getTimeZone(id);
        PreferenceManager.setLocalTimeZone(getUser(), tz);
    }
    
    public Locale getUserLocale() {
        return PreferenceManager.getLocale(getUser());
    }
    
    public void setUserLocale(Locale locale) {
        PreferenceManager.setLocale(getUser(), locale);
    }
    
	public boolean isUserAutoSubscribe() {
		return PreferenceManager.isAutoSubscribe(getUser());
	}
	
	public void setUserAutoSubscribe(boolean autoSubscribe) {
		PreferenceManager.setAutoSubscribe(getUser(), autoSubscribe);
	}
    
	public boolean isShowArtifactDownloadWarningDialog() {
        return PreferenceManager.isShowArtifactDownloadWarning(getUser());
	}
	
	public void setShowArtifactDownloadWarningDialog(boolean showArtifactDownloadWarningDialog) {
        // Writes to the user whose preferences are shown, the user the matching getter reads.
        PreferenceManager.setShowArtifactDownloadWarning(getUser(), showArtifactDownloadWarningDialog);
	}
	
	/**
	 * @return whether the download artifact warning option should be rendered.
	 */
	public boolean isRenderShowDownloadArtifactWarningMessage() {
		// The configuration property is read once per bean and reused afterwards.
		if (renderShowDownloadArtifactWarningMessage == null)
		{
			renderShowDownloadArtifactWarningMessage = ConfigurationManager.getInstance().getBooleanProperty("com.ibm.ram.security.download.artifact.warning");
		}
		return renderShowDownloadArtifactWarningMessage;
	}

	public String getTitle() {
        return PreferenceManager.getTitle(getUser());
    }
    
    public void setTitle(String title) {
        PreferenceManager.setTitle(getUser(), title);
    }
    
    public EmailFormat getEmailFormat() {
        return PreferenceManager.getEmailFormat(getUser());
    }

    public void setEmailFormat(EmailFormat emailFormat) {
        PreferenceManager.setEmailFormat(getUser(), emailFormat);
    }

    public SubscriptionFrequency getSubscriptionFrequency() {
        return PreferenceManager.getSubscriptionFrequency(getUser());
    }

    public void setSubscriptionFrequency(SubscriptionFrequency frequency) {
        PreferenceManager.setSubscriptionFrequency(getUser(), frequency);
    }

    public String getPhone() {
        return PreferenceManager.getPhone(getUser());
    }

    public void setPhone(String phone) {
        PreferenceManager.setPhone(getUser(), phone);
    }

    public String getLocation() {
        return PreferenceManager.getLocation(getUser());
    }

    public void setLocation(String location) {
        PreferenceManager.setLocation(getUser(), location);
    }

    public void setAssetTypes(List assetTypes) {
    }
    
    public List<SelectItem> getSubscriptionFrequencies() {
        // Built once for the page's user; later calls return the same list.
        if (subscriptionFrequencies == null) 
            subscriptionFrequencies = Utilities.getSubscriptionFrequencies(getUser(), false, false);
        
        return subscriptionFrequencies;
    }
    
    public void setSubscriptionFrequencies(List subscriptionFrequencies) {
    }

    
    public CustomUserInformationFactory.CustomUserInformation getUserInfo() {
        // Looked up only when a custom user information source is valid; otherwise this returns
        // null.
        if (userInfo == null && isCustomUserInfo())
            userInfo = CustomUserInformationManager.getUserInfoByUID(getUser().getUid());
        
        return userInfo;
    }
    
    private boolean isCustomUserInfo() {
        return CustomUserInformationManager.isValidCustomUserInformation();
    }
    
    /**
     * The display name can be edited only when no custom user information source is valid.
     */
    public boolean isEditableDisplayName() {
        return !isCustomUserInfo();
    }
       
    public boolean isEditablePhone() {
        // Phone is editable by default; only a valid custom source whose factory says it is not
        // editable turns this off.
        if (isCustomUserInfo()) {
            if (!CustomUserInformationManager.getCustomUserFactory().isPhoneEditable())
                return false;                
        }
        return true;
    }
    
    public boolean isEditableEmail() {
        // Same rule as the phone: only a valid custom source can make email read-only.
        if (isCustomUserInfo()) {
            if (!CustomUserInformationManager.getCustomUserFactory().isEmailEditable())
                return false;                
        }
        return true;
    }

    public IUser getUser() {
        if (user == null) {
            // A null uid means no other user was requested, so the logged-in user's own
            // preferences are shown.
            String userUID = this.getRAMContext("uid");
            if (userUID == null)
                user = getRAMUser();
            else
                user = SecurityManager.getManager().getUser(userUID);
        }
        return user;
    }
    
    public boolean isAdmin() {
        // The same console-group ADMIN entitlement that checkRender() asserts when a different
        // user is edited.
        return getRAMUser().isEntitled(SecurityManager.getManager().getConsoleGroup(), Entitlement.ADMIN_LITERAL);
    }
    
    
    public boolean isEeConsumerLicenseAssigned() {
        // Loading the assignments is what sets the assigned flags, so they must not be read before
        // this call.
        if(assignments == null) getLicenseAssignments();
        return eeConsumerLicenseAssigned;
    }
    
    public void setEeConsumerLicenseAssigned(boolean eeConsumerLicenseAssigned) {
        // The repository is touched only when the value changes. A change from false to true
        // assigns eeConsumerCAL, and from true to false removes it. Casting the cached user field
        // relies on getUser() having run, which the getter does through getLicenseAssignments().
        if(eeConsumerLicenseAssigned != this.eeConsumerLicenseAssigned)
        {
            if(!this.eeConsumerLicenseAssigned && 
                    eeConsumerLicenseAssigned)
            {
                getReposAccess().assignLicenses(((IInternalUser)user).getDBUserId(), 
                        new Feature[] {Feature.eeConsumerCAL});
             }
            else if(this.eeConsumerLicenseAssigned &&
                    !eeConsumerLicenseAssigned)
            {
                getReposAccess().removeLicenses(((IInternalUser)user).getDBUserId(),
                        new Feature[] {Feature.eeConsumerCAL});
            }
            this.eeConsumerLicenseAssigned = eeConsumerLicenseAssigned;
        }
    }
    
    public boolean isEePublisherLicenseAssigned() {
        if(assignments == null) getLicenseAssignments();
        return eePublisherLicenseAssigned;
    }
    
    public void setEePublisherLicenseAssigned(boolean eePublisherLicenseAssigned) {
       // Same change-only pattern as the consumer setter, but it assigns or removes
       // authorizedPublisherCAL.
       if(eePublisherLicenseAssigned != this.eePublisherLicenseAssigned)
       {
            if(!this.eePublisherLicenseAssigned &&
                    eePublisherLicenseAssigned)
            {
                getReposAccess().assignLicenses(((IInternalUser)user).getDBUserId(), 
                        new Feature[] {Feature.authorizedPublisherCAL});
            }
            else if(this.eePublisherLicenseAssigned &&
                    !eePublisherLicenseAssigned)
            {
                getReposAccess().removeLicenses(((IInternalUser)user).getDBUserId(), 
                        new Feature[] {Feature.authorizedPublisherCAL});
            }
            this.eePublisherLicenseAssigned = eePublisherLicenseAssigned;
        }
    }
    
    
    public boolean isSeAuthorizedLicenseAssigned() {
        if(assignments == null) getLicenseAssignments();
        return seAuthorizedLicenseAssigned;
    }
    
    public void setSeAuthorizedLicenseAssigned(boolean seAuthorizedLicenseAssigned) {
        // Uses authorizedPublisherCAL, the same feature as the publisher flag.
        // getLicenseAssignments() sets this flag instead of the publisher flag when the server
        // edition is not enterprise.
        if(seAuthorizedLicenseAssigned!= this.seAuthorizedLicenseAssigned)
        {
            
         if(!this.seAuthorizedLicenseAssigned &&
                    seAuthorizedLicenseAssigned)
            {
                getReposAccess().assignLicenses(((IInternalUser)user).getDBUserId(), 
                        new Feature[] {Feature.authorizedPublisherCAL});
            }
            else if(this.seAuthorizedLicenseAssigned &&
                    !seAuthorizedLicenseAssigned)
            {
                getReposAccess().removeLicenses(((IInternalUser)user).getDBUserId(), 
                        new Feature[] {Feature.authorizedPublisherCAL});
            }
             
            this.seAuthorizedLicenseAssigned = seAuthorizedLicenseAssigned;
        }
    }
    
    public boolean isEnterpriseServer() {
        // True only when the server edition is exactly Feature.enterprise; any other edition
        // counts as non-enterprise.
        if(LicenseManager.getManager().getServerEdition() == Feature.enterprise)
          return true;
       
        return false;
    }
    
    public String getEeConsumerLicenseName() {
       // Looks up the feature table for the current edition, then the eeConsumerCAL entry, and
       // returns its display name.
       return LicenseManager.FEATURE_IDS.get(LicenseManager.getManager().getServerEdition())
              .get(Feature.eeConsumerCAL).getFeatureDisplayName();
    }
    
    public String getAuthorizedLicenseName() {
        return LicenseManager.FEATURE_IDS.get(LicenseManager.getManager().getServerEdition())
         .get(Feature.authorizedPublisherCAL).getFeatureDisplayName();
    }
    
    
    private IRepositoryAccess getReposAccess() {
        return IRepositoryAccess.FACTORY.getInstance();
    }
    
    
    // Works out which licenses may be assigned; the returned value only marks that this was done.
    public String getUserAuthorizedCounts() {
        // Worked out once per bean. The enterprise branch checks eeConsumerCAL and
        // authorizedPublisherCAL; other editions check only authorizedPublisherCAL, which goes
        // into the SE flag.
        if (userAuthorizedCounts == null) {
            getLicenseAssignments();
            
             if (isEnterpriseServer()) {                 
                 try{                    
                         long assignedLicenses = getReposAccess().
                         getAssignedLicenseCounts(Feature.eeConsumerCAL);
     
                         int availableLicenses = LicenseManager.getManager().
                         getAvailableLicenses(Feature.eeConsumerCAL);
     
                         // Allowed when free licenses remain or the user already holds one. For
                         // example, 10 available with 10 assigned is allowed only if this user is
                         // among them, and 10 available with 7 assigned is always allowed.
                         if (availableLicenses > assignedLicenses  || isEeConsumerLicenseAssigned() ) 
                             eeConsumerLicenseAllowed = true;
                         
                       }
                         
                       catch(FeatureNotFoundException e) {
                       //bypass exception            
                        }
                       catch (LicenseManagerException e) {  }
                       
                       
                       // Separate try block, so a failed consumer lookup does not stop the
                       // publisher check.
                       try{
                       
                       long assignedLicenses = getReposAccess().
                       getAssignedLicenseCounts(Feature.authorizedPublisherCAL);
   
                       int availableLicenses = LicenseManager.getManager().
                       getAvailableLicenses(Feature.authorizedPublisherCAL);

                       if (availableLicenses > assignedLicenses  || isEePublisherLicenseAssigned() ) 
                           eePublisherLicenseAllowed = true;
                       
                     }
                      
                       catch(FeatureNotFoundException e) {
                       //bypass exception            
                        }
                       catch (LicenseManagerException e) {  }
                       
                }
            
              
            else {                               
                // Non-enterprise editions compute only seAuthorizedLicenseAllowed; the two
                // enterprise flags stay false.
                try{
                   
                    long assignedLicenses = getReposAccess().
                    getAssignedLicenseCounts(Feature.authorizedPublisherCAL);

                    int availableLicenses = LicenseManager.getManager().
                    getAvailableLicenses(Feature.authorizedPublisherCAL);

                    // The same rule as the enterprise checks: free licenses remain, or the user
                    // already holds authorizedPublisherCAL.
                    if (availableLicenses > assignedLicenses  || isSeAuthorizedLicenseAssigned() ) 
                        seAuthorizedLicenseAllowed = true;
                    
                  }
                   
                    catch(FeatureNotFoundException e) {
                    //bypass exception            
                     }
                    catch (LicenseManagerException e) {  }
               
            }                      
        
           // Set even if lookups threw, so failed checks are not retried within this bean.
           userAuthorizedCounts = "done";
        }
        return userAuthorizedCounts;
    }

    public boolean isEeConsumerLicenseAllowed() {
           // The allowed flags are only computed inside getUserAuthorizedCounts(), so each
           // accessor triggers it first.
           if (userAuthorizedCounts == null) {
            getUserAuthorizedCounts();
        }
        return eeConsumerLicenseAllowed;
    }
    
    public boolean isEePublisherLicenseAllowed() {
        if (userAuthorizedCounts == null) {
            getUserAuthorizedCounts();
        }
        return eePublisherLicenseAllowed; 
    }
    
    public boolean isSeAuthorizedLicenseAllowed() {
        if (userAuthorizedCounts == null) {
            getUserAuthorizedCounts();
        }
        return seAuthorizedLicenseAllowed;
    }
    
    private Map<Feature, LicenseAssignment> getLicenseAssignments() {
    	
        if(assignments == null) {
        // Assignments are keyed by the user's database ID, which needs the cast to IInternalUser.
        assignments = IRepositoryAccess.FACTORY.getInstance()
        .getLicenseAssignments(((IInternalUser)getUser()).getDBUserId());
        if(assignments.containsKey(Feature.eeConsumerCAL)) eeConsumerLicenseAssigned = true;
        // The same authorizedPublisherCAL entry sets eePublisherLicenseAssigned on enterprise
        // servers and seAuthorizedLicenseAssigned on other editions, never both.
        if(assignments.containsKey(Feature.authorizedPublisherCAL) &&
            isEnterpriseServer()) eePublisherLicenseAssigned = true;
        if(assignments.containsKey(Feature.authorizedPublisherCAL) &&
                !isEnterpriseServer()) seAuthorizedLicenseAssigned = true;
        
        }
        return assignments;
    }
    
}
