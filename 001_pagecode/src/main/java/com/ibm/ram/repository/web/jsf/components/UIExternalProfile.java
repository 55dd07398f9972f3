package com.ibm.ram.repository.web.jsf.components;

import com.ibm.faces.component.UIScriptCollector;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.internal.common.util.SessionHandler;
import com.ibm.ram.repository.internal.preview.user.ExternalProfilesManager;
import com.ibm.ram.repository.security.IUserInformation;
import com.ibm.ram.repository.web.bundles.WebMessages;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.faces.FacesException;
import javax.faces.component.UIComponentBase;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.el.ValueBinding;

import org.apache.log4j.Logger;

/**
 * Renders a user's external profile icon as an inline hCard, and nothing when external profiles
 * are unavailable.
 */
public class UIExternalProfile extends UIComponentBase {

	private static Logger logger = Logger.getLogger(UIExternalProfile.class);

	private UIScriptCollector scriptCollector;
	
	/**
	 * Encodes the inline hCard format to display the image for a given user.
	 * 
	 * @param context
	 * @param scriptCollector
	 * @param attributesMap 
	 *        a map containing the attributes : id, value, type, style, dynamic
	 * @throws IOException
	 */
	public static void encodeInlineImage(FacesContext context,
			UIScriptCollector scriptCollector, Map attributesMap) throws IOException {
			
		// Nothing is written or registered when the value is blank, a uid has no user, or the
		// email is blank. These checks come before any script is added.
		String id = (String) attributesMap.get("id");
		String value = (String) attributesMap.get("value");
		String style = (String) attributesMap.get("style");
		String type = (String) attributesMap.get("type");
		String dynamic = (String) attributesMap.get("dynamic");
		String altText = WebMessages.getString("alt_lotus_connections_title");
		String image = getImage(context);
		if (UtilitiesCommon.isEmptyStringTrimmed(value)) {
			return;
		}
		
		
		//the value is either the user uid or the email
		String email=null;
		//if uid, we need to retrieve the email
		if (type!=null && type.equalsIgnoreCase("uid")){
			// Type "uid" matches in any case and needs a user lookup for the email. Any other
			// type, including none, takes the value as the email itself.
			IUserInformation userInfo = com.ibm.ram.repository.security.SecurityManager.getManager().getUserInfo(value);
			if (userInfo == null) {
				return;
			}
			//lets retrieve the email
			email = userInfo.getEmail();
		}else{
			email = value;
		}
		
		if (UtilitiesCommon.isEmptyStringTrimmed(email)) {
			return;
		}

		ExternalProfilesManager extProfileManager = ExternalProfilesManager.getInstance();
		String libraryURL = extProfileManager.getLibraryURL();
		
        //the library must not include its own dojo
        libraryURL = libraryURL+ "?inclDojo=false"; //$NON-NLS-1$
		
		// The flag is added with '?', so the library URL is expected to carry no query string
		// already.
		scriptCollector.addLibraryReference(libraryURL, null);
		 scriptCollector.addScriptOnce(
	               "if(typeof djConfig != 'undefined' && " + //$NON-NLS-1$
	               "djConfig != null){ djConfig.locale = '" //$NON-NLS-1$
	               + WebMessages.getSupportedLocale(SessionHandler.getSessionHandler().getLocale()) + "'; }" //$NON-NLS-1$ 
	    ); 
		 
		 // This script starts with "else" and only parses when it directly follows the "if" script
		 // above, so the two must stay together and in this order.
		 scriptCollector.addScriptOnce(
		               "else { var djConfig = new Object(); djConfig.locale = '" //$NON-NLS-1$
		               + WebMessages.getSupportedLocale(SessionHandler.getSessionHandler().getLocale()) + "'; }" //$NON-NLS-1$ 
		        );
		 
		// routes dojo i18n lookups for 'lconn' to the connections loader and all others to the original one
		 scriptCollector.addScriptOnce("var originalDojoi18n = null; " +
				 "var lotusDojoi18n = null; " +
				 "if(typeof lconn != 'undefined' && lconn.core.i18nOverrider.originalFunction != null){  " +
				 "\toriginalDojoi18n  = lconn.core.i18nOverrider.originalFunction; " +
				 "lotusDojoi18n = dojo.i18n.getLocalization; " +
				 "dojo.i18n.getLocalization = function(packageName,bundleName, locale){" +
				   "   \r\n   if(packageName != 'lconn'){ \r\n " +
				   "return originalDojoi18n(packageName,bundleName, locale); " +
				   "}else { \r\n return lotusDojoi18n(packageName,bundleName, locale);  }" +
				   "}  }");

       
		ResponseWriter writer = context.getResponseWriter();
		// outer span start
		writer.startElement("span", null);
		// The parseDom call below finds this span by the same id + "_userDetailCard" string, so
		// both must change together.
		writer.writeAttribute("id", id + "_userDetailCard", null);
		writer.writeAttribute("class", "vcard", null);
		// add an image
		writer.startElement("img", null);
		writer.writeAttribute("id", id, null);
		writer.writeAttribute("src", image, null);
		writer.writeAttribute("class","fn url externalProfileIcon", null); 
		if (style != null)
			writer.writeAttribute("style", style, null);
		if (altText != null){
			writer.writeAttribute("alt", altText, null);
			writer.writeAttribute("title", altText, null);
		}
		writer.endElement("img");
		// Write out the Semtag fields
        writer.startElement("span", null);
        writer.writeAttribute("id", id + "_userDetail", null);
        // The hidden span holds the email under the class the profiles manager names as its
        // identifier field.
        writer.writeAttribute("class", extProfileManager.getIdentifierField(), null); 
        writer.writeAttribute("style", "display: none;", null);       
        writer.writeText(email, null);
        writer.endElement("span");      
		//outer span end
		writer.endElement("span");
		
		// register the assets service with the person card
        String linkName = WebMessages.getString("section_my_assets");
        String contextPath = context.getExternalContext().getRequestContextPath();
		scriptCollector.addScriptOnce("if(typeof SemTagPerson != 'undefined' && SemTagPerson != null) { " +
				"SemTagPerson.services.push({" +
                "name: 'ramAssetsService'," +
                "url_pattern: '/search/index.faces?owner={email}'," +
                "label: '" + linkName + "'," +
                "location: '" + contextPath + "'" +
                "}); }");

		// Only "true", in any case, enables parsing; a missing value is false.
		if(Boolean.parseBoolean(dynamic)) {
			scriptCollector.addScriptOnce(  "if(typeof SemTagSvc != 'undefined' && SemTagSvc != null) { SemTagSvc.parseDom(null, '" + id + "_userDetailCard" + "'); }");
		}
		writer.flush();
	}
	
