/*
 * Renders one attribute value of a JSF view as HTML, choosing the markup by the attribute's type.
 * encodeBegin resolves the type with getType, which falls back to text. It turns the bound value
 * into a list of strings with getAttributeValues, then hands that list to one per-type encoder.
 * Boolean, date and number show only the first value in a span. Link, text, XML and user build a
 * borderless table with one row per non-empty value. For user values taken from a CustomAttribute,
 * the values are already turned into anchor markup by getUserProfileLink before encoding.
 * encodeUser can add an external profile image through a script collector that is looked up once
 * and cached in a field.
 */
package com.ibm.ram.repository.web.jsf.components;

import com.ibm.faces.component.UIScriptCollector;
import com.ibm.ram.common.util.AttributeConstants;
import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.defaultprofile.NodeDescriptor;
import com.ibm.ram.repository.internal.preview.user.ExternalProfilesManager;
import com.ibm.ram.repository.security.IUserInformation;
import com.ibm.ram.repository.web.bundles.WebMessages;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.FacesException;
import javax.faces.component.UIOutput;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.el.ValueBinding;

import org.apache.log4j.Logger;

import pagecode.assetDetail.CustomAttributeEntry;

/**
 * Renders an attribute to the view.  The following types are supported:
 * 
 * Boolean
 * Date
 * Link
 * Number
 * Text
 * User
 * XML
 */
public class UIAttributeOutput extends UIOutput {
	/**
	 * Used only to log a fatal message just before an IllegalArgumentException is thrown for a
	 * badly typed binding.
	 */
	private static Logger logger = Logger.getLogger(UIAttributeOutput.class);	
    /**
     * The request context path goes before this and the user's uid after it, both for the
     * presentationUri attribute in encodeUser and for the anchors built by getUserProfileLink.
     */
    private static final String USER_DETAIL_LINK = "/secure/userDetail.faces?uid=";
    /**
     * encodeUser builds the href as context path + this + uid + ".jcr", for example
     * "/ram/oslc/users/u1.jcr" for context "/ram" and uid "u1".
     */
    private static final String OSLC_USER_DETAIL_LINK = "/oslc/users/";
	private static final String A = "a";
	private static final String BORDER = "border";
	private static final String CLASS = "class";
	private static final String CELLSPACING = "cellspacing";
	private static final String CELLPADDING = "cellpadding";
	private static final String HREF = "href";
	private static final String ID = "id";
	private static final String SPAN = "span";
	private static final String TABLE = "table";
    private static final String TBODY = "tbody";
	private static final String TD = "td";
	private static final String TR = "tr";
    private static final String TYPE = "type";
    private static final String VALUE = "value";
    
    /**
     * Filled lazily by getScriptCollector on first need and reused for later user rows of the same
     * component.
     */
    private UIScriptCollector scriptCollector;
    
	@Override
	public void encodeBegin(FacesContext context) throws IOException {
		// Never null here, because getType substitutes TEXT when neither a binding nor a literal
		// type is set.
		String type = getType();
		
		List<String> values = getAttributeValues();
		
		// A null or empty list renders nothing. A type matching no branch also renders nothing,
		// and since encodeEnd writes nothing, this method produces the component's entire output.
		if(values != null && !values.isEmpty()) {
			if (AttributeConstants.BOOLEAN.equals(type)) {
				encodeBoolean(context, values);
				
			} else if (AttributeConstants.DATE.equals(type)) {
				encodeDate(context, values);
					
			} else if (AttributeConstants.LINK.equals(type)) {
				encodeLink(context, values);
				
			} else if (AttributeConstants.NUMBER.equals(type)) {
				encodeNumber(context, values);
				
			} else if (AttributeConstants.TEXT.equals(type)) {
				encodeText(context, values);
				
			} else if (AttributeConstants.USER.equals(type)) {
				encodeUser(context, values);
					
			} else if (AttributeConstants.XML.equals(type)) {
				encodeXML(context, values);
			}
		}
	}

