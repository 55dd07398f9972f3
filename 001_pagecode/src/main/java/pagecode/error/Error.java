package pagecode.error;

import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.internal.common.bundles.StoredMessage;
import com.ibm.ram.license.LicenseKey;
import com.ibm.ram.problems.cq.CQDLLsNotFoundException;
import com.ibm.ram.problems.cq.CQJNIJarNotFoundException;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.core.CoreMessages;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.PermissionRequestManager;
import com.ibm.ram.repository.mail.CustomMailManager;
import com.ibm.ram.repository.mail.Letter;
import com.ibm.ram.repository.mail.MailMessages;
import com.ibm.ram.repository.mail.MailUtilities;
import com.ibm.ram.repository.mail.PostOffice;
import com.ibm.ram.repository.mail.RAMMailException;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.security.IUserInformation;
import com.ibm.ram.repository.security.RAMAssetEntitlementException;
import com.ibm.ram.repository.security.RAMCommunityEntitlementException;
import com.ibm.ram.repository.security.RAMEntitlementException;
import com.ibm.ram.repository.security.RAMLicenseException;
import com.ibm.ram.repository.web.RAMmessageException;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.security.Login;
import com.ibm.ram.was.ServerAccess;

import java.text.MessageFormat;
import java.util.logging.Level;

import javax.faces.application.FacesMessage;
import javax.faces.el.EvaluationException;
import javax.servlet.ServletException;

import org.apache.log4j.Logger;

import pagecode.PageCodeBase;

/**
 * Error page controller
 * 
 */
public class Error extends PageCodeBase {

	private static Logger logger = Logger.getLogger(Error.class);

	/**
	 * The same key is read from the session first and then from the view root, where getThrowable
	 * moves the exception so a refresh still finds it.
	 */
	public static final String SESSION_ERROR_EXCEPTION_KEY = "_error_exception"; //$NON-NLS-1$

	/**
	 * The throwable exactly as stored, before unwrapping; getThrowable caches it here, so the
	 * session is read at most once per page instance.
	 */
	private Throwable originException;

	private String traceContent;

	private String errorId;

	private String comments;

	private boolean showTrace = false;

	private String pageTitle = ""; //$NON-NLS-1$

	private boolean showErrorMessageWithID = true;

	/**
	 * true if the page shows a message queued before it instead of its own error
	 */
	private boolean queuedMessage = false;

	/**
	 * The throwable the classification stopped at: the first recognised cause, or the last cause
	 * in the chain if none is recognised.
	 */
	private Throwable exception;
	
	private ExceptionType exceptionType = ExceptionType.unknown;
	
	private enum ExceptionType {
		unknown,
		collisionDetected,
		cqClassNotfound,
		cqLibNotFound,
		messageException,
		licenseException,
		entitlementException
	}

	/**
	 * Creates the page and initializes the error message
	 */
	public Error() {
		// All classification and message building happens here, so every getter below sees its
		// result.
		init();
	}
	
