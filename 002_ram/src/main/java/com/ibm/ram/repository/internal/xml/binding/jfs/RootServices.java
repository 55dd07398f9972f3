package com.ibm.ram.repository.internal.xml.binding.jfs;

import javax.xml.XMLConstants;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A Jazz server's root services document (an rdf:Description), as far as it is read here: its
 * xml:base and the OAuth URLs it announces.
 */
@XmlRootElement(name = "Description", namespace = RootServices.RDF)
@XmlAccessorType(XmlAccessType.FIELD)
public class RootServices {

	static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$

	static final String JFS = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/"; //$NON-NLS-1$

	/**
	 * A property whose value is the rdf:resource attribute.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Resource {
		@XmlAttribute(name = "resource", namespace = RDF)
		String resource;
	}

	@XmlAttribute(name = "base", namespace = XMLConstants.XML_NS_URI)
	String xmlBase;

	@XmlElement(name = "oauthRequestTokenUrl", namespace = JFS)
	Resource oauthRequestTokenUrl;

	@XmlElement(name = "oauthUserAuthorizationUrl", namespace = JFS)
	Resource oauthUserAuthorizationUrl;

	@XmlElement(name = "oauthAccessTokenUrl", namespace = JFS)
	Resource oauthAccessTokenUrl;

	static String resource(Resource property) {
		return property == null ? null : property.resource;
	}

	/**
	 * @return the document's xml:base, or null
	 */
	public String getXmlBase() {
		return xmlBase;
	}

	public String getOAuthRequestTokenUrl() {
		return resource(oauthRequestTokenUrl);
	}

	public String getOAuthUserAuthorizationUrl() {
		return resource(oauthUserAuthorizationUrl);
	}

	public String getOAuthAccessTokenUrl() {
		return resource(oauthAccessTokenUrl);
	}
}
