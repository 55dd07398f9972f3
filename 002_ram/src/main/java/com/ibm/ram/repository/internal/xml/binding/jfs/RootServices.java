package com.ibm.ram.repository.internal.xml.binding.jfs;

import javax.xml.XMLConstants;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A Jazz server's root services document (an rdf:Description), as far as it is read here: its
 * own URL, its xml:base, the OAuth URLs it announces and the OSLC service provider catalogs it offers.
 */
@XmlRootElement(name = "Description", namespace = RootServices.RDF)
@XmlAccessorType(XmlAccessType.FIELD)
public class RootServices {

	/**
	 * The root must be rdf:Description in this namespace. Any other root fails to unmarshal, and
	 * XmlBindingHelper then returns null.
	 */
	static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$

	static final String JFS = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/"; //$NON-NLS-1$

	/**
	 * A property whose value is the rdf:resource attribute.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Resource {
		/**
		 * Only the rdf:resource attribute is read. A property that gives its URL as element text
		 * leaves this field null.
		 */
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

	/**
	 * Each element binds only in its exact namespace. The CM, QM and RM catalogs use versioned 1.0
	 * URIs, while AM and asset use the ns form, so the two styles must not be swapped.
	 */
	static final String OSLC_CM = "http://open-services.net/xmlns/cm/1.0/"; //$NON-NLS-1$

	static final String OSLC_QM = "http://open-services.net/xmlns/qm/1.0/"; //$NON-NLS-1$

	static final String OSLC_RM = "http://open-services.net/xmlns/rm/1.0/"; //$NON-NLS-1$

	static final String OSLC_AM = "http://open-services.net/ns/am#"; //$NON-NLS-1$

	static final String OSLC_ASSET = "http://open-services.net/ns/asset#"; //$NON-NLS-1$

	@XmlAttribute(name = "about", namespace = RDF)
	String about;

	@XmlElement(name = "oauthRequestConsumerKeyUrl", namespace = JFS)
	Resource oauthRequestConsumerKeyUrl;

	@XmlElement(name = "cmServiceProviders", namespace = OSLC_CM)
	Resource cmServiceProviders;

	@XmlElement(name = "qmServiceProviders", namespace = OSLC_QM)
	Resource qmServiceProviders;

	@XmlElement(name = "rmServiceProviders", namespace = OSLC_RM)
	Resource rmServiceProviders;

	@XmlElement(name = "amServiceProviders", namespace = OSLC_AM)
	Resource amServiceProviders;

	@XmlElement(name = "assetServiceProviders", namespace = OSLC_ASSET)
	Resource assetServiceProviders;

	/**
	 * Null when the element is absent, so every getter built on this returns null instead of
	 * throwing.
	 */
	static String resource(Resource property) {
		return property == null ? null : property.resource;
	}

	/**
	 * @return the document's xml:base, or null
	 */
	public String getXmlBase() {
		return xmlBase;
	}

	/**
	 * This and the other OAuth URL getters return null when the server does not announce the URL.
	 */
	public String getOAuthRequestTokenUrl() {
		return resource(oauthRequestTokenUrl);
	}

	public String getOAuthUserAuthorizationUrl() {
		return resource(oauthUserAuthorizationUrl);
	}

	public String getOAuthAccessTokenUrl() {
		return resource(oauthAccessTokenUrl);
	}

	/**
	 * @return the document's own URL (rdf:about)
	 */
	public String getAboutUrl() {
		return about;
	}

	/**
	 * @return the URL where a consumer asks for a consumer key, or null
	 */
	public String getOAuthConsumerKeyUrl() {
		return resource(oauthRequestConsumerKeyUrl);
	}

	/**
	 * @return the change management service provider catalog, or null
	 */
	public String getCmServiceProvidersUrl() {
		return resource(cmServiceProviders);
	}

	/**
	 * @return the quality management service provider catalog, or null
	 */
	public String getQmServiceProvidersUrl() {
		return resource(qmServiceProviders);
	}

	/**
	 * @return the requirements management service provider catalog, or null
	 */
	public String getRmServiceProvidersUrl() {
		return resource(rmServiceProviders);
	}

	/**
	 * @return the architecture management service provider catalog, or null
	 */
	public String getAmServiceProvidersUrl() {
		return resource(amServiceProviders);
	}

	/**
	 * @return the asset management service provider catalog, or null
	 */
	public String getAssetServiceProvidersUrl() {
		return resource(assetServiceProviders);
	}
}