	private void encodeBoolean(FacesContext context, List<String> values) throws IOException {	
		// Only the first value is shown and any further values are ignored. A null or empty first
		// value writes no span at all.
		String value = values.get(0);
		if(value != null && value.length() > 0) {
			ResponseWriter writer = context.getResponseWriter();
			
			String id = getClientId(context);
			
			writer.startElement(SPAN, this);
			writer.writeAttribute(ID, id, null);
			
			String styleClass = (String) getAttributes().get("styleClass");
			if(styleClass != null) {
				writer.writeAttribute(CLASS, styleClass, null);
			}
			
			// parseBoolean accepts "true" in any letter case. Every other string, such as "yes" or
			// "1", shows the localized false message.
			if (Boolean.parseBoolean(value)) {
				writer.write(WebMessages.getString("common_true"));
			} else {
				writer.write(WebMessages.getString("common_false"));
			}
			writer.endElement(SPAN);
		}
	}
	
	private void encodeDate(FacesContext context, List<String> values) throws IOException {
		String value = values.get(0);
		if(value != null && value.length() > 0) {
			ResponseWriter writer = context.getResponseWriter();
			
			String id = getClientId(context);
			
			writer.startElement(SPAN, this);
			writer.writeAttribute(ID, id, null);
			
			String styleClass = (String) getAttributes().get("styleClass");
			if(styleClass != null) {
				writer.writeAttribute(CLASS, styleClass, null);
			}
			
			Date date = null;
			try {
				// The value is read as milliseconds since the epoch, so "0" renders the epoch
				// date. A non-numeric value leaves date null, and the span is then closed with no
				// text inside.
				date = new Date(Long.parseLong(value));
			} catch (NumberFormatException e) {
			}
			if(date != null) {
				// getDateInstance uses the default style and the JVM's default locale, not the
				// request's locale.
				writer.write(DateFormat.getDateInstance().format(date));
			}
			writer.endElement(SPAN);
		}
	}
	
	/**
	 * Left empty because encodeBegin already writes complete, closed markup for every type.
	 */
	@Override
	public void encodeEnd(FacesContext context) throws IOException {
	// no children or external css to render
	}
	
	private void encodeLink(FacesContext context, List<String> values) throws IOException {
		ResponseWriter writer = context.getResponseWriter();
		
		String id = getClientId(context);
		
		writer.startElement(TABLE, this);
		writer.writeAttribute(ID, id, null);
		writer.writeAttribute(CLASS, "attributesTable", null); //$NON-NLS-1$
		writer.writeAttribute(CELLPADDING, "0", null); //$NON-NLS-1$
		writer.writeAttribute(CELLSPACING, "0", null); //$NON-NLS-1$
		writer.writeAttribute(BORDER, "0", null); //$NON-NLS-1$
                       
		writer.startElement(TBODY, this);

		// Null and empty entries are skipped, but the table and tbody are still written even when
		// every entry is skipped.
		for (int i = 0; i < values.size(); i++) {
			String child = values.get(i);
			if (child != null && child.length() > 0) {
				writer.startElement(TR, this);
				writer.startElement(TD, this);
				// write, not writeText, is used so the anchor that safeLink rebuilds stays markup.
				// safeLink itself escapes the href and the label.
				writer.write(safeLink(child));
				writer.endElement(TD);
				writer.endElement(TR);
			}
			
		}			
		writer.endElement(TBODY);
		writer.endElement(TABLE);
	}
	
	private void encodeNumber(FacesContext context, List<String> values) throws IOException {
		String value = values.get(0);
		if(value != null && value.length() > 0) {
			ResponseWriter writer = context.getResponseWriter();
			
			String id = getClientId(context);
			
			writer.startElement(SPAN, this);
			writer.writeAttribute(ID, id, null);
			
			String styleClass = (String) getAttributes().get("styleClass");
			if(styleClass != null) {
				writer.writeAttribute(CLASS, styleClass, null);
			}
			// writeText escapes the value, and the number is shown as given, with no parsing or
			// formatting.
			writer.writeText(value, null);
			writer.endElement(SPAN);
		}
	}
	
