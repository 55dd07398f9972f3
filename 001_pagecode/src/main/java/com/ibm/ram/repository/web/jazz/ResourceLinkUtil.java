/*
 * Keeps back links to this application's discussion pages in step with resources on remote cm, qm
 * and rm servers, reached over OAuth. The public add, remove and update entry points look up a
 * JazzConnection for a resource URL and user. They then dispatch on the connection's server type
 * to a private routine for that type. Each routine fetches the remote resource as XML through
 * getResourceDocument, edits the namespace-aware DOM, and POSTs or PUTs it back with an OAuth
 * authorization header; when the OAuth timestamp is refused, the routine runs again with the
 * timestamp the server reports. getPostUrl and getTopicUrl write '&' as "&amp;", so the routines
 * compare or store the unescaped form.
 */
package com.ibm.ram.repository.web.jazz;

import com.google.gson.JsonObject;
import com.ibm.ram.internal.json.JsonUtil;
import com.ibm.ram.problems.JazzConfig;
import com.ibm.ram.problems.ResourceLink;
import com.ibm.ram.problems.ResourceLinkList;
import com.ibm.ram.repository.core.IRepositoryAccess.OAuthFriendServerInfo.JazzServerType;
import com.ibm.ram.repository.core.IRepositoryAccess.OAuthNotFoundException;
import com.ibm.ram.repository.internal.jazz.JazzConnection;
import com.ibm.ram.repository.internal.jazz.OAuthHelper;
import com.ibm.ram.repository.internal.jazz.OAuthTimestampRefusedException;
import com.ibm.ram.repository.internal.jazz.OAuthUtil;
import com.ibm.team.http.client.IHttpClientService;
import com.ibm.team.http.client.impl.HttpClientService;
import com.ibm.team.jfs.app.oauth.OAuthRequestException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds no instance state; every method is static, and each request builds its own HTTP client
 * service and DOM objects.
 */
public class ResourceLinkUtil {

	/**
	 * Shared by every method. Failed lookups, HTTP calls, parsing and serialization are written
	 * here instead of being thrown to the caller, so a failed link change shows only in the log.
	 */
	private static Logger logger = Logger.getLogger(ResourceLinkUtil.class);

	/**
	 * Namespace URIs matched by getElementsByTagNameNS and getAttributeNS. Because
	 * getResourceDocument parses namespace-aware, a remote document may bind any prefix to these;
	 * only the URI has to match. They also fill the xmlns declarations in the body addCmLink
	 * builds by hand.
	 */
	private static final String OSLC_CM_NS = "http://open-services.net/xmlns/cm/1.0/";
	private static final String OSLC_QM_NS = "http://open-services.net/xmlns/qm/1.0/";
	private static final String OSLC_RM_NS = "http://open-services.net/xmlns/rm/1.0/";
	private static final String RTC_CM_NS = "http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/";
	private static final String CALM_NS = "http://jazz.net/xmlns/prod/jazz/calm/1.0/";
	private static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	private static final String RDFS_NS = "http://www.w3.org/2000/01/rdf-schema#";
	/**
	 * Local names, each looked up or created together with one of the namespace constants above;
	 * TESTS_DEVELOPMENT_PLAN also goes into the qm property query string.
	 */
	private static final String RESOURCE = "resource";
	private static final String DESCRIPTION = "Description";
	private static final String ABOUT = "about";
	private static final String LABEL = "label";
	private static final String COLLREF = "collref";
	private static final String RELATED_ARTIFACT = "com.ibm.team.workitem.linktype.relatedartifact.relatedArtifact";
	private static final String IMPLEMENTED_BY = "implementedBy";
	private static final String REFERENCE = "Reference";
	private static final String LINK_COLLECTION = "LinkCollection";
	private static final String TESTS_DEVELOPMENT_PLAN = "testsDevelopmentPlan";
	/**
	 * Content-Type and Accept for the cm POST and PUT; rm requests use application/rdf+xml written
	 * inline instead.
	 */
	private static final String MIME_TYPE_OSLC_CM_CHANGE_REQUEST = "application/x-oslc-cm-change-request+xml";
	/**
	 * Content-Type and Accept for the qm PUTs.
	 */
	private static final String MIME_TYPE_OSLC_QM_TEST_PLAN = "application/x-oslc-qm-testplan-1.0+xml";
	private static final String MIME_TYPE_OSLC_RM_REQUIREMENT = " application/x-oslc-rm-requirement-1.0+xml";
	/**
	 * Appended directly to an rm resource URL for both the GET and the PUT of its link collection;
	 * resource R gives R/implementedByCollection.
	 */
	private static final String IMPLEMENTED_BY_COLLECTION_URL = "/implementedByCollection";
	/**
	 * Charset for the StringEntity bodies and for URL decoding and encoding in encode.
	 */
	private static final String UTF8 = "UTF-8";

	public ResourceLinkUtil() {
		super();
	}

	/**
	 * Turns stored attribute values back into a ResourceLinkList. Each value must be a JSON object
	 * with string members uri, label and userId; if a member is missing, get returns null and
	 * getAsString throws a NullPointerException. The list records the caller's community and user,
	 * while each link keeps the userId from its own JSON. addJazzLink and removeJazzLink later use
	 * that userId to pick the OAuth connection.
	 */
	public static ResourceLinkList getResourceLinksFromOldAttribute(String values[] , int communityId, String userId) {
		ResourceLinkList links = new ResourceLinkList();				
		links.setCommunityId(communityId);
		links.setUserId(userId);
		
		// Links keep the order of the values; an empty array yields a list with only the two ids
		// set, and duplicate values become separate links.
		for(String value: values) {
			// the value is the text of a JSON object: parsed (fromJson), not turned into a JSON string
			// (toJsonTree), which is no object
			JsonObject jsonObj = JsonUtil.getGson().fromJson(value, JsonObject.class);
			ResourceLink link = new ResourceLink(jsonObj.get("uri").getAsString()); //$NON-NLS-1$
			link.setLabel(jsonObj.get("label").getAsString()); //$NON-NLS-1$
			link.setUserId(jsonObj.get("userId").getAsString()); //$NON-NLS-1$
			links.getLinks().add(link);
		}
		return links;
	}
	