	/**
	 * Processes the thrown exception.
	 * This is a method to look for the root casue and set the exceptionType
	 */
	private void processInitialException()
	{
		// This also fills originException, which init checks right after this call to tell a real
		// error from a page showing queued messages.
		exception = getThrowable();
		// No need to look for root cause and other things here if the exception is already null
		if (exception == null) 
		{
			return;
		}
		// A ServletException with no root cause keeps exceptionType unknown and stays the
		// exception shown.
		if(exception instanceof ServletException)
		{
			// A ServletException carries its cause in getRootCause().
			if (((ServletException) exception).getRootCause() == null)
			{
				// Error page will still be displayed using default detailed message.
				return;
			}
			else
			{
				exception = ((ServletException) exception).getRootCause();
			}				
		}
		
		Throwable t = exception;
		
		// The walk stops at the first recognised type, so an outer recognised wrapper wins over a
		// recognised cause deeper in the chain.
		while(t != null && exceptionType == ExceptionType.unknown)
		{
			exception = t;
			if(t instanceof IRepositoryAccess.CollisionDetectedException)
			{
				exceptionType = ExceptionType.collisionDetected;
			}
			else if(t instanceof CQJNIJarNotFoundException)
			{
				exceptionType = ExceptionType.cqClassNotfound;
			}
			else if((t instanceof NoClassDefFoundError) && t.getMessage() != null && t.getMessage().indexOf("com/rational/clearquest/cqjni")!= -1)
			{
				// The ClearQuest JNI classes are not on the classpath
				exceptionType = ExceptionType.cqClassNotfound;
			}
			else if(t instanceof EvaluationException && t.getMessage() != null && t.getMessage().indexOf("com/rational/clearquest/cqjni")!= -1)
			{
				// An expression needed the ClearQuest JNI classes, which are not on the classpath
				exceptionType = ExceptionType.cqClassNotfound;
			}	
			else if(t instanceof CQDLLsNotFoundException)
			{
				exceptionType = ExceptionType.cqLibNotFound;
			}
			else if(t instanceof RAMmessageException)
			{
				exceptionType = ExceptionType.messageException;
			}
			else if(t instanceof LicenseKey.LicenseException)
			{
				exceptionType = ExceptionType.licenseException;
			}
			else if(t instanceof RAMEntitlementException)
			{
				exceptionType = ExceptionType.entitlementException;
			}
			else
			{
				// When the chain ends, t becomes null and exception keeps the last non-null cause.
				t = exception.getCause();
			}
		}
	}