	private void encodeText(FacesContext context, List<String> values) throws IOException {
		ResponseWriter writer = context.getResponseWriter();
		
		String id = getClientId(context);

		writer.startElement(TABLE, this);
		writer.writeAttribute(ID, id, null);
		writer.writeAttribute(CLASS, "attributesTable", null); //$NON-NLS-1$
		writer.writeAttribute(CELLPADDING, "0", null); //$NON-NLS-1$
		writer.writeAttribute(CELLSPACING, "0", null); //$NON-NLS-1$
		writer.writeAttribute(BORDER, "0", null); //$NON-NLS-1$
                       
		writer.startElement(TBODY, this);
		for (int i = 0; i < values.size(); i++) {
			String child = values.get(i);
			if (child != null && child.length() > 0) {
				writer.startElement(TR, this);
				writer.startElement(TD, this);
				writer.startElement(SPAN, this);
				// Each span's id is the client id plus the list index, for example "f:attr" with i
				// = 2 gives "f:attr:2". Skipped empty entries still use up an index, so ids can
				// have gaps.
				writer.writeAttribute(ID, id + ':' + i, null);
                				
				String styleClass = (String) getAttributes().get("styleClass");
				if(styleClass != null) {
					writer.writeAttribute(CLASS, styleClass, null);
				}
				
				writer.writeText(child, null);
				writer.endElement(SPAN);
				writer.endElement(TD);
				writer.endElement(TR);
			}
		}			
		writer.endElement(TBODY);
		writer.endElement(TABLE);
		
	}
	
	private void encodeUser(FacesContext context, List<String> values) throws IOException {
		ResponseWriter writer = context.getResponseWriter();
		
		String id = getClientId(context);

		writer.startElement(TABLE, this);
		writer.writeAttribute(ID, id, null);
		writer.writeAttribute(CLASS, "attributesTable", null); //$NON-NLS-1$
		writer.writeAttribute(CELLPADDING, "0", null); //$NON-NLS-1$
		writer.writeAttribute(CELLSPACING, "0", null); //$NON-NLS-1$
		writer.writeAttribute(BORDER, "0", null); //$NON-NLS-1$
                       
		writer.startElement(TBODY, this);
				
		for (int i = 0; i < values.size(); i++) {
			String uid = values.get(i);
			if (uid != null && uid.length() > 0) {
				writer.startElement(TR, this);
				writer.startElement(TD, this);
				// Each non-empty value is looked up as a uid. When no user is found, the else
				// branch writes the value as it stands instead of a link.
				IUserInformation user = com.ibm.ram.repository.security.SecurityManager.getManager().getUserInfo(uid);
				if (user != null) {
					String contextPath = getFacesContext().getExternalContext().getRequestContextPath();
					writer.startElement(A, this);
					writer.writeAttribute(ID, id + ':' + i, null);
					
					String styleClass = (String) getAttributes().get("styleClass");
					// When no styleClass is set, "outputLink" is applied so the anchor always
					// carries a class.
					if(styleClass == null) {
						styleClass = "outputLink";
					}
					
					writer.writeAttribute(CLASS, styleClass, null);
					
					// These attributes configure a jazz.ui.ResourceLink widget. presentationUri
					// points at the user detail page, while href points at the OSLC user resource.
					writer.writeAttribute("lazyfetch", "", null);		
					writer.writeAttribute("dojotype", "jazz.ui.ResourceLink", null);
					writer.writeAttribute("presentationUri", contextPath + USER_DETAIL_LINK + user.getUid(), null);
					writer.writeAttribute(HREF, contextPath + OSLC_USER_DETAIL_LINK + user.getUid() + ".jcr", null);                    
					writer.write(user.getName());
					writer.endElement(A);
					
					// The script collector is only looked up when an external profile is
					// available, so only in that case must the component sit inside a script
					// collector tag.
					if (ExternalProfilesManager.getInstance()
							.isExternalProfileAvailable()) {
						Map attributesMap = new HashMap();
					
						// An id such as "f:attr:vcard:0" keeps each row's card unique. The type
						// "email" makes encodeInlineImage use the value directly instead of
						// looking up a uid.
						attributesMap.put(ID, id + ":vcard:" + i);
			            attributesMap.put(TYPE, "email");
			            attributesMap.put(VALUE, user.getEmail());
			                
						UIExternalProfile.encodeInlineImage(context, getScriptCollector(), attributesMap);
					}
				}else{
					writer.write(uid);
				}
				writer.endElement(TD);
				writer.endElement(TR);
			}
		}
		writer.endElement(TBODY);
		writer.endElement(TABLE);
	}
	
	private void encodeXML(FacesContext context, List<String> values) throws IOException {
		// XML is shown as escaped text in the same table layout as plain text.
		encodeText(context, values);
	}
		

