/*
 * Keeps the featured content as one XML string in a configuration setting.
 * getFeaturedContentConfiguration parses that string into a FeaturedContentConfiguration, and save
 * builds the same root element and file children from one and writes the string back. The instance
 * has no fields of its own, so one shared object serves every caller.
 */
package com.ibm.ram.repository.export;

import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.configuration.RAMConfigurationException;
import com.ibm.ram.repository.security.IUser;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads and saves the featured content, which is kept as XML in the setting
 * <code>com.ibm.ram.featured.content</code>:
 * <code>&lt;featuredContent count="5"&gt;&lt;file&gt;name&lt;/file&gt;...&lt;/featuredContent&gt;</code>.
 */
public class FeaturedContentHelper {

	private static final Logger LOGGER = Logger.getLogger(FeaturedContentHelper.class);

	private static final String SETTING = "com.ibm.ram.featured.content"; //$NON-NLS-1$

	/**
	 * How many featured files are shown at most when nothing is saved.
	 */
	private static final int DEFAULT_COUNT = 5;

	private static final FeaturedContentHelper instance = new FeaturedContentHelper();

	public static FeaturedContentHelper getInstance() {
		return instance;
	}

	/**
	 * @return the featured content saved; none, showing at most 5, if none is saved or it cannot be
	 *         read
	 */
	public FeaturedContentConfiguration getFeaturedContentConfiguration() {
		FeaturedContentConfiguration configuration = new FeaturedContentConfiguration();
		// The default is set before anything is read, so it stays when the setting is absent or
		// cannot be parsed.
		configuration.setCount(DEFAULT_COUNT);
		String xml = ConfigurationManager.getInstance().getProperty(SETTING);
		if (xml != null) {
			try {
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
						new InputSource(new StringReader(xml))).getDocumentElement();
				// A count that is not a number, such as "five", throws here before any file is
				// added, so the result keeps 5 and an empty list.
				configuration.setCount(Integer.parseInt(root.getAttribute("count"))); //$NON-NLS-1$
				// This matches file elements at any depth under the root, not only its direct
				// children, and returns them in document order.
				NodeList files = root.getElementsByTagName("file"); //$NON-NLS-1$
				for (int i = 0; i < files.getLength(); i++) {
					configuration.getFeaturedContent().add(files.item(i).getTextContent());
				}
			} catch (Exception e) {
				// A parse error or a bad count is logged and not rethrown, so callers still get
				// the default result.
				LOGGER.error("The setting " + SETTING + " is not valid featured content", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return configuration;
	}

	/**
	 * Saves the featured content.
	 */
	public void save(IUser user, FeaturedContentConfiguration configuration) throws RAMConfigurationException,
			TransformerConfigurationException, TransformerException, ParserConfigurationException {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.createElement("featuredContent"); //$NON-NLS-1$
		// The count is written in decimal so that Integer.parseInt can read it back when the
		// setting is loaded.
		root.setAttribute("count", Integer.toString(configuration.getCount())); //$NON-NLS-1$
		for (String file : configuration.getFeaturedContent()) {
			Element element = document.createElement("file"); //$NON-NLS-1$
			// The serializer escapes characters such as < and & in the text, so names holding them
			// read back unchanged.
			element.setTextContent(file);
			root.appendChild(element);
		}
		document.appendChild(root);
		StringWriter xml = new StringWriter();
		// A transformer built with no stylesheet copies the document as it is into the string.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(xml));
		ConfigurationManager.getInstance().setProperty(user, SETTING, xml.toString());
	}
}
