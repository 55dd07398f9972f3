package com.ibm.ram.opensocial.internal;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the XML documents of gadgets.
 */
public class XmlSupport {

	/**
	 * @return the document; CDATA sections are joined with the text around them, and the document's
	 *         base URI is the source's system id. Documents with a DTD are refused (they are fetched
	 *         from anywhere).
	 */
	public static Document parse(InputSource source) throws IOException, SAXException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Coalescing turns CDATA into plain text nodes, so getTextContent gives one joined text.
		factory.setCoalescing(true);
		try {
			// A parser that lacks this feature throws ParserConfigurationException here. That
			// becomes IllegalStateException, so parsing stops instead of going on with DTDs
			// allowed.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			return factory.newDocumentBuilder().parse(source);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
}
