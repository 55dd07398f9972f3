package com.ibm.ram.repository.wsrr;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads and writes the objects of a service registry (WSRR) over HTTP, as a user of the registry
 * (basic authentication), in XML:
 * <ul>
 * <li><code>GET &lt;URL&gt;/objects[?type=...]</code> answers
 * <code>&lt;objects&gt;&lt;object .../&gt;...&lt;/objects&gt;</code>, the objects without their
 * content;</li>
 * <li><code>POST &lt;URL&gt;/objects</code> with an <code>&lt;object&gt;</code> stores a new object
 * and answers <code>&lt;object bsrUri="..."/&gt;</code>;</li>
 * <li><code>PUT &lt;URL&gt;/objects/&lt;bsrUri&gt;</code> with an <code>&lt;object&gt;</code>
 * replaces the object.</li>
 * </ul>
 * An object: <code>&lt;object bsrUri="..." type="document|asset" name="..." version="..."
 * description="..."&gt;</code> with <code>&lt;property name="..." value="..."/&gt;</code>,
 * <code>&lt;classification uri="..."/&gt;</code>,
 * <code>&lt;relationship name="..." target="bsrUri"/&gt;</code> and, for a document,
 * <code>&lt;content&gt;</code> (Base64).
 */
public class WSRRClient {

	private static final Charset UTF8 = Charset.forName("UTF-8"); //$NON-NLS-1$

	/**
	 * Thrown when the registry refuses a request; the message is the registry's answer.
	 */
	public static class RegistryException extends Exception {
		private static final long serialVersionUID = 1L;

		public RegistryException(String message) {
			super(message);
		}
	}

	/**
	 * An object of the registry: a document (the content of an artifact) or a published asset.
	 */
	public static class RegistryObject {
		private String bsrUri;
		private final String type;
		private final String name;
		private final String version;
		private final String description;
		private final Map<String, String> properties = new LinkedHashMap<String, String>();
		private final List<String> classifications = new ArrayList<String>();
		private final List<String[]> relationships = new ArrayList<String[]>();
		private byte[] content;

		public RegistryObject(String type, String name, String version, String description) {
			this.type = type;
			this.name = name;
			this.version = version;
			this.description = description;
		}

		/**
		 * @return the address the registry keeps the object under, or null for an object not stored
		 */
		public String getBsrUri() {
			return bsrUri;
		}

		public String getType() {
			return type;
		}

		public String getName() {
			return name;
		}

		public String getVersion() {
			return version;
		}

		public String getDescription() {
			return description;
		}

		public Map<String, String> getProperties() {
			return properties;
		}

		/**
		 * @return the URIs of the classifications, a live list
		 */
		public List<String> getClassifications() {
			return classifications;
		}

		/**
		 * Relates the object to another one.
		 */
		public void addRelationship(String name, String targetBsrUri) {
			relationships.add(new String[] { name, targetBsrUri });
		}

		public void setContent(byte[] content) {
			this.content = content;
		}
	}

	private final String url;

	private final String userName;

	private final String password;

	/**
	 * @param userName the user to sign in as, or null or empty to sign in as nobody
	 */
	public WSRRClient(String url, String userName, String password) {
		String base = url.trim();
		this.url = base.endsWith("/") ? base.substring(0, base.length() - 1) : base; //$NON-NLS-1$
		this.userName = userName;
		this.password = password;
	}