	private static String getImage(FacesContext context) {
		String image = ExternalProfilesManager.getInstance().getImage();
		
		// A root-relative image gets the context path unless it already has it. With context
		// "/ram", "/img/p.gif" becomes "/ram/img/p.gif" and "/ram/img/p.gif" stays as is. A null
		// image is passed on as null.
		if(image != null){
			if(image.startsWith("/")) { //$NON-NLS-1$
				String contextPath = context.getExternalContext().getRequestContextPath();
				if (!image.startsWith(contextPath)) {
					image = contextPath + image;
				}
			}
			
			image = context.getExternalContext().encodeResourceURL(image);
		}
		return image;
	}
	
	@Override
	public void encodeBegin(FacesContext context) throws IOException {
		// The script collector is only required when profiles are available.
		if(ExternalProfilesManager.getInstance().isExternalProfileAvailable()) {
			 Map attributesMap = new HashMap();

             attributesMap.put("id", getClientId(context));
             attributesMap.put("value", getValue());
             attributesMap.put("type", getAttributes().get("type"));
             attributesMap.put("dynamic", getAttributes().get("dynamic"));
             attributesMap.put("style", getAttributes().get("style"));
             
			encodeInlineImage(context, getScriptCollector(),attributesMap);
		}
	}
	
	/**
	 * Retrieves the value either directly or as a value binding to a variable.
	 * @return the value, or <code>null</code> if it is not set
	 * @throws IllegalArgumentException if the attribute <code>value</code> is used as a variable it must be a string type.
	 */
	private String getValue() {
		String value = null;
        ValueBinding vb = getValueBinding("value");
        // A binding takes precedence over the literal value attribute. A binding that yields null
        // is logged and returns null, which makes encodeInlineImage write nothing.
        if(vb != null) {
            Object v = vb.getValue(getFacesContext());
            if(v == null){
            	logger.fatal("value must be a String, its null"); //$NON-NLS-1$
            }else{
            	if(!(v instanceof String)) {
            		logger.fatal("value must be a String"); //$NON-NLS-1$
    				throw new IllegalArgumentException("value must be a String"); //$NON-NLS-1$
    			}
            }
            value = (String) v;
            
        } else {
        	value = (String) getAttributes().get("value");
        }
        return value;
	}
    
	@Override
	public void encodeEnd(FacesContext context) throws IOException {
	// no children or external css to render
	}
	
	@Override
	public void decode(FacesContext context) {
		// does nothing
	}
	
	private UIScriptCollector getScriptCollector() {
		// Cached after the first lookup; throws when no enclosing script collector exists.
		if (scriptCollector != null)
			return scriptCollector;
		scriptCollector = UIScriptCollector.find(this);
		if (scriptCollector == null)
			throw new FacesException("<ram:externalProfile> must be contained in a <hx:scriptCollector> tag."); //$NON-NLS-1$
		return scriptCollector;
	}
	
	@Override
	public boolean getRendersChildren() {
		return false;
	}
	
	@Override
	public String getFamily()
    {
        return "com.ibm.ram.ExternalProfile"; //$NON-NLS-1$
    }
}
