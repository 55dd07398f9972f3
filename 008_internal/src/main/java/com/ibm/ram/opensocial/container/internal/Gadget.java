/*
 * Loads a gadget spec XML over HTTP and answers questions about it: ModulePrefs attributes,
 * localized strings, views, user preferences and the features implied by Require elements.
 * Gadget.at fetches and parses the document through FetchXMLDocument and Cache. The constructor
 * then records the required features and runs check, which gathers problems into a MultiStatus.
 * Views, messages and user prefs are built on first use and cached in fields. Text of the form
 * __MSG_key__ is replaced from message bundles chosen by the gadget's locale.
 */
package com.ibm.ram.opensocial.container.internal;

import com.ibm.ram.opensocial.internal.Cache;
import com.ibm.ram.opensocial.internal.OpenSocial;
import com.ibm.ram.opensocial.internal.ServletUtil;
import com.ibm.ram.opensocial.internal.XmlExtractor;
import com.ibm.ram.opensocial.internal.XmlSupport;
import com.ibm.ram.opensocial.stubs.IStatus;
import com.ibm.ram.opensocial.stubs.MultiStatus;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.xpath.XPathConstants;

import org.apache.http.HttpResponse;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class Gadget { 

	// Parses the response body as XML; processDocument is the hook for turning the Document into
	// another result type, and by default it casts the Document unchanged.
	static class FetchXMLDocument<TResult> extends HttpGetOperation<TResult> {

		public FetchXMLDocument(URI url) {
			super(url, "text/xml");
		}

		TResult processDocument(Document document) {
			return (TResult) document;
		}

		@Override
		protected TResult processResponse(HttpResponse response) {
			try {
				// The charset from the response, when present, tells the parser how to decode the
				// bytes. The system id gives the document the request URL as its base, which
				// LocalizedURIExtractor later reads through getBaseURI.
				InputSource source = new InputSource(ServletUtil.negotiateInputStream(response));
				String charset = ServletUtil.responseCharset(response);
				if ( charset != null ) {
					source.setEncoding(charset);
				}
				source.setSystemId(getUrl().toString());
				return processDocument(XmlSupport.parse(source));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	// Paths start at the document root, Module/ModulePrefs.
	static XmlExtractor<String> AUTHOR = XmlExtractor.stringExtractor("Module/ModulePrefs/@author");
	static XmlExtractor<String> AUTHOR_EMAIL = XmlExtractor.stringExtractor("Module/ModulePrefs/@author_email");
	static XmlExtractor<String> DESCRIPTION = XmlExtractor.stringExtractor("Module/ModulePrefs/@description");
	static XmlExtractor<List<String>> OPTIONAL = XmlExtractor.multiStringExtractor("Module/ModulePrefs/Optional/@feature");
	static XmlExtractor<List<String>> REQUIRED = XmlExtractor.multiStringExtractor("Module/ModulePrefs/Require/@feature");
	static XmlExtractor<Boolean> SCROLLING = XmlExtractor.booleanExtractor("Module/ModulePrefs/@scrolling");
	static XmlExtractor<String> TITLE = XmlExtractor.stringExtractor("Module/ModulePrefs/@title");
	static XmlExtractor<String> TITLE_URL = XmlExtractor.stringExtractor("Module/ModulePrefs/@title_url");
	static XmlExtractor<String> DIRECTORY_TITLE = XmlExtractor.stringExtractor("Module/ModulePrefs/@directory_title");
	static XmlExtractor<Integer> HEIGHT = XmlExtractor.integerExtractor("Module/ModulePrefs/@height");
	static XmlExtractor<Integer> WIDTH = XmlExtractor.integerExtractor("Module/ModulePrefs/@width");	
	
	// A malformed url string is rethrown unchecked rather than as IOException.
	public static Gadget at(String url, Locale locale) throws IOException {
		try {
			FetchXMLDocument<Document> fetcher = new FetchXMLDocument<Document>(new URI(url));
			Document document = Cache.execute(fetcher, null).getResult();
			return new Gadget(url, document, locale);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}


	final Document document;

	Locale locale;
	
	// Merged message map for the locale, built once by getMessages.
	Map<String, String> messages;
	
	List<UserPref> prefs;
	
	final List<String> requiredFeatures;

	final IStatus status;

	// Keyed by view id and filled once by checkViews.
	Map<String, View> views;
	URI url; 

	// check runs last because it reads requiredFeatures and status and, through getViews, builds
	// the views from this object; if it ran earlier, requiredFeatures would still be null.
	Gadget(final String url, Document document, Locale locale) throws URISyntaxException {

		this.url = new URI(url);

		this.document = document;

		this.locale = locale;

		this.requiredFeatures = REQUIRED.extract(document, (List<String>)Collections.EMPTY_LIST);	

		this.status = new MultiStatus("", "", "");

		check();
	}

	// Adds one error to status per problem: a missing document, each required feature that
	// Feature.named does not know, and each view with url-type content. Calling it again adds the
	// same errors a second time.
	void check() {
		if (document == null) {
			status.add(OpenSocial.error("Could not retrieve gadget"));
		}
		for (String f : requiredFeatures) {
			if (Feature.named(f) == null) {
				status.add(OpenSocial.error("Unsupported/Unknown required feature: " + f));
			}
		}

		// We don't support url content sections yet so lets show an error.
		for (Map.Entry<String, View> vp : getViews().entrySet()) {
			View v = vp.getValue(); 
			if (v.containsType(Content.TYPE_URL)) {
				status.add(OpenSocial.error("Content sections with type='url' are not supported"));
			}
		}


	}
	
	// getView and getViews call this first, so the map is built once.
	void checkViews() {
		if (views == null) {
			views = View.getViews(this);
		}
	}

	public String getAuthor() {
		return AUTHOR.extract(document, null);
	}

	public String getAuthorEmail() {
		return AUTHOR_EMAIL.extract(document, null);
	}
	
	public int getHeight() {
		return HEIGHT.extract(document, 0);
	}
	
	public int getWidth() {
		return WIDTH.extract(document, 0);
	}

	public String getDescription() {
		return localizeString(DESCRIPTION.extract(document, null));
	}
	
	// Walks depth-first from core plus the required features. Each time a feature is met it is
	// removed and re-inserted, which moves it to the end of the LinkedHashMap, so a dependency
	// ends up after the features that pulled it in, and the reversal then puts dependencies first.
	// Example: with required [a] and a depending on core, the map order is a, core, and the result
	// is core, a. Names unknown to Feature.named are dropped.
	public Collection<Feature> getFeaturesExtended() {
		Map<String, Feature> result = new LinkedHashMap<String, Feature>();
		Stack<String> stack = new Stack<String>();
		stack.push("core");
		stack.addAll(requiredFeatures);
		while (!stack.isEmpty()) {
			String key = stack.pop();
			Feature f = result.remove(key);
			if (f == null) {
				f = Feature.named(key);
			}
			if (f != null) {
				result.put(key, f);
				stack.addAll(f.getDependencies());
			}
		}
		List<Feature> list = new ArrayList<Feature>(result.values());
		Collections.reverse(list);
		return list;
	}

	// Layers bundles from least to most specific, with later ones overriding: the bundle under the
	// null key, then the language-only bundle when the locale has a country, then the exact
	// locale. For fr_CA that order is base, fr, fr_CA. The result is cached, so a later change of
	// locale does not affect it.
	Map<String, String> getMessages() {
		if (messages == null) {
			Map<Locale, Messages> allMsgs = Messages.getMessages(document);
			messages = new HashMap<String, String>();
			Messages msg = allMsgs.get(null);
			if (msg != null) {
				messages.putAll(msg.getMap());
			}
			if (locale.getCountry().length() > 0) {
				msg = allMsgs.get(new Locale(locale.getLanguage()));
				if (msg != null) {
					messages.putAll(msg.getMap());
				}
			}
			msg = allMsgs.get(locale);
			if (msg != null) {
				messages.putAll(msg.getMap());
			}
		}
		return messages;
	}
	
	public List<String> getOptionalFeatures() {
		return OPTIONAL.extract(document, Collections.<String> emptyList());
	}
	
	// Returns each feature reached from core and the required list that no reached feature depends
	// on. Example: core plus required a, where a depends on core, gives all {core, a} and todrop
	// {core}, leaving {a}. A required name unknown to Feature.named stays in the result unless a
	// known feature lists it as a dependency.
	Collection<String> getRequiredFeatureLeaves() {
		Stack<String> stack = new Stack<String>();
		stack.add("core");
		stack.addAll(requiredFeatures);
		// all also serves as the visited set, so each name is expanded only once.
		Set<String> all = new HashSet<String>(stack);
		Set<String> todrop = new HashSet<String>();
		while (!stack.isEmpty()) {
			String key = stack.pop();
			Feature f = Feature.named(key);
			if (f != null) {
				for (String dep : f.getDependencies()) {
					todrop.add(dep);
					if ( ! all.contains(dep)) {
						all.add(dep);
						stack.add(dep);
					}
				}
			}
		}
		all.removeAll(todrop);
		return all;
	}
	
	// The attribute is localized and then resolved against the document base; returns null when
	// there is no value.
	public String getScreenshot() {
		URI uri = new LocalizedURIExtractor("Module/ModulePrefs/@screenshot").extract(document, null);
		if (uri == null) {
			return null;
		}
		return uri.toString();
	}
	
	public IStatus getStatus() {
		return status;
	}
	
	public String getThumbnail() {
		URI uri = new LocalizedURIExtractor("Module/ModulePrefs/@thumbnail").extract(document, null);
		if (uri == null) {
			return null;
		}
		return uri.toString();
	}
	
	public String getTitle() {
		String result = TITLE.extract(document);
		return localizeString(result);
	}
	
	public String getDirectoryTitle() {
		String result = DIRECTORY_TITLE.extract(document);
		return localizeString(result);
	}
	
	public String getTitleUrl() {
		return TITLE_URL.extract(document, null);
	}
	
	URI getURL() {
		return url;
	}

	// Built once from this gadget by UserPref.getPrefs.
	public List<UserPref> getUserPrefs() {
		if (prefs == null) {
			prefs = UserPref.getPrefs(this);
		}
		return prefs;
	}

	// Unknown ids fall back to the default view; returns null when that is absent too.
	public View getView(String id) {
		checkViews();		
		View result = views.get(id);
		if (result == null) {
			result = views.get("default");
		}
		return result;
	}
	
	public Map<String, View> getViews() {
		checkViews();
		return views;
	}
	
	public boolean isScrolling() {
		return SCROLLING.extract(document, Boolean.FALSE);
	}

	// Replaces each __MSG_key__ with the merged message for key, with newlines removed; an unknown
	// key becomes an empty string. Example: "__MSG_title__ v2" with title=Hello gives "Hello v2".
	// The search restarts from the beginning after each substitution, so markers inside a
	// substituted message are expanded as well.
	String localizeString(String rawValue) {
		if (rawValue == null) {
			return null;
		}
		int start;
		int end;
		do {
			final String prefix = "__MSG_";
			start = rawValue.indexOf(prefix);
			if (start == -1) {
				break;
			}
			end = rawValue.indexOf("__", start + prefix.length());
			// a __MSG_ without its closing __ is no message: the text is left as it is
			if (end == -1) {
				break;
			}
			String key = rawValue.substring(start + prefix.length(), end);
			String message = getMessages().get(key);
			message = message == null ? "" : message.replaceAll("\\n", "");
			// end + 2 skips the closing __.
			rawValue = rawValue.substring(0, start) + message + rawValue.substring(end + 2); 
		} while (start >= 0 && end > 0);
		return rawValue;
	}

	
	// An inner class, so that convertNode can call the enclosing gadget's localizeString.
	class LocalizedURIExtractor extends XmlExtractor<URI> {

		protected LocalizedURIExtractor(String expression) {
			super(expression, XPathConstants.NODE);
		}

		@Override
		protected Object convertNode(Node node) {
			String value = node.getTextContent();
			if (value == null) {
				return value;
			}
			value = localizeString(value);
			// The base URI is read from the owning element rather than from the attribute node.
			if (node instanceof Attr) {
				node = ((Attr)node).getOwnerElement();
			}
			String base = node.getBaseURI();
			try {
				// A relative value resolves against the base: base .../g/spec.xml with "shot.png"
				// gives .../g/shot.png. Without a base, the value is used as it is, and a
				// malformed value becomes an IllegalArgumentException.
				if (base != null) {
					return new URI(base).resolve(value);
				}				
				return new URI(value);
			} catch (URISyntaxException exc) {
				throw new IllegalArgumentException(exc);
			}
		} 

	}

	/**
	 * Does this gadget at least require the given features (and possibly more).
	 */

	public boolean requires(String... features) {
		// Collects the f.id of each known feature reachable from core and the required list, then
		// checks every argument against that set; with no arguments, the result is true.
		Collection<String> allFeatures = new HashSet<String>();
		Stack<String> stack = new Stack<String>();
		stack.push("core");
		stack.addAll(requiredFeatures);
		while (!stack.isEmpty()) {
			String key = stack.pop();
			Feature f = Feature.named(key);
			if (f != null) {
				allFeatures.add(f.id);
				stack.addAll(f.getDependencies());
			}
		}
		for (String f : features) {
			if (!allFeatures.contains(f)) {
				return false;
			}
		}
		return true;
	}

}