	/**
	 * Retrieves the value(s) for the attribute.
	 * 
	 * If the value is a <code>ManifestAccessor.CustomAttribute</code> then
	 * the value(s) are fetched from the attribute itself.
	 *
	 * If the value is a <code>String []</code> then the value is fetched from
	 * directly from the array.
	 * 
	 * If the value is a <code>List</code> of node descriptor entries then their
	 * names are used; a single <code>String</code> becomes a one-element list.
	 * 
	 * All other value types are not supported, and will cause the process to
	 * stop with logging about how to correct it.
	 * 
	 * @return the values, or <code>null</code> if there is no value binding or it evaluates to <code>null</code>
	 * @throws IllegalArgumentException if the value is of an unsupported type.
	 */
	 private List<String> getAttributeValues() {
        // Only a value binding is read here, so a literal value attribute yields null and nothing
        // is rendered.
        ValueBinding vb = getValueBinding(VALUE);
        if(vb != null) {
            Object v = vb.getValue(getFacesContext());
            if(v != null) {
				if(v instanceof ManifestAccessor.CustomAttribute) {
			    	ManifestAccessor.CustomAttribute attr = (ManifestAccessor.CustomAttribute) v;
			    	return getAttributeValues(attr);
				}  else if(v instanceof String[]) {
					return Arrays.asList((String[]) v);
				} else if(v instanceof List) {
					// Any List is taken to hold NodeDescriptorEntry objects; elements of another
					// type fail when cast during iteration. Only each entry's name is kept.
					List<CustomAttributeEntry.NodeDescriptorEntry> entries = (List<CustomAttributeEntry.NodeDescriptorEntry>) v;

					List<String> list = new ArrayList<String>();
					Iterator<CustomAttributeEntry.NodeDescriptorEntry> iter = entries.iterator();
					while (iter.hasNext()) {
						list.add(iter.next().getName());
					}
					return list;
				} else if(v instanceof String) {
					// a single value is shown as a one-element list
					List<String> list = new ArrayList<String>();
					list.add((String)v);
					return list;
				} else {
					// For example, a binding that evaluates to an Integer stops rendering with
					// this exception after the fatal log.
					logger.fatal("value must be a value binding of type com.ibm.ram.common.util.ManifestAccessor.CustomAttribute, String[], or String"); //$NON-NLS-1$
					throw new IllegalArgumentException("attribute must be a value binding of type com.ibm.ram.common.util.ManifestAccessor.CustomAttribute"); //$NON-NLS-1$
				}
            }
        }
        return null;
    } 	
	 
	 /**
	  * Builds the anchor as a raw string that opens in a new window, escaping both the uid in the
	  * URL and the user's display name. An unknown uid comes back as escaped plain text.
	  */
	 private String getUserProfileLink(String uid){
			StringBuffer buffer = new StringBuffer();
			IUserInformation user = com.ibm.ram.repository.security.SecurityManager.getManager().getUserInfo(uid);
			if (user != null) {
				// user href
				buffer.append("<a href=\""); //$NON-NLS-1$
				buffer.append(getFacesContext().getExternalContext().getRequestContextPath());
				buffer.append(USER_DETAIL_LINK);
				buffer.append(UIAttributeInput.escapeHtml(uid)); 
				buffer.append("\" target=\"_blank\">"); //$NON-NLS-1$
				buffer.append(UIAttributeInput.escapeHtml(user.getName()));
				buffer.append("</a>"); //$NON-NLS-1$
			}else{
				buffer.append(UIAttributeInput.escapeHtml(uid));
			}
			return buffer.toString();
		}

	/**
	 * @return the link value, kept as &lt;a href="url" target="_blank"&gt;label&lt;/a&gt;, made anew
	 *         from its target and its text, both escaped; the value escaped if it is no such link
	 */
	static String safeLink(String value) {
		// The search for the closing quote starts 6 characters after href, just past the text
		// href=" itself.
		int href = value.indexOf("href=\""); //$NON-NLS-1$
		int hrefEnd = href < 0 ? -1 : value.indexOf('"', href + 6);
		// The label starts after the first '>' that follows the href's closing quote.
		int text = hrefEnd < 0 ? -1 : value.indexOf('>', hrefEnd);
		int textEnd = value.lastIndexOf("</a>"); //$NON-NLS-1$
		// For example, "plain text" has no href=" and is returned escaped as a whole. With <a
		// href="x">y</a>, href is 3, hrefEnd 10, text 11 and textEnd 13, so "x" and "y" are cut
		// out and reassembled. Anything before the href, after the last </a>, or any other
		// attribute is dropped.
		if (text < 0 || textEnd <= text) {
			return UIAttributeInput.escapeHtml(value);
		}
		return "<a href=\"" + UIAttributeInput.escapeHtml(value.substring(href + 6, hrefEnd)) + "\" target=\"_blank\">" //$NON-NLS-1$ //$NON-NLS-2$
				+ UIAttributeInput.escapeHtml(value.substring(text + 1, textEnd)) + "</a>"; //$NON-NLS-1$
	}
	 