	/**
	 * Adds the same back link to each listed resource in turn; errors that addJazzLink and its
	 * routines catch are logged, and the loop moves on to the next link.
	 */
	public static void addJazzLinks(List<ResourceLink> links, String backLinkLabel, String backLinkUrl, int communityId) {
		for (ResourceLink link : links) {
			addJazzLink(link,backLinkLabel,backLinkUrl,communityId);
		}
	}
	
	/**
	 * Looks up the OAuth connection for the link's own URL and stored user, then compares the
	 * connection's server type string with the toString of the cm, qm and rm enum values. A
	 * missing connection is logged; an unknown server type matches no branch. In both cases no
	 * request is sent. The timestamp argument starts as null, and only the routines' own retries
	 * pass one.
	 */
	public static void addJazzLink(ResourceLink link, String backLinkLabel, String backLinkUrl, int communityId) {						
		JazzConnection connection = null;
		try {
			connection = OAuthUtil.getConnection(link.getUrl(), link.getUserId());
		} catch (OAuthNotFoundException e) {
			logger.error(e.getLocalizedMessage(), e);
		}
		if (connection != null) {
			if (JazzServerType.cm.toString().equals(connection.getServerType())) {
				addCmLink(connection, link.getUrl(), backLinkLabel, backLinkUrl, null);
			} else if (JazzServerType.qm.toString().equals(connection.getServerType())) {
				addQmLink(connection, link.getUrl(), backLinkLabel, backLinkUrl, null);
			} else if (JazzServerType.rm.toString().equals(connection.getServerType())) {
				addRmLink(connection, link.getUrl(), backLinkLabel, backLinkUrl, null);
			}
		}			
	}	
	