	/**
	 * Builds the message, title and trace settings of the page
	 */
	private void init() {
		
		// Both settings default to true and fall back to true if the configuration cannot be read,
		// so an unreadable configuration shows more detail, not less.
		boolean showStackTraceEnabled = true;
		boolean showDetailedErrorMessage = true;

		try {
			showStackTraceEnabled = ConfigurationManager.getInstance().getBooleanProperty("com.ibm.ram.displayStackTraceOnErrorPage"); //$NON-NLS-1$
			showDetailedErrorMessage = ConfigurationManager.getInstance().getBooleanProperty("com.ibm.ram.displayUnknownErrorMessagesOnErrorPage"); //$NON-NLS-1$
		} catch (Throwable e) {
			 logger.error("Unable to retrieve show stack trace on error page property", //$NON-NLS-1$
					 e);
			 showStackTraceEnabled = true;
			 showDetailedErrorMessage = true;
		}

		processInitialException();

		// With no stored exception, any message queued before this page is shown as is; only the
		// first one sets the title, and no trace or error id is shown.
		if (originException == null && getFacesContext().getMessages().hasNext()) {

			// handle the exception if the display is custom message
			setTitleBasedOnMessageSeverity((FacesMessage) getFacesContext().getMessages().next());

			showTrace = false;
			showErrorMessageWithID = false;
			queuedMessage = true;

		} else {
			FacesMessage errorMessage = new FacesMessage();
			errorMessage.setSeverity(FacesMessage.SEVERITY_ERROR);

			// A "msg" request parameter wins over a "msg" view root attribute, and both win over
			// the exception; these cases keep ERROR severity.
			if (getRequestParam().get("msg") != null) { //$NON-NLS-1$				
				errorMessage.setSummary((String) getRequestParam().get("msg")); //$NON-NLS-1$
				// Use the message passed as the request parameter "msg".
			} else if (getFacesContext().getViewRoot().getAttributes().get("msg") != null) { //$NON-NLS-1$
				errorMessage.setSummary( (String) getFacesContext().getViewRoot().getAttributes().get("msg")); //$NON-NLS-1$
			} else {
				// Severity is only taken from the exception when no "msg" override is present.
				errorMessage.setSeverity(getSeverity());
				
				switch(exceptionType)
				{
				case collisionDetected:
					// A collision is shown as a warning with its own message, never with a trace.
					showTrace = false;
					String m = exception.getLocalizedMessage();
					errorMessage.setSummary((m != null) ? m : WebMessages.getString("error_unexpected"));
					break;
				case cqClassNotfound:
					errorMessage.setSummary(CoreMessages.getString("error_cq_jni_classes_not_found_message")); //$NON-NLS-1$
					errorMessage.setDetail(CoreMessages.getString("error_cq_jni_classes_not_found_detailed_message")); //$NON-NLS-1$
					showTrace = showStackTraceEnabled;
					break;
				case cqLibNotFound:
					errorMessage.setSummary(CoreMessages.getString("error_cq_dlls_not_found_message")); //$NON-NLS-1$
					errorMessage.setDetail(CoreMessages.getString("error_cq_dlls_not_found_detailed_message")); //$NON-NLS-1$
					showTrace = showStackTraceEnabled;
					break;
				case messageException:
					showErrorMessageWithID = false;							
					m = exception.getMessage();
					if (m == null) {
						showTrace = showStackTraceEnabled;
						errorMessage.setSummary(WebMessages.getString("error_unexpected")); //$NON-NLS-1$
					} else {
						//exception.getMessage() returns exactly what we want here
						errorMessage.setSummary( m ); 
					}								
					break;
				case licenseException:
					showErrorMessageWithID = false;
					m = exception.getMessage();
					if (m == null) {
						showTrace = showStackTraceEnabled;
						errorMessage.setSummary(WebMessages.getString("error_unexpected")); //$NON-NLS-1$
					} else {
						errorMessage.setSummary( m ); 
					}								
					break;
				case entitlementException:
					// Anonymous users are sent to the login page with the origin of the denied
					// request, so they return there after signing in.
					if (getRAMUser().isAnonymous()) {							
						RAMEntitlementException entitlementExp = (RAMEntitlementException) exception;							
						redirectToPage(Login.getRedirectAction(
								"/secure/loginProxy.faces", //$NON-NLS-1$
								entitlementExp.getOrigin(), 
								entitlementExp.getOriginParams()));																			
						// Returning here skips adding the message and setting the title, because
						// the page is redirected anyway.
						return;	 							
					} else {
						showErrorMessageWithID = false;
						m = exception.getLocalizedMessage();
						if ( m != null ) {
							errorMessage.setSummary( m );
						} else {
							errorMessage.setSummary( WebMessages.getString("error_permission") ); //$NON-NLS-1$
						}															
					}
					break;
				default:
					// With detailed messages disabled, the generic text hides the exception
					// message, but the trace still follows the stack trace setting.
					if (exception == null || !showDetailedErrorMessage) {
						showTrace = showStackTraceEnabled;
						errorMessage.setSummary(WebMessages.getString("error_unexpected"));
						// No exception or detailed messages disabled, so use the generic message.
					}
					else // exception != null && showDetailedErrorMessage is true
					{
						showTrace = showStackTraceEnabled;
						m = exception.getLocalizedMessage();
						errorMessage.setSummary((m != null) ? m : WebMessages.getString("error_unexpected"));
					}
				}				
			}
			// The null client id makes this a global message, which getErrorMessage sees and then
			// returns an empty string.
			getFacesContext().addMessage(null, errorMessage);
			setTitleBasedOnMessageSeverity(errorMessage);
		}

	}

	/**
	 * set the page title
	 * 
	 * @param message
	 */
	private void setTitleBasedOnMessageSeverity(FacesMessage message) {
		// FATAL or a null severity leaves the title unchanged, which is the empty string unless
		// set before.
		if (message.getSeverity() == FacesMessage.SEVERITY_ERROR) {
			pageTitle = WebMessages.getString("page_title_error"); //$NON-NLS-1$
		} else if (message.getSeverity() == FacesMessage.SEVERITY_WARN) {
			pageTitle = WebMessages.getString("page_title_warning"); //$NON-NLS-1$
		} else if (message.getSeverity() == FacesMessage.SEVERITY_INFO) {
			pageTitle = WebMessages.getString("page_title_information"); //$NON-NLS-1$
		}
	}

	
	/**
	 * get the severity
	 * 
	 * @return the severity
	 */
	private FacesMessage.Severity getSeverity() {
		
		// Without a localized message the page always shows an error, whatever the type.
		if(exception == null || exception.getLocalizedMessage() == null)
		{
			return FacesMessage.SEVERITY_ERROR;
		}
		
		switch(exceptionType)
		{
		case collisionDetected:
			return exception.getLocalizedMessage() != null ? FacesMessage.SEVERITY_WARN : FacesMessage.SEVERITY_ERROR;
		case messageException:
			// Levels are compared by identity: WARNING and INFO map to WARN and INFO, any other
			// level, including null, gives ERROR.
			Level level = ((RAMmessageException)exception).getSeverity();
			if(Level.WARNING == level)
			{
				return FacesMessage.SEVERITY_WARN;
			}
			else if(Level.INFO == level)
			{
				return FacesMessage.SEVERITY_INFO;
			}
			return FacesMessage.SEVERITY_ERROR;
		case licenseException:
		case entitlementException:
			return FacesMessage.SEVERITY_INFO;
			default:
				return FacesMessage.SEVERITY_ERROR;
		}
	}