	 /**
	  * Covers four cases, many or single crossed with restricted or free text, and builds a list
	  * that is never null. For the user type, each value is turned into profile link markup here.
	  */
	 private List<String> getAttributeValues(ManifestAccessor.CustomAttribute attr) {
		 List<String> valueList = new ArrayList<String>();
		    if (attr.isManySelect()) {
		    	if (!attr.isRestrictedValues()) {
					// free text many attribute
					List<String> values = attr.getUnrestrictedAttributeValues();
					// Assumes getUnrestrictedAttributeValues returns a non-null list.
					for (int i = 0; i < values.size(); i++) {
						String value = values.get(i);
						if(AttributeConstants.USER.equals(getType())){
							value = getUserProfileLink(value);
						}
						valueList.add(value);
					}
		    		return valueList;
				} else {
					// fixed list many attribute
					NodeDescriptor[] values = attr.getRestrictedAttributeValues();
					// A null descriptor array skips the loop and falls through to the final return
					// with an empty list.
					if (values != null) {
						for (int i = 0; i < values.length; i++) {
							String value = values[i].getName();
							if(AttributeConstants.USER.equals(getType())){
								value = getUserProfileLink(value);
							}
							valueList.add(value);
						}
			    		return valueList;
					}
				}
			} else {
		    	if (attr.isRestrictedValues()) {
					// fixed list single attribute
					NodeDescriptor[] values = attr.getRestrictedAttributeValues();
					// Only the first selected descriptor counts for a single-select attribute. A
					// null name still returns the empty list.
					if (values != null && values.length > 0) {
						String value = values[0].getName();
						if (value != null) {
							if(AttributeConstants.USER.equals(getType())){
								value = getUserProfileLink(value);
							}
							valueList.add(value);
						}
			    		return valueList;
					}
				} else {
					// free text single attribute
					String value = attr.getUnrestrictedAttributeValue();
					if (value != null) {
						if(AttributeConstants.USER.equals(getType())){
							value = getUserProfileLink(value);
						}
						valueList.add(value);
					}
		    		return valueList;
				}
			}
		    // Reached only when a restricted attribute has no descriptors; the empty list then
		    // makes encodeBegin render nothing.
		    return valueList;
	 }
	 
	/**
	 * Retrieves the type of the attribute either from the type attribute
     * or as a value binding to a variable.
     * 
     * If for some reason the type attribute is not set then it is set to
     * text.
	 * 
	 * @return the attribute type
	 * @throws IllegalArgumentException if the attribute <code>type</code> is used as a variable it must be a string type.
	 */
	private String getType() {
		String type = null;
        // A type binding takes precedence over a literal type attribute. A binding that evaluates
        // to null leaves type null, so it becomes TEXT below.
        ValueBinding vb = getValueBinding(TYPE);
        if(vb != null) {
            Object v = vb.getValue(getFacesContext());
            if(v != null) {
		    	if(!(v instanceof String)) {
		    		logger.fatal("type must be a String"); //$NON-NLS-1$
					throw new IllegalArgumentException("type must be a String"); //$NON-NLS-1$
		    	}
		    	type = (String) v;
	    	}
        } else {
        	type = (String) getAttributes().get(TYPE);
        }
        if(type == null) {
        	type = AttributeConstants.TEXT;
        }
        return type;
	}
	
	private UIScriptCollector getScriptCollector() {
		if (scriptCollector != null)
			return scriptCollector;
		// The search runs at most once per component instance, because a found collector is kept
		// in the field. If none is found, the exception message names the external profile tag.
		scriptCollector = UIScriptCollector.find(this);
		if (scriptCollector == null)
			throw new FacesException("<ram:externalProfile> must be contained in a <hx:scriptCollector> tag."); //$NON-NLS-1$
		return scriptCollector;
	}

}