	/**
	 * Fetches the cm resource and reads the collection URL from the collref attribute of its first
	 * relatedArtifact element. It then POSTs a collection holding one Reference to that URL.
	 * Nothing is sent if the fetch returns null or no such element exists. On a refused OAuth
	 * timestamp the whole method runs again with the server's timestamp, starting with a fresh
	 * GET.
	 */
	private static void addCmLink(JazzConnection connection, String resourceUrl, String backLinkLabel, String backLinkUrl, String timestamp) {
		Document resDoc = getResourceDocument(resourceUrl, connection, null, null);
		if (resDoc != null) {
			// find the collref
			NodeList nodes = resDoc.getElementsByTagNameNS(RTC_CM_NS, RELATED_ARTIFACT);
			// Only the first relatedArtifact element is used; any later ones are ignored.
			if ((nodes != null) && (nodes.getLength() > 0)) {
				Element element = (Element) nodes.item(0);
				String collref = element.getAttributeNS(OSLC_CM_NS, COLLREF);
				
				HttpResponse response = null;				
				try {
					// The POST goes to the collection named by collref, not to the resource URL
					// that was fetched.
					HttpPost post = new HttpPost (collref);
					post.addHeader("Content-Type", MIME_TYPE_OSLC_CM_CHANGE_REQUEST); //$NON-NLS-1$
					post.addHeader("Accept", MIME_TYPE_OSLC_CM_CHANGE_REQUEST); //$NON-NLS-1$
	
					// add OAuth header
					OAuthHelper.addAuthorizationHeader(post, connection.getOAuthConsumer(), connection.getAccessToken(), timestamp);
					
					// we need to create the following:
					// <oslc_cm:Collection 
					//  xmlns:oslc_cm="http://open-services.net/xmlns/cm/1.0/" 
					//  xmlns:rtc_cm="http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/"
					//  xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">							
					// <rtc_cm:Reference rdf:resource="back link url" oslc_cm:label="back link label"/>
					//</oslc_cm:Collection>
					StringBuilder builder = new StringBuilder();
					builder.append("<oslc_cm:Collection"); //$NON-NLS-1$
					builder.append(" xmlns:oslc_cm=\"");//$NON-NLS-1$
					builder.append(OSLC_CM_NS);
					builder.append("\""); //$NON-NLS-1$
					builder.append(" xmlns:rtc_cm=\""); //$NON-NLS-1$
					builder.append(RTC_CM_NS);
					builder.append("\""); //$NON-NLS-1$
					builder.append(" xmlns:rdf=\""); //$NON-NLS-1$
					builder.append(RDF_NS);
					builder.append("\">"); //$NON-NLS-1$
					builder.append("<rtc_cm:Reference"); //$NON-NLS-1$
					builder.append(" rdf:resource=\"");//$NON-NLS-1$
					// Not escaped here, unlike the label, because URLs built by getPostUrl and
					// getTopicUrl already write '&' as "&amp;". Escaping again would store
					// "&amp;amp;" and break the match in removeCmLink.
					builder.append(backLinkUrl);
					builder.append("\" oslc_cm:label=\""); //$NON-NLS-1$
					// The label is user text, so &, <, >, quotes and apostrophes are escaped; a
					// double quote left as is would end the attribute early and make the body
					// ill-formed.
					builder.append(escapeXmlAttribute(backLinkLabel));
					builder.append("\" /></oslc_cm:Collection>"); //$NON-NLS-1$
					post.setEntity(new StringEntity(builder.toString(),UTF8));
							
					// execute the POST
					URI uri = post.getURI();
					IHttpClientService httpClientService = new HttpClientService();
					response = httpClientService
							.send(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()), post);
					// response is assigned before this check, so the timestamp handler below can
					// read the server's acceptable timestamp from it.
					OAuthHelper.checkResponseForOAuthErrors(response);
					
				} catch (UnsupportedEncodingException e) {
					logger.error(e.getMessage(), e);
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				} catch (URISyntaxException e) {
					logger.error(e.getMessage(), e);
				} catch (HttpException e) {
					logger.error(e.getMessage(), e);
				} catch (OAuthTimestampRefusedException e) {
					// The reply names a timestamp the server will accept, and the retry signs a
					// new request with it; if the reply gives none, the refusal is only logged.
					String ts = OAuthHelper.getAcceptableTimestamp(response);
					if (ts != null) {
						addCmLink(connection, resourceUrl, backLinkLabel, backLinkUrl, ts);
					} else {
						logger.error(e.getMessage(), e);
					}
				} catch (OAuthRequestException e) {
					logger.error(e.getMessage(), e);
				}							
			}
		}
	}
	
	/**
	 * Escapes the five XML special characters for use inside a double-quoted attribute. For
	 * example, Tom & "Jerry" becomes Tom &amp; &quot;Jerry&quot;. Null input returns null.
	 */
	private static String escapeXmlAttribute(String value) {
		if (value == null) {
			return null;
		}
		// The input length is a lower bound for the capacity; the builder grows as entities
		// lengthen the text.
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break; //$NON-NLS-1$
			case '<': out.append("&lt;"); break; //$NON-NLS-1$
			case '>': out.append("&gt;"); break; //$NON-NLS-1$
			case '"': out.append("&quot;"); break; //$NON-NLS-1$
			case '\'': out.append("&apos;"); break; //$NON-NLS-1$
			default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * Reads the rm resource's link collection as RDF/XML. It adds an implementedBy entry for the
	 * back link unless an entry with the same URL already exists, then PUTs the whole document
	 * back to the same collection URL. Only the URL is compared, so an existing entry keeps its
	 * old label.
	 */
	private static void addRmLink(JazzConnection connection, String resourceUrl, String backLinkLabel, String backLinkUrl, String timestamp) {
		Document linkCollectionDoc = getResourceDocument(resourceUrl+IMPLEMENTED_BY_COLLECTION_URL, connection, "application/rdf+xml", null); //$NON-NLS-1$
		if (linkCollectionDoc != null) {
			Element docElement = linkCollectionDoc.getDocumentElement();
			NodeList collectionElements = docElement.getElementsByTagNameNS(OSLC_RM_NS, LINK_COLLECTION);
			// we should find exactly one LinkCollection in a RM resource
			if (collectionElements.getLength() > 0) {
				Element collectionElement = (Element) collectionElements.item(0);
				// check to make sure the link isn't already there
				NodeList existingLinks = collectionElement.getElementsByTagNameNS(CALM_NS, IMPLEMENTED_BY);
				boolean linkAlreadyExists = false;
				for (int i=0; i < existingLinks.getLength(); i++) {
					Element implByElement = (Element) existingLinks.item(i);
					NodeList descElements = implByElement.getElementsByTagNameNS(RDF_NS, DESCRIPTION);
					if (descElements.getLength() > 0) {
						Element descElement = (Element) descElements.item(0);
						String url = descElement.getAttributeNS(RDF_NS, ABOUT);
						// The parsed about value is compared with backLinkUrl both as given and
						// with each "&amp;" turned into "&". For example, B?guid=g&amp;v=1 matches
						// a stored B?guid=g&v=1.
						if (url.equals(backLinkUrl) || url.equals(backLinkUrl.replace("&amp;", "&"))) { //$NON-NLS-1$ //$NON-NLS-2$
							linkAlreadyExists = true;
							break;
						}
					}
				}
				if (!linkAlreadyExists) {
					// we need to add the link to the collection. Construct a Calm Implemented By element as follows:
					// <calm:implementedBy>
					// <rdf:Description rdf:about="http://host.example/community/assetDetail/discussionPost.faces?...">
					// <rdfs:label>Back Link Label</rdfs:label>
					// </rdf:Description>
					// </calm:implementedBy>
					Element implByElement = linkCollectionDoc.createElementNS(CALM_NS, IMPLEMENTED_BY);
					Element descElement = linkCollectionDoc.createElementNS(RDF_NS, DESCRIPTION);
					// The URL goes into the DOM unescaped because the serializer in
					// getDocumentAsString escapes '&' itself; passing "&amp;" would reach the
					// server as "&amp;amp;".
					descElement.setAttributeNS(RDF_NS, ABOUT, backLinkUrl.replace("&amp;", "&")); //$NON-NLS-1$ //$NON-NLS-2$
					Element labelElement = linkCollectionDoc.createElementNS(RDFS_NS, LABEL);
					// A text node is escaped by the serializer, so the label needs no escaping
					// here, unlike in the hand-built cm body.
					labelElement.appendChild(linkCollectionDoc.createTextNode(backLinkLabel));
					descElement.appendChild(labelElement);
					implByElement.appendChild(descElement);
					// The DOM is changed before the PUT; if serialization or the request fails,
					// the change exists only in this local copy and is lost.
					collectionElement.appendChild(implByElement);
					
					HttpResponse response = null;
					try {
						HttpPut put = new HttpPut(resourceUrl+IMPLEMENTED_BY_COLLECTION_URL);
						put.addHeader("Content-Type", "application/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$
						put.addHeader("Accept", "application/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$
			
						// add OAuth header
						OAuthHelper.addAuthorizationHeader(put, connection.getOAuthConsumer(), connection.getAccessToken(), timestamp);
						
						// put the document
						String body = getDocumentAsString(linkCollectionDoc);
						if (body != null) {
							put.setEntity(new StringEntity(body,UTF8));
							// execute the PUT
							URI uri = put.getURI();
							IHttpClientService httpClientService = new HttpClientService();
							response = httpClientService
									.send(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()), put);
							OAuthHelper.checkResponseForOAuthErrors(response);
							// Any status other than 200 is logged with its reason phrase and not
							// retried.
							int sc = response.getStatusLine().getStatusCode();
							if (sc != 200) {
								logger.error("Error adding link to RM resource: " + response.getStatusLine().getReasonPhrase()); //$NON-NLS-1$
							}
						}
						
					} catch (UnsupportedEncodingException e) {
						logger.error(e.getMessage(), e);
					} catch (IOException e) {
						logger.error(e.getMessage(), e);
					} catch (URISyntaxException e) {
						logger.error(e.getMessage(), e);
					} catch (HttpException e) {
						logger.error(e.getMessage(), e);
					} catch (OAuthTimestampRefusedException e) {
						String ts = OAuthHelper.getAcceptableTimestamp(response);
						if (ts != null) {
							// The retry starts over with a fresh GET, so the entry is added to the
							// server's current collection and not to this already-changed copy;
							// the duplicate check also runs again.
							addRmLink(connection, resourceUrl, backLinkLabel, backLinkUrl, ts);
						} else {
							logger.error(e.getMessage(), e);
						}
					} catch (OAuthRequestException e) {
						logger.error(e.getMessage(), e);
					}
				}
			}
		}
	}
	
	/**
	 * Removes from the rm link collection the first implementedBy entry whose Description about
	 * value matches backLinkUrl in either "&amp;" form, then PUTs the collection back. The label
	 * plays no part in the match. If no entry matches, no PUT is sent.
	 */
	private static void removeRmLink(JazzConnection connection, String resourceUrl, String backLinkUrl, String timestamp) {
		Document linkCollectionDoc = getResourceDocument(resourceUrl+IMPLEMENTED_BY_COLLECTION_URL, connection, "application/rdf+xml", null); //$NON-NLS-1$
		if (linkCollectionDoc != null) {
			// we need to find the correct implemented by element to remove
			Element docElement = linkCollectionDoc.getDocumentElement();
			// Searches the whole document rather than only inside a LinkCollection as addRmLink
			// does; removal goes through each entry's parent, so an entry at any depth can be
			// removed.
			NodeList existingLinks = docElement.getElementsByTagNameNS(CALM_NS, IMPLEMENTED_BY);
			for (int i=0; i < existingLinks.getLength(); i++) {
				Element implByElement = (Element) existingLinks.item(i);
				NodeList descElements = implByElement.getElementsByTagNameNS(RDF_NS, DESCRIPTION);
				if (descElements.getLength() > 0) {
					Element descElement = (Element) descElements.item(0);
					String url = descElement.getAttributeNS(RDF_NS, ABOUT);
					if (url.equals(backLinkUrl) || url.equals(backLinkUrl.replace("&amp;", "&"))) { //$NON-NLS-1$ //$NON-NLS-2$
						// The NodeList is live, so removing an entry shifts later items; the break
						// after the request ends the loop before that matters.
						implByElement.getParentNode().removeChild(implByElement);
						
						// now write it back
						HttpResponse response = null;
						try {
							HttpPut put = new HttpPut(resourceUrl+IMPLEMENTED_BY_COLLECTION_URL);
							put.addHeader("Content-Type", "application/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$
							put.addHeader("Accept", "application/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$
				
							// add OAuth header
							OAuthHelper.addAuthorizationHeader(put, connection.getOAuthConsumer(), connection.getAccessToken(), timestamp);
							
							// put the document
							String body = getDocumentAsString(linkCollectionDoc);
							if (body != null) {
								put.setEntity(new StringEntity(body,UTF8));
								// execute the PUT
								URI uri = put.getURI();
								IHttpClientService httpClientService = new HttpClientService();
								response = httpClientService
										.send(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()), put);
								OAuthHelper.checkResponseForOAuthErrors(response);
								int sc = response.getStatusLine().getStatusCode();
								if (sc != 200) {
									logger.error("Error adding link to RM resource: " + response.getStatusLine().getReasonPhrase()); //$NON-NLS-1$
								}
							}
							
						} catch (UnsupportedEncodingException e) {
							logger.error(e.getMessage(), e);
						} catch (IOException e) {
							logger.error(e.getMessage(), e);
						} catch (URISyntaxException e) {
							logger.error(e.getMessage(), e);
						} catch (HttpException e) {
							logger.error(e.getMessage(), e);
						} catch (OAuthTimestampRefusedException e) {
							String ts = OAuthHelper.getAcceptableTimestamp(response);
							if (ts != null) {
								// The retry fetches and searches again, so the entry is removed
								// from the collection as the server holds it now.
								removeRmLink(connection, resourceUrl, backLinkUrl, ts);
							} else {
								logger.error(e.getMessage(), e);
							}
						} catch (OAuthRequestException e) {
							logger.error(e.getMessage(), e);
						}
						break;
					}
				}
			}			
		}
	}
	
	/**
	 * Serializes the DOM with an identity Transformer into a byte buffer and returns a stream over
	 * those bytes, for use as a request entity. Transformer failures are thrown, and each caller
	 * catches all three types.
	 */
	private static InputStream getInputStream(Document doc) throws TransformerConfigurationException, TransformerException, TransformerFactoryConfigurationError {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		Source xmlSource = new DOMSource(doc);
		Result outputTarget = new StreamResult(outputStream);
		TransformerFactory.newInstance().newTransformer().transform(xmlSource, outputTarget);
		return new ByteArrayInputStream(outputStream.toByteArray());	
	}
	
	/**
	 * Fetches the qm resource with a query naming calm:testsDevelopmentPlan. It appends one
	 * testsDevelopmentPlan element that carries the back link, then PUTs the document back to the
	 * same query URL. No check for an existing equal element is made before appending.
	 */
	private static void addQmLink(JazzConnection connection, String resourceUrl, String backLinkLabel, String backLinkUrl, String timestamp) {
		// For resource R this gives R?oslc_qm.properties=calm:testsDevelopmentPlan. The GET and
		// the PUT both use it, so the written document has the same shape as the fetched one.
		String url = resourceUrl+"?oslc_qm.properties=calm:"+TESTS_DEVELOPMENT_PLAN; //$NON-NLS-1$
		Document resDoc = getResourceDocument(url, connection, null, null);
		if (resDoc != null) {
			// add the link to the calm:testsDevelopmentPlan
			// <calm:testsDevelopmentPlan rdf:resource="backlink url" oslc_qm:label="back link label" />
			Element link = resDoc.createElementNS(CALM_NS, TESTS_DEVELOPMENT_PLAN);
			// rdf:resource gets the plain '&' form because the serializer escapes '&' itself; the
			// label is set unescaped for the same reason.
			link.setAttributeNS(RDF_NS, RESOURCE, backLinkUrl.replace("&amp;", "&")); //$NON-NLS-1$ //$NON-NLS-2$
			link.setAttributeNS(OSLC_QM_NS, LABEL, backLinkLabel);
			// Appended as the last child of the root, whatever the root element is.
			resDoc.getDocumentElement().appendChild(link);
			
			// rewrite the document. we must include the namespace prefix parameter
			HttpResponse response = null;				
			try {
				HttpPut put = new HttpPut(url);
				put.addHeader("Content-Type", MIME_TYPE_OSLC_QM_TEST_PLAN); //$NON-NLS-1$
				put.addHeader("Accept", MIME_TYPE_OSLC_QM_TEST_PLAN); //$NON-NLS-1$

				// add OAuth header
				OAuthHelper.addAuthorizationHeader(put, connection.getOAuthConsumer(), connection.getAccessToken(), timestamp);

				// A length of -1 tells HttpClient that the content length is unknown.
				put.setEntity(new InputStreamEntity(getInputStream(resDoc),-1));
						
				// execute the PUT
				URI uri = put.getURI();
				IHttpClientService httpClientService = new HttpClientService();
				response = httpClientService
						.send(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()), put);
				OAuthHelper.checkResponseForOAuthErrors(response);
				
			} catch (UnsupportedEncodingException e) {
				logger.error(e.getMessage(), e);
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			} catch (URISyntaxException e) {
				logger.error(e.getMessage(), e);
			} catch (HttpException e) {
				logger.error(e.getMessage(), e);
			} catch (TransformerConfigurationException e) {
				logger.error(e.getMessage(), e);
			} catch (TransformerException e) {
				logger.error(e.getMessage(), e);
			} catch (TransformerFactoryConfigurationError e) {
				logger.error(e.getMessage(), e);
			} catch (OAuthTimestampRefusedException e) {
				String ts = OAuthHelper.getAcceptableTimestamp(response);
				if (ts != null) {
					// The retry builds the element again on a freshly fetched copy of the
					// resource.
					addQmLink(connection, resourceUrl, backLinkLabel, backLinkUrl, ts);
				} else {
					logger.error(e.getMessage(), e);
				}
			} catch (OAuthRequestException e) {
				logger.error(e.getMessage(), e);
			}							
		}
	}
	
	/**
	 * Removes the first testsDevelopmentPlan element whose rdf:resource equals backLinkUrl in
	 * either "&amp;" form and whose label equals backLinkLabel exactly, then PUTs the document
	 * back. backLinkLabel must not be null. If no element matches, no request is sent.
	 */
	private static void removeQmLink(JazzConnection connection, String resourceUrl, String backLinkLabel, String backLinkUrl, String timestamp) {
		String url = resourceUrl+"?oslc_qm.properties=calm:"+TESTS_DEVELOPMENT_PLAN; //$NON-NLS-1$
		Document resDoc = getResourceDocument(url, connection, null, null);
		if (resDoc != null) {
			// find the correct link
			NodeList links = resDoc.getElementsByTagNameNS(CALM_NS, TESTS_DEVELOPMENT_PLAN);
			if (links != null) {				
				for (int i=0; i < links.getLength(); i++) {
					Element link = (Element) links.item(i);
					String linkUrl = link.getAttributeNS(RDF_NS, RESOURCE);
					String linkLabel = link.getAttributeNS(OSLC_QM_NS, LABEL);
					// Both conditions must hold; an element with the right URL but a different
					// label stays in place.
					if ((backLinkUrl.equals(linkUrl) || backLinkUrl.replace("&amp;", "&").equals(linkUrl)) && (backLinkLabel.equals(linkLabel))) { //$NON-NLS-1$ //$NON-NLS-2$
						// remove the node
						link.getParentNode().removeChild(link);
						// and rewrite the document
						HttpResponse response = null;				
						try {
							HttpPut put = new HttpPut(url);
							put.addHeader("Content-Type", MIME_TYPE_OSLC_QM_TEST_PLAN); //$NON-NLS-1$
							put.addHeader("Accept", MIME_TYPE_OSLC_QM_TEST_PLAN); //$NON-NLS-1$
			
							// add OAuth header
							OAuthHelper.addAuthorizationHeader(put, connection.getOAuthConsumer(), connection.getAccessToken(), timestamp);
							
							put.setEntity(new InputStreamEntity(getInputStream(resDoc),-1));
							
							// execute the PUT
							URI uri = put.getURI();
							IHttpClientService httpClientService = new HttpClientService();
							response = httpClientService
									.send(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()), put);
							OAuthHelper.checkResponseForOAuthErrors(response);		
							
						} catch (UnsupportedEncodingException e) {
							logger.error(e.getMessage(), e);
						} catch (IOException e) {
							logger.error(e.getMessage(), e);
						} catch (URISyntaxException e) {
							logger.error(e.getMessage(), e);
						} catch (HttpException e) {
							logger.error(e.getMessage(), e);
						} catch (TransformerConfigurationException e) {
							logger.error(e.getMessage(), e);
						} catch (TransformerException e) {
							logger.error(e.getMessage(), e);
						} catch (TransformerFactoryConfigurationError e) {
							logger.error(e.getMessage(), e);
						} catch (OAuthTimestampRefusedException e) {
							String ts = OAuthHelper.getAcceptableTimestamp(response);
							if (ts != null) {
								removeQmLink(connection, resourceUrl, backLinkLabel, backLinkUrl, ts);
							} else {
								logger.error(e.getMessage(), e);
							}
						} catch (OAuthRequestException e) {
							logger.error(e.getMessage(), e);
						}						
						// Only the first match is removed, and the loop ends because the live list
						// has already shrunk.
						break;
					}
				}
			}
		}
	}
		
	/**
	 * Works like the ResourceLink overload, but the OAuth connection comes from the config's
	 * connection URL and user, while resourceUrl names the remote resource to change.
	 */
	public static void addJazzLink(JazzConfig config, String resourceUrl, String backLinkLabel, String backLinkUrl) {		
		JazzConnection connection = null;
		try {
			connection = OAuthUtil.getConnection(config.getConnection().getUrl(), config.getUserId());
		} catch (OAuthNotFoundException e) {
			logger.error(e.getLocalizedMessage(), e);
		}
		if (connection != null) {
			if (JazzServerType.cm.toString().equals(connection.getServerType())) {
				addCmLink(connection, resourceUrl, backLinkLabel, backLinkUrl, null);
			} else if (JazzServerType.qm.toString().equals(connection.getServerType())) {
				addQmLink(connection, resourceUrl, backLinkLabel, backLinkUrl, null);
			} else if (JazzServerType.rm.toString().equals(connection.getServerType())) {
				addRmLink(connection, resourceUrl, backLinkLabel, backLinkUrl, null);
			}
		}				
	}

	/**
	 * Removes the back link from each listed resource in turn, through removeJazzLink.
	 */
	public static void removeJazzLinks(List<ResourceLink> links, String backLinkLabel, String backLinkUrl, int communityId) {
		for (ResourceLink link : links) {
			removeJazzLink(link,backLinkLabel,backLinkUrl,communityId);
		}
	}

	/**
	 * Uses the same connection lookup and dispatch as addJazzLink. The rm routine gets no label
	 * because rm removal matches on URL only, while cm and qm removal also require the label to
	 * match.
	 */
	public static void removeJazzLink(ResourceLink link, String backLinkLabel, String backLinkUrl, int communityId) {
		JazzConnection connection = null;
		try {
			connection = OAuthUtil.getConnection(link.getUrl(), link.getUserId());
		} catch (OAuthNotFoundException e) {
			logger.error(e.getLocalizedMessage(), e);
		}
		if (connection != null) {
			if (JazzServerType.cm.toString().equals(connection.getServerType())) {
				removeCmLink(connection, link.getUrl(), backLinkLabel, backLinkUrl, null);
			} else if (JazzServerType.qm.toString().equals(connection.getServerType())) {
				removeQmLink(connection, link.getUrl(), backLinkLabel, backLinkUrl, null);
			} else if (JazzServerType.rm.toString().equals(connection.getServerType())) {
				removeRmLink(connection, link.getUrl(), backLinkUrl, null);
			}
		}			
	}
	
	/**
	 * Makes two GETs: first the cm resource, to find the collection URL in its first
	 * relatedArtifact collref, then the collection itself. The first Reference whose rdf:resource
	 * and label both match is removed, and the collection is PUT back to the collref URL. A failed
	 * fetch or no match sends nothing.
	 */
	private static void removeCmLink(JazzConnection connection, String resourceUrl, String backLinkLabel, String backLinkUrl, String timestamp) {
		Document resDoc = getResourceDocument(resourceUrl, connection, null, null);
		if (resDoc != null) {
			// find the collref
			NodeList nodes = resDoc.getElementsByTagNameNS(RTC_CM_NS, RELATED_ARTIFACT);
			if ((nodes != null) && (nodes.getLength() > 0)) {
				Element element = (Element) nodes.item(0);
				String collref = element.getAttributeNS(OSLC_CM_NS, COLLREF);
				// get the associated collection
				Document collDoc = getResourceDocument(collref, connection, null, null);				
				if (collDoc != null) {
					NodeList refs = collDoc.getElementsByTagNameNS(RTC_CM_NS, REFERENCE);
					if (refs != null) {
						// Back link URLs from getPostUrl and getTopicUrl carry "&amp;" so they can
						// be dropped straight into XML. The parser hands back attribute values
						// already unescaped, so the URL must be unescaped the same way or no
						// stored reference would ever match.
						String linkUrl = backLinkUrl.replace("&amp;", "&"); //$NON-NLS-1$ //$NON-NLS-2$
						String linkLabel = backLinkLabel;
						for (int i=0; i < refs.getLength(); i++) {
							Element ref = (Element) refs.item(i);
							String refUrl = ref.getAttributeNS(RDF_NS, RESOURCE);
							String refLabel = ref.getAttributeNS(OSLC_CM_NS, LABEL);
							// Only the unescaped URL is compared here, together with an exact
							// label match; a reference whose label was changed on the server is
							// left in place.
							if (linkUrl.equals(refUrl) && linkLabel.equals(refLabel)) {
								ref.getParentNode().removeChild(ref);
								// put the document back to remove the link
								HttpResponse response = null;
								try {
									HttpPut put = new HttpPut(collref);
									put.addHeader("Content-Type", MIME_TYPE_OSLC_CM_CHANGE_REQUEST); //$NON-NLS-1$
									put.addHeader("Accept", MIME_TYPE_OSLC_CM_CHANGE_REQUEST); //$NON-NLS-1$
								
									// add OAuth header
									OAuthHelper.addAuthorizationHeader(put, connection.getOAuthConsumer(), 
											connection.getAccessToken(), timestamp);					
									// convert document to string
									DOMSource source = new DOMSource(collDoc);
									StringWriter writer = new StringWriter();
									StreamResult result = new StreamResult(writer);
									TransformerFactory.newInstance().newTransformer().transform(source, result);							
									put.setEntity(new StringEntity(writer.toString(),UTF8));									
									// execute the PUT
									URI uri = put.getURI();
									IHttpClientService httpClientService = new HttpClientService();
									response = httpClientService
											.send(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()), put);
									OAuthHelper.checkResponseForOAuthErrors(response);
									
								} catch (UnsupportedEncodingException e) {
									logger.error(e.getMessage(), e);
								} catch (IOException e) {
									logger.error(e.getMessage(), e);
								} catch (URISyntaxException e) {
									logger.error(e.getMessage(), e);
								} catch (HttpException e) {
									logger.error(e.getMessage(), e);
								} catch (TransformerConfigurationException e) {
									logger.error(e.getMessage(), e);
								} catch (TransformerException e) {
									logger.error(e.getMessage(), e);
								} catch (TransformerFactoryConfigurationError e) {
									logger.error(e.getMessage(), e);
								} catch (OAuthTimestampRefusedException e) {
									String ts = OAuthHelper.getAcceptableTimestamp(response);
									if (ts != null) {
										// The retry repeats both GETs, so it works on the
										// collection as the server holds it now.
										removeCmLink(connection, resourceUrl, backLinkLabel, backLinkUrl, ts);
									} else {
										logger.error(e.getMessage(), e);
									}
								} catch (OAuthRequestException e) {
									logger.error(e.getMessage(), e);
								}
								break;
							}
						}
					}				
				}
			}
		}		
	}
	
	/**
	 * Config-based counterpart of removeJazzLink: the connection comes from the config, and url
	 * names the remote resource.
	 */
	public static void removeJazzLink(JazzConfig config, String url, String backLinkLabel, String backLinkUrl, int communityId) {
		JazzConnection connection = null;
		try {
			connection = OAuthUtil.getConnection(config.getConnection().getUrl(), config.getUserId());
		} catch (OAuthNotFoundException e) {
			logger.error(e.getLocalizedMessage(), e);
		}
		if (connection != null) {
			if (JazzServerType.cm.toString().equals(connection.getServerType())) {
				removeCmLink(connection, url, backLinkLabel, backLinkUrl, null);
			} else if (JazzServerType.qm.toString().equals(connection.getServerType())) {
				removeQmLink(connection, url, backLinkLabel, backLinkUrl, null);
			} else if (JazzServerType.rm.toString().equals(connection.getServerType())) {
				removeRmLink(connection, url, backLinkUrl, null);
			}
		}			
	}
		
	/**
	 * Brings the remote back links in line with an edited link list. Each new link not in oldLinks
	 * is added, each old link not in newLinks is removed, and links in both lists are left alone;
	 * both checks use ResourceLink.equals. For example, old {A, B} and new {B, C} adds C, removes
	 * A and sends nothing for B. All adds run before any remove.
	 */
	public static void updateJazzLinks(List<ResourceLink> newLinks,List<ResourceLink> oldLinks,String backLinkLabel,String backLinkUrl,int communityId) {		
		
		//----- old or new links could be null.  if so, treat them as empty.
		if (oldLinks == null) {
			// Null lists count as empty, so a null old list adds every new link, and a null new
			// list removes every old one.
			oldLinks = new ArrayList<ResourceLink>();
		}
		if (newLinks == null) {
			newLinks = new ArrayList<ResourceLink>();
		}
		//----- check for links to add
		for (ResourceLink link : newLinks) {
			if (!oldLinks.contains(link)) {
				addJazzLink(link, backLinkLabel, backLinkUrl, communityId);
			}
		}
		
		//----- now check for links to remove
		for (ResourceLink oldLink : oldLinks) {
			boolean found = false;
			for (ResourceLink link : newLinks) {
				if (link.equals(oldLink)) {
					found = true;
					break;
				}
			}	
			if (!found) {
				removeJazzLink(oldLink, backLinkLabel, backLinkUrl, communityId);
			}
		}
	
	}	
	
	/**
	 * GETs url with OAuth and parses a 200 body into a namespace-aware DOM. It returns null for
	 * any other status, for an absent body, or after any exception; callers treat null as nothing
	 * to do. mimeType sets Accept and defaults to application/xml. After a refused timestamp, the
	 * GET is repeated with the server's timestamp, and that call's result is returned.
	 */
	private static Document getResourceDocument(String url, JazzConnection connection, String mimeType, String timestamp) {
		Document document = null;
		HttpResponse response = null;
		try {
			HttpGet get = new HttpGet(url);
			if (mimeType != null) {
				get.addHeader("Accept", mimeType); //$NON-NLS-1$
			} else {
				get.addHeader("Accept", "application/xml"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// add OAuth header
			OAuthHelper.addAuthorizationHeader(get, connection.getOAuthConsumer(), connection.getAccessToken(), timestamp);
			// execute the GET
			URI uri = get.getURI();
			IHttpClientService httpClientService = new HttpClientService();
			response = httpClientService
					.send(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()), get);
			OAuthHelper.checkResponseForOAuthErrors(response);
			int sc = response.getStatusLine().getStatusCode();
			if (sc == HttpURLConnection.HTTP_OK) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
					// Namespace awareness is what lets the getElementsByTagNameNS and
					// getAttributeNS lookups elsewhere match; without it, parsed elements carry no
					// namespace and those lookups find nothing.
					builderFactory.setNamespaceAware(true);
					// do not resolve external entities from the remote document
					builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
					builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
					builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
					builderFactory.setExpandEntityReferences(false);
					DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
					document = documentBuilder.parse(entity.getContent());
				}
			}
		} catch (OAuthTimestampRefusedException e) {
			String ts = OAuthHelper.getAcceptableTimestamp(response);
			if (ts != null) {
				document = getResourceDocument(url, connection, mimeType, ts);
			} else {
				logger.error(e.getMessage(), e);
			}
		} catch (OAuthRequestException e) {
			logger.error(e.getMessage(), e);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} 
		return document;
	}

	/**
	 * Serializes a DOM to a String with an identity Transformer. It returns null after logging
	 * when no transformer can be made or the transform fails. StringEntity later writes the String
	 * as UTF-8.
	 */
	private static String getDocumentAsString(Document doc) {
		DOMSource source = new DOMSource(doc);
		StringWriter writer = new StringWriter();
		StreamResult result = new StreamResult(writer);
		try {
			TransformerFactory.newInstance().newTransformer().transform(source, result);
			return writer.toString();
		} catch (TransformerConfigurationException e) {
			logger.error(e.getMessage(), e);
		} catch (TransformerException e) {
			logger.error(e.getMessage(), e);
		} catch (TransformerFactoryConfigurationError e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Builds the discussion post URL with '&' already written as "&amp;", ready to sit in an XML
	 * attribute; this is why the link routines unescape it or compare both forms. Example: baseUrl
	 * B, guid g, version 1.0, topicId 3 and postId 7 give
	 * B/assetDetail/discussionPost.faces?guid=g&amp;v=1.0&amp;submission=false&amp;tid=3&amp;post=7.
	 */
	public static String getPostUrl(String baseUrl, String guid, String version, int topicId, long postId) {
		StringBuffer buffer = new StringBuffer(baseUrl);
		buffer.append("/assetDetail/discussionPost.faces?guid="); ///$NON-NLS-1$
		buffer.append(encode(guid));
		buffer.append("&amp;v="); //$NON-NLS-1$
		buffer.append(encode(version));
		buffer.append("&amp;submission=false&amp;tid=");//$NON-NLS-1$
		buffer.append(topicId);
		buffer.append("&amp;post="); //$NON-NLS-1$
		buffer.append(postId);
		return buffer.toString();
	}
	
	/**
	 * Decodes and then encodes, so a value ends up encoded once whether or not it arrived encoded:
	 * both "a b" and "a%20b" give "a+b". A literal '+' decodes to a space and comes back as '+'.
	 * The catch returns the input unchanged; UTF-8 is a charset every JVM must support.
	 */
	private static String encode(String str) {
		String temp = str;
		try {
			temp = URLDecoder.decode(temp, UTF8); // decode in case value is encoded
			temp = URLEncoder.encode(temp, UTF8);
			return temp;
		} catch (UnsupportedEncodingException e) {
			return str;
		}
	}
	
	/**
	 * Has the same form as getPostUrl but without the post parameter, ending at tid. Example: B,
	 * g, 1.0 and 3 give
	 * B/assetDetail/discussionTopic.faces?guid=g&amp;v=1.0&amp;submission=false&amp;tid=3.
	 */
	public static String getTopicUrl(String baseUrl, String guid, String version, int topicId) {
		StringBuffer buffer = new StringBuffer(baseUrl);
		buffer.append("/assetDetail/discussionTopic.faces?guid="); ///$NON-NLS-1$
		buffer.append(encode(guid));
		buffer.append("&amp;v="); //$NON-NLS-1$
		buffer.append(encode(version));
		buffer.append("&amp;submission=false&amp;tid=");//$NON-NLS-1$
		buffer.append(topicId);
		return buffer.toString();

	}	
	
	/**
	 * Has no query part, so it contains no "&amp;"; guid and version become path segments.
	 * Example: B, g and 1.0 give B/oslc/assets/g/1.0. URLEncoder writes a space as '+', which in a
	 * path is read as a literal plus.
	 */
	public static String getAssetUrl(String baseUrl, String guid, String version) {
		return baseUrl + "/oslc/assets/" + encode(guid) + "/" + encode(version);		 //$NON-NLS-1$ //$NON-NLS-2$
	}	
	
}