	/**
	 * @return the page title
	 */
	public String getPageTitle() {
		return pageTitle;
	}

	/**
	 * get the error message with id
	 * 
	 * @return a string describing the id
	 */
	public String getErrorMessageWithId() {

		// The id is made once per page instance, so repeated calls show the same id that was
		// logged.
		if (errorId == null) {
			//create a unique id and punch the error
			errorId = UniqueIDGenerator.getUniqueID();
			// The logged trace is that of the stored throwable, not the unwrapped cause, so the
			// log holds the full chain under the shown id.
			punchError(errorId, UtilitiesCommon.getStacktrace(getThrowable()));
		}

		String errorMessageWithId = MessageFormat.format(WebMessages
				.getString("error_trace_id"), errorId); //$NON-NLS-1$

		return errorMessageWithId;

	}

	/**
	 * punch a message as error
	 * 
	 * @param id
	 * @param msg
	 */
	public static void punchError(String id, String msg) {
		// Without an id only the message is logged; otherwise it is logged as "id - msg".
		if (id == null) {
			logger.error(msg);
		} else {
			logger.error(id + " - " + msg); //$NON-NLS-1$
		}

	}

	/**
	 * get the trace content.
	 * @return a string describing the trace content
	 */
	public String getTraceContent() {

		if (traceContent == null) {
			traceContent = UtilitiesCommon.getStacktrace(getThrowable());

			// The placeholder is not cached, so a later call tries the stack trace again.
			if (traceContent == null)
				return WebMessages.getString("error_no_trace"); //$NON-NLS-1$
		}
		return traceContent;
	}

	/**
	 * set the trace content
	 * 
	 * @param traceC
	 */
	public void setTraceContent(String traceC) {

		this.traceContent = traceC;

	}

	private Throwable getThrowable() {

		// Only a null cache is refilled, so a throwable once found is kept for the page's
		// lifetime.
		if (originException == null) {           
			
			originException = (Throwable) getSessionScope().get(
					SESSION_ERROR_EXCEPTION_KEY);

			if (originException == null) {              
				
				originException = (Throwable) getFacesContext().getViewRoot()
						.getAttributes().get(SESSION_ERROR_EXCEPTION_KEY);
			} else {
				
				//move the exception from the session to the view root, so that the page can be refreshed
				getSessionScope().remove(SESSION_ERROR_EXCEPTION_KEY);
				// After this move a second read of the session finds nothing, so later lookups
				// rely on the view root.
				getFacesContext().getViewRoot().getAttributes().put(
						SESSION_ERROR_EXCEPTION_KEY, originException);
			}
		}

		return originException;
	}