	/**
	 * @param type the type of the objects, or null for all
	 * @return the objects, without their content
	 */
	public List<RegistryObject> getObjects(String type) throws IOException, RegistryException {
		// A null type sends no query, so objects of every type are listed. The type is URL-encoded
		// so that a space or '&' in it stays inside the parameter.
		String query = type == null ? "" : "?type=" + URLEncoder.encode(type, "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Document answer = send("GET", "/objects" + query, null); //$NON-NLS-1$ //$NON-NLS-2$
		List<RegistryObject> objects = new ArrayList<RegistryObject>();
		// This finds object elements at any depth below the root, in document order.
		NodeList list = answer.getDocumentElement().getElementsByTagName("object"); //$NON-NLS-1$
		for (int i = 0; i < list.getLength(); i++) {
			objects.add(read((Element) list.item(i)));
		}
		return objects;
	}

	/**
	 * Stores a new object.
	 * 
	 * @return the address the registry keeps it under
	 */
	public String create(RegistryObject object) throws IOException, RegistryException {
		// DOM getAttribute gives "" for a missing attribute, so an answer without bsrUri leaves
		// the object with an empty address rather than null.
		object.bsrUri = send("POST", "/objects", object).getDocumentElement().getAttribute("bsrUri"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return object.bsrUri;
	}

	/**
	 * Replaces the object stored under the address.
	 */
	public void update(String bsrUri, RegistryObject object) throws IOException, RegistryException {
		send("PUT", "/objects/" + URLEncoder.encode(bsrUri, "UTF-8"), object); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The address is set only after the PUT succeeded, so a refused update leaves the object's
		// address as it was.
		object.bsrUri = bsrUri;
	}

	/**
	 * Missing attributes come back as "", never null. Only direct child elements are read, and
	 * unknown ones are skipped. A property name seen twice keeps its last value.
	 */
	private static RegistryObject read(Element element) {
		RegistryObject object = new RegistryObject(element.getAttribute("type"), element.getAttribute("name"), //$NON-NLS-1$ //$NON-NLS-2$
				element.getAttribute("version"), element.getAttribute("description")); //$NON-NLS-1$ //$NON-NLS-2$
		object.bsrUri = element.getAttribute("bsrUri"); //$NON-NLS-1$
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				Element e = (Element) child;
				if ("property".equals(e.getTagName())) { //$NON-NLS-1$
					object.properties.put(e.getAttribute("name"), e.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
				} else if ("classification".equals(e.getTagName())) { //$NON-NLS-1$
					object.classifications.add(e.getAttribute("uri")); //$NON-NLS-1$
				} else if ("relationship".equals(e.getTagName())) { //$NON-NLS-1$
					object.addRelationship(e.getAttribute("name"), e.getAttribute("target")); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		return object;
	}

	private static Document write(RegistryObject object) throws ParserConfigurationException {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element element = document.createElement("object"); //$NON-NLS-1$
		document.appendChild(element);
		element.setAttribute("type", object.type); //$NON-NLS-1$
		element.setAttribute("name", object.name); //$NON-NLS-1$
		// Null version, description and property values go out as empty attributes.
		// Classifications and relationships keep their list order.
		element.setAttribute("version", object.version == null ? "" : object.version); //$NON-NLS-1$ //$NON-NLS-2$
		element.setAttribute("description", object.description == null ? "" : object.description); //$NON-NLS-1$ //$NON-NLS-2$
		for (Map.Entry<String, String> property : object.properties.entrySet()) {
			Element e = document.createElement("property"); //$NON-NLS-1$
			e.setAttribute("name", property.getKey()); //$NON-NLS-1$
			e.setAttribute("value", property.getValue() == null ? "" : property.getValue()); //$NON-NLS-1$ //$NON-NLS-2$
			element.appendChild(e);
		}
		for (String uri : object.classifications) {
			Element e = document.createElement("classification"); //$NON-NLS-1$
			e.setAttribute("uri", uri); //$NON-NLS-1$
			element.appendChild(e);
		}
		for (String[] relationship : object.relationships) {
			Element e = document.createElement("relationship"); //$NON-NLS-1$
			e.setAttribute("name", relationship[0]); //$NON-NLS-1$
			e.setAttribute("target", relationship[1]); //$NON-NLS-1$
			element.appendChild(e);
		}
		if (object.content != null) {
			Element e = document.createElement("content"); //$NON-NLS-1$
			// Base64 lets arbitrary bytes travel as XML text. There is no content element at all
			// when no content was set.
			e.setTextContent(Base64.getEncoder().encodeToString(object.content));
			element.appendChild(e);
		}
		return document;
	}

	/**
	 * @param object the object to send, or null
	 * @return the registry's answer
	 * @throws FileNotFoundException if the registry has nothing at the address
	 * @throws RegistryException if the registry refuses the request
	 */
	private Document send(String method, String path, RegistryObject object) throws IOException, RegistryException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
		try {
			connection.setRequestMethod(method);
			// The header is sent only for a non-empty user name, and a null password counts as
			// empty. User "ann" with password "pw" sends the UTF-8 bytes of "ann:pw" in Base64.
			if (userName != null && userName.length() > 0) {
				connection.setRequestProperty("Authorization", "Basic " //$NON-NLS-1$ //$NON-NLS-2$
						+ Base64.getEncoder().encodeToString((userName + ':' + (password == null ? "" : password)).getBytes(UTF8))); //$NON-NLS-1$
			}
			if (object != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
				// The body is written and closed before getResponseCode, which is what completes
				// the request and reads the status.
				OutputStream out = connection.getOutputStream();
				try {
					TransformerFactory.newInstance().newTransformer().transform(new DOMSource(write(object)), new StreamResult(out));
				} finally {
					out.close();
				}
			}
			int status = connection.getResponseCode();
			// 404 is checked before the general 400+ case, so callers can tell "nothing at this
			// address" from a refusal.
			if (status == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new FileNotFoundException(url + path);
			}
			if (status >= 400) {
				// The error stream is null when the registry sent no body. The message is then
				// only status and reason, for example "500 Internal Server Error"; otherwise ": "
				// and the body text follow.
				InputStream error = connection.getErrorStream();
				String text = error == null ? "" : new String(readAll(error), UTF8).trim(); //$NON-NLS-1$
				throw new RegistryException(status + " " + connection.getResponseMessage() + (text.length() > 0 ? ": " + text : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			InputStream in = connection.getInputStream();
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// A DOCTYPE in the answer makes parsing fail, so no external entity is ever
				// loaded. The failure surfaces as a SAXException, and so as a RegistryException.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
				return factory.newDocumentBuilder().parse(in);
			} finally {
				in.close();
			}
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		} catch (SAXException e) {
			throw new RegistryException("The registry's answer is not XML: " + e.getMessage()); //$NON-NLS-1$
		} finally {
			// Runs on every path, including the exceptions above.
			connection.disconnect();
		}
	}

	/**
	 * The stream is closed here even when reading fails; callers must not reuse it.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}
}