	/**
	 * @return boolean true if can ask for permission
	 */
	public boolean isCanAskPermission() {

		if (exception instanceof RAMEntitlementException) {

			RAMEntitlementException e = (RAMEntitlementException) exception;

			// Both a user id and a team space id of zero or more are needed to send a request; a
			// negative id means there is no space to ask.
			if (e.getUid() != null && e.getTeamSpaceID() >= 0) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * @return the message to be displayed in the ask permission area, return empty
	 *         string if cannot ask permission
	 */
	public String getAskPermissionMsg() {

		if (isCanAskPermission()) {

			// The asset and community subtypes are checked before the general entitlement case,
			// which looks up the team space instead.
			if (exception instanceof RAMAssetEntitlementException) {
				IAsset asset = ((RAMAssetEntitlementException) exception)
						.getAsset();
				return MessageFormat.format(WebMessages
						.getString("link_request_asset_access"), asset //$NON-NLS-1$
						.getName(), asset.getVersion());
			} else if (exception instanceof RAMCommunityEntitlementException) {
				ResourceGroup group = ((RAMCommunityEntitlementException) exception)
						.getCommunity();
				return MessageFormat.format(WebMessages
						.getString("link_request_community_access"), group //$NON-NLS-1$
						.getName());
			} else if ( exception instanceof RAMLicenseException ) {
				// A licence error cannot be solved by asking for access, so no text is shown.
				return ""; //$NON-NLS-1$
			} else  {
				
				ResourceGroup group = PermissionRequestManager.getTeamSpace((RAMEntitlementException)exception );
				
				return MessageFormat.format(WebMessages
						.getString("link_request_community_access"), group //$NON-NLS-1$
						.getName());
				
			}
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * Perform request access
	 * 
	 * @return next phase
	 */
	public String doRequestAccess() {
		// Expects exception to be a RAMEntitlementException; only the asset subtype gets an asset
		// request, all others ask for team space access.
		if (exception instanceof RAMAssetEntitlementException) {
			PermissionRequestManager.requestAssetAccess(
					(RAMAssetEntitlementException) exception, getComments());
		} else {
			PermissionRequestManager.requestTeamSpaceAccess(
					(RAMEntitlementException) exception, getComments());
		}

		return "home"; //$NON-NLS-1$
	}

	/**
	 * get the link text
	 * 
	 * @return the link text for missing permission
	 */
	public String getLinkText() {
		if (exceptionType == ExceptionType.entitlementException) {
			return WebMessages.getString("link_request_permission"); //$NON-NLS-1$
		}

		return WebMessages.getString("link_notify_admin"); //$NON-NLS-1$
	}

	/**
	 * return the error message
	 * 
	 * @return the error message
	 */
	public String getErrorMessage() {
		// Once init has queued a message, the page text comes from that message and this returns
		// an empty string.
		if (getFacesContext().getMessages().hasNext()) {
			return ""; //$NON-NLS-1$
		} 
		if (getRequestParam().get("msg") != null) { //$NON-NLS-1$
			return (String) getRequestParam().get("msg"); //$NON-NLS-1$
		} 
		if (getFacesContext().getViewRoot().getAttributes().get("msg") != null) { //$NON-NLS-1$
			return (String)getFacesContext().getViewRoot().getAttributes().get( "msg" ); //$NON-NLS-1$
		} 
		if(exceptionType == ExceptionType.entitlementException) {
			if (getRAMUser().isAnonymous()) {
				// Returning null after the redirect leaves nothing to render for this request.
				redirectToPage("/secure/loginProxy.jsp?origin=/home.faces"); //$NON-NLS-1$
				return null;
			}
			return WebMessages.getString("Error.nopermission"); //$NON-NLS-1$
		} 
		if (exception != null) {
			String m = exception.getLocalizedMessage();
			// Without a localized message the exception class is shown so the page is never blank.
			return (m!=null) ? m :
				MessageFormat.format(WebMessages.getString("Error.noerrormessage"),exception.getClass()); //$NON-NLS-1$
		} 
		
		return WebMessages.getString("Error.erroroccurred"); //$NON-NLS-1$
	}

	/**
	 * @return true if the trace can be displayed
	 */
	public boolean isShowTrace() {
		return showTrace;
	}

	/**
	 * @return true if the id of the error can be dsplayed
	 */
	public boolean isShowErrorMessageWithID() {

		return showErrorMessageWithID;
	}

	/**
	 * @return true if the link text can be shown: when the page shows its own error (the message
	 *         it queued itself), unless the user may ask for access or it is a licence error
	 */
	public boolean isShowLinkText() {
		boolean hideLinkText = queuedMessage
				|| getRequestParam().get("msg") != null || //$NON-NLS-1$
				getFacesContext().getViewRoot().getAttributes().get("msg") != null; //$NON-NLS-1$

		// A message exception never shows the link, whatever the other conditions.
		if(exceptionType == ExceptionType.messageException) {
			return false;
		}

		// The link is hidden when the user can ask for access, because the request area replaces
		// it.
		hideLinkText |= isCanAskPermission();
		
		hideLinkText |= exceptionType == ExceptionType.licenseException;

		return !hideLinkText;
	}

	/**
	 * @return the user comments to admin for permission requests
	 */
	public String getComments() {
		return comments;
	}

	/**
	 * @param comments
	 *            the comments to admin for permission requests
	 */
	public void setComments(String comments) {
		this.comments = comments;
	}

	/**
	 * send the email
	 * 
	 * @return next phase
	 */
	public String doNotifyAdmin() {

		Letter.Recipients recipients = new Letter.Recipients();
		// Every console administrator receives the mail, by user id.
		for (IUserInformation admin : com.ibm.ram.repository.security.SecurityManager.getManager()
				.getConsoleAdminUsers() ) {

			recipients.getUids().add( admin.getUid() );

		}

		try {
		    Letter letter = null;
			// use the customized error mail when a custom mail class loader is configured
			if(CustomMailManager.getInstance().getClassloader(1) != null)
			{
				IAsset asset = null;
				// Group 1 is the default for custom mail texts; only a community or team space
				// found in the exception replaces it.
				int groupId = 1;
				if(exception instanceof RAMAssetEntitlementException)
				{
					asset = ((RAMAssetEntitlementException)exception).getAsset();
				}
				else if(exception instanceof RAMCommunityEntitlementException)
				{
					ResourceGroup community = ((RAMCommunityEntitlementException)exception).getCommunity();
					groupId = community.getId();
				}
				else if(exception instanceof RAMEntitlementException)
				{
					ResourceGroup community = PermissionRequestManager.getTeamSpace(( RAMEntitlementException ) exception);
					// The team space may not be found, in which case the default group is kept.
					if (community != null) {
						groupId = community.getId();
					}
				}
                String subject = MailMessages.getString("email.subject.error",groupId); //$NON-NLS-1$

                String body = MessageFormat.format(MailMessages.getString("email.body.stack.trace",groupId), getTraceContent() ); //$NON-NLS-1$
                
                subject = MailUtilities.resolveParameterizedMessage(asset, getRAMUser(), subject);
                body = MailUtilities.resolveParameterizedMessage(asset, getRAMUser(), body);
                
                // The resolved body is passed for both body arguments of the letter.
                letter = new Letter(
                        recipients,subject,body,body);
			}
			else
			{
                StoredMessage subject = new StoredMessage(MailMessages.class);
                subject.addMessage("email.subject.error", new Object[] { } ); //$NON-NLS-1$
                
                StoredMessage body = new StoredMessage(MailMessages.class);
                body.addMessage("email.body.stack.trace", new Object[] { getTraceContent() } ); //$NON-NLS-1$
                
                // Stored messages defer the text lookup to the letter; the last argument is null
                // here, unlike the custom path.
                letter = new Letter(
                        recipients,subject,body, null);
			}
			
            PostOffice.send(letter);
        } catch (RAMMailException e) {
            // A mail failure is only logged at debug level, and the user is still sent home.
            if (logger.isDebugEnabled()) {
                logger
                        .debug(e);
            }
        }

		return "home"; //$NON-NLS-1$
	}

	/**
	 * @return true if the user has admin rights on the console group
	 */
	public boolean isRepositoryAdmin() {
		// Only ADMIN rights on the console group count; other entitlements return false.
		if (getRAMUser().isEntitled(
				com.ibm.ram.repository.security.SecurityManager.getManager().getConsoleGroup(),
				Entitlement.ADMIN_LITERAL)) {
			return true;
		}
		return false;
	}
        
        /**
         * @return true if the application is running in a network environment 
         */
        public boolean isShowNetworkClusterServerName() {        	
        	return ServerAccess.INSTANCE.isNetworkEnvironment();
        }
        
        /**
         * @return the full server name
         */
        public String getNetworkServerName() {
        	return ServerAccess.INSTANCE.getFullServerName();
        }
        
        public boolean isLicenseError()
        {
        	if( exceptionType == ExceptionType.licenseException)
        	{
        		return true;
        	}
        	return false;
        }
}
