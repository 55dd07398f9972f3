/*
 * Serves the repository REST API over HTTP: each GET, PUT, POST, DELETE or HEAD request becomes a
 * REST request carrying the caller's user, locale, base URI, parameters, headers and conditional
 * headers. That request goes to a dispatcher that picks a service, and the service's Response is
 * written back. The output format is negotiated per request from the URL suffix, then
 * Content-Type, then Accept, falling back to XML. Rendering sets status and headers, then writes
 * JSON, JAXB XML, XSLT-transformed XML or a streamed file. Service exceptions become HTTP status
 * codes: anonymous users are sent to login on entitlement failures, and other errors are rendered
 * as an error document.
 */
package com.ibm.ram.repository.web;

import com.ibm.ram.common.data.exception.RAMRuntimeException;
import com.ibm.ram.common.util.InputStreamInformation;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.internal.common.util.AcceptHeader;
import com.ibm.ram.internal.common.util.DownloadArtifactUtil;
import com.ibm.ram.internal.common.util.MediaType;
import com.ibm.ram.internal.common.util.SessionHandler;
import com.ibm.ram.internal.jaxb.Link;
import com.ibm.ram.internal.jaxb.ObjectFactory;
import com.ibm.ram.internal.jaxb.User;
import com.ibm.ram.internal.jaxb.util.JAXButil;
import com.ibm.ram.internal.jaxb.util.RestUrls;
import com.ibm.ram.internal.json.JsonUtil;
import com.ibm.ram.internal.rest.AbstractRestService;
import com.ibm.ram.internal.rest.InputStreamRequest;
import com.ibm.ram.internal.rest.NotModifiedException;
import com.ibm.ram.internal.rest.PreconditionFailedException;
import com.ibm.ram.internal.rest.RAMRestException;
import com.ibm.ram.internal.rest.Request;
import com.ibm.ram.internal.rest.ResourceCollisionException;
import com.ibm.ram.internal.rest.ResourceNotFoundException;
import com.ibm.ram.internal.rest.Response;
import com.ibm.ram.internal.rest.RestContext;
import com.ibm.ram.internal.rest.RestDispatcher;
import com.ibm.ram.internal.rest.RestService;
import com.ibm.ram.repository.rest.RepositoryRestDispatcher;
import com.ibm.ram.repository.rest.RestUtils;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.RAMEntitlementException;
import com.ibm.ram.repository.web.security.Login;
import com.ibm.ram.repository.web.security.RAMServletFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

/**
 * The servlet holds no per-request instance state; the context, request and service are all
 * created as locals for each call, so concurrent requests on the one servlet instance do not share
 * negotiation or user data.
 */
@SuppressWarnings("unchecked")
/**
 * A servlet providing REST services for the repository entity model. This servlet handles all requests to the REST API.
 * For each request it delegates to a service class in the {@link com.ibm.ram.internal.rest} package allowing there to be
 * one place where the outcome of a request is computed and an appropriate response is returned.
 *
 */
public class RestServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** The logger */
	private static final Logger logger = Logger.getLogger(RestServlet.class);

	/**
	 * URL suffixes that initContext matches case-insensitively, so a path ending in ".xml" or
	 * ".JSON" forces that format whatever the headers say.
	 */
	public static final String xmlURISuffix = ".xml";
	
	public static final String jSonURISuffix = ".json";

	/**
	 * Full Content-Type values that updateResponseHeaders picks from the response's serialization
	 * format; ZIP and RAS downloads set their own type in renderResponse instead.
	 */
	public static final String TYPE_XML = "text/xml;charset=UTF-8";
	public static final String TYPE_XHTML = "application/xhtml+xml;charset=UTF-8";
	public static final String TYPE_ATOM = "application/atom+xml;charset=UTF-8";
	public static final String TYPE_JSON = "application/json;charset=UTF-8";
	public static final String TYPE_WML = "application/xhtml+xml;charset=UTF-8";
	public static final String TYPE_ZIP = "application/zip;charset=UTF-8";
	public static final String TYPE_RAS = "application/ras;charset=UTF-8";
	public static final String TYPE_RDF = "application/rdf+xml;charset=UTF-8";
	public static final String TYPE_COMPACT_RENDERING = "application/x-jazz-compact-rendering";
	public static final String TYPE_RAM_PERMISSIONS = "text/xml;charset=UTF-8";

	/**
	 * Context for a response
	 *
	 */
	public static class ResponseContext {
		/**
		 * Plain holder with public mutable fields; lastModified 0 and null etag mean no value,
		 * matching how updateResponseHeaders skips a zero Last-Modified and a null Etag.
		 */
		public String etag = null;
		public long lastModified = 0;
		public boolean jSONresponse = false;
		public boolean collection = false;
		public String requestBaseURL = null;
		public boolean cacheResponse = false;
		public IUser user;
		public Locale locale;
		public ServletContext servletContext;
	}

	/**
	 * Convenience method to handle authentication at the servlet level. If there is an accept header that indicates a
	 * compact rendering client, a header is set telling it that authentication is required. The request is then
	 * redirected to the login action.
	 *
	 * @param user
	 * @param httpRequest
	 * @param httpResponse
	 * @throws IOException
	 */
	private void doLogin(IUser user, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
		// With no Accept header the compact-rendering check is skipped and the client just gets
		// the redirect.
		String accept = httpRequest.getHeader("Accept");
		if (accept != null) {
			AcceptHeader acceptHeader = new AcceptHeader(accept);
			// getBestMatch returns null when the Accept header lists neither compact type, so a
			// browser request gets only the redirect.
			MediaType type = acceptHeader.getBestMatch(new String[]{"application/x-jazz-compact-rendering", "application/x-oslc-compact+xml"});
			if (type != null) {
				// this is done to help the client know what to do
				httpResponse.setHeader("X-com-ibm-team-repository-web-auth-msg", "authrequired");
			}
		}
		// The redirect target is the web context path plus the login action computed for this user
		// and request, so it stays inside the same application.
		httpResponse.sendRedirect(httpRequest.getContextPath() + Login.getLoginAction(user, httpRequest));
	}

	/**
	 * Computes the url base from the request URL
	 * Example (assuming /ram/rest is the mapping of this servlet):
	 * 
	 * Request URL: http://host.example:9876/ram/rest/collections/myecollection
	 * Context path: /ram
	 * Request URI: /ram/rest/collections/myecollection
	 * base: http://host.example:9876/ram/rest
	 * 
	 * 
	 * @param request the servlet request
	 * @return the url base
	 */
	private String getRequestBase(HttpServletRequest request) {
		// The full request URL, context path and URI are all passed so the base can be cut where
		// the servlet mapping ends, as in the example above.
		String url = request.getRequestURL().toString();
		String context = request.getContextPath();
		String uri = request.getRequestURI();
		return JAXButil.computeBase(url, context, uri);
	}


	/**
	 * Convenience method to return the appropriate service instance for a request.
	 * 
	 * @param httpRequest
	 * @return the service for the request, or null if there is none
	 */
	protected RestService getService(HttpServletRequest httpRequest) throws RAMRestException {
		// Any failure while building the request, including a malformed URL, URI or unreadable
		// date header, is rethrown as a RAMRestException. handleInternalServerError later reads
		// that exception's status code.
		try {
			URL url = new URL(httpRequest.getRequestURL().toString());
			String path = url.getPath();
			// Walks the path segments until one is a REST prefix. If none is, the loop ends with
			// tok on the last segment, so tok is null only when the path has no segments at all,
			// such as "/".
			StringTokenizer st = new StringTokenizer(path, "/");
			String tok = null;
			while (st.hasMoreTokens()) {
				tok = st.nextToken();
				if (RestUrls.isRestPrefix(tok)) {
					break;
				}
			}
			if (tok != null) {
				RestContext context = new RestContext();
				// The base URI is set first because getUser below reads it back to build the
				// user's links.
				context.setBaseURI(new URI(getRequestBase(httpRequest)));				
				context.setLocale(SessionHandler.getSessionHandler().getLocale());
				context.setUser(getUser(httpRequest, context.getBaseURI().toString()));
				InputStreamRequest restRequest = new InputStreamRequest(context, httpRequest.getMethod());
				Link l = new Link();
				l.setHref(httpRequest.getRequestURL().toString());
				restRequest.setLink(l);
				restRequest.setInputStream(httpRequest.getInputStream());
				// The flattened parameter and header maps are copied into fresh HashMaps before
				// being attached to the request.
				restRequest.setParameterMap(new HashMap<String, String>(copyParameterMap(httpRequest)));
				restRequest.setHeadersMap(new HashMap<String, String>(copyHeaderMap(httpRequest)));
				
				// Conditional headers are copied onto the request before dispatch so the chosen
				// service can answer with NotModifiedException or PreconditionFailedException.
				fillCachedResponse(restRequest, httpRequest);
				RestDispatcher dispatcher = new RepositoryRestDispatcher(context);

				// The dispatcher picks the service from the request; it may return null when no
				// service matches.
				AbstractRestService service = dispatcher.getRestService(restRequest);

				// Format negotiation runs after dispatch because, with a service found, the Accept
				// header is matched against that service's own supported media types. It also runs
				// when the service is null, so the context still has a format.
				initContext(httpRequest, context, httpRequest.getRequestURI(), service);

				if (service != null) {
					return service;
				}
			}
			return null;
		} catch (Exception e) {
			throw new RAMRestException(e);
		}
	}

	
	/**
	 * Flattens the servlet's multi-valued parameter map into single string values by way of
	 * AbstractRestService.copyParameterMap.
	 */
	private Map<String, String> copyParameterMap(HttpServletRequest request) {
		Map<String, String[]> pmap = request.getParameterMap();
		return AbstractRestService.copyParameterMap(pmap);
	}

	
	/**
	 * Gathers every header name with all its values as an Enumeration, skipping null names, then
	 * lets AbstractRestService.copyHeaderMap reduce each to one string.
	 */
	private Map<String, String> copyHeaderMap(HttpServletRequest request) {
		Enumeration<String> names = request.getHeaderNames();
		Map<String, Enumeration<String>> map = new HashMap<String, Enumeration<String>>();
		while (names.hasMoreElements()) {
			Object nameObj = names.nextElement();
			if (nameObj != null) {
				String name = nameObj.toString();
				Enumeration<String> values = request.getHeaders(name);
				map.put(name, values);
			}
		}
		return AbstractRestService.copyHeaderMap(map);
	}

	/**
	 * Chooses the format in strict precedence: URL suffix, then a Content-Type substring, then the
	 * Accept header, then XML. For example, GET /ram/rest/assets.json with Accept text/xml yields
	 * JSON. A POST with Content-Type application/json and no suffix also yields JSON.
	 */
	private void initContext(HttpServletRequest httpRequest, RestContext context, String url, AbstractRestService service) {
		String content = httpRequest.getHeader("Content-Type");
		String accept = httpRequest.getHeader("Accept");
		// Lower-casing the URL makes the suffix test case-insensitive; the original casing of url
		// is not used for anything else here.
		if (url.toLowerCase().endsWith(jSonURISuffix)) {
			context.setSerializationFormat(RestContext.SerializationFormat.JSON);
			url = url.substring(0, url.length() - jSonURISuffix.length());
		} else if (url.toLowerCase().endsWith(xmlURISuffix)) {
			context.setSerializationFormat(RestContext.SerializationFormat.XML);
			url = url.substring(0, url.length() - xmlURISuffix.length());
		} else if (url.toString().toLowerCase().endsWith(".json")) {
			context.setSerializationFormat(RestContext.SerializationFormat.JSON);
		} else if (url.toString().toLowerCase().endsWith(".zip")) {
			context.setSerializationFormat(RestContext.SerializationFormat.ZIP);
		} else if (url.toString().toLowerCase().endsWith(".ras")) {
			context.setSerializationFormat(RestContext.SerializationFormat.RAS);
		} else if (url.toString().toLowerCase().endsWith(".jcr")) {
			context.setSerializationFormat(RestContext.SerializationFormat.COMPACT_RENDERING);
		} else if (url.toString().toLowerCase().endsWith(".perm")) {
			context.setSerializationFormat(RestContext.SerializationFormat.PERMISSIONS);
		} else if (url.toString().toLowerCase().endsWith(".wml")) {
			context.setSerializationFormat(RestContext.SerializationFormat.WML);
		} else if (content != null && content.toLowerCase().indexOf("json") >= 0) {
			context.setSerializationFormat(RestContext.SerializationFormat.JSON);
		} else if (content != null && content.toLowerCase().indexOf("xml") >= 0) {
			context.setSerializationFormat(RestContext.SerializationFormat.XML);
		} else if (content != null && content.toLowerCase().indexOf("zip") >= 0) {
			context.setSerializationFormat(RestContext.SerializationFormat.ZIP);
		} else if (content != null && content.toLowerCase().indexOf("ras") >= 0) {
			context.setSerializationFormat(RestContext.SerializationFormat.RAS);
		} else if (content != null && content.toLowerCase().indexOf("x-jazz-compact-rendering") >= 0) {
			context.setSerializationFormat(RestContext.SerializationFormat.COMPACT_RENDERING);
		} else if (content != null && content.toLowerCase().indexOf("x-ram-permissions") >= 0) {
			// "application/x-ram-permissions" (RestUrls.MIME_TYPE_RAM_PERMISSIONS): spelt with three
			// s's, the name never matched and the Accept header chose the format instead.
			context.setSerializationFormat(RestContext.SerializationFormat.PERMISSIONS);
		} else if (accept != null && accept.length() > 0) {
			// Reached only when no suffix or Content-Type rule matched and Accept is non-empty.
			AcceptHeader acceptHeader = new AcceptHeader(accept);
			MediaType type = null;
			// With no service, as when handleInternalServerError negotiates an error format, the
			// generic supported list is used instead.
			if (service == null) {
				type = acceptHeader.getBestMatch(AbstractRestService.SUPPORTED_MEDIA_TYPES);
			} else {
				type = acceptHeader.getBestMatch(service.getSupportedMediaTypes());
			}
			if (type != null) {
				// The subtype tests run in order, so "xhtml+xml" and "atom+xml" both hit the "xml"
				// branch first. HTML is chosen only for a subtype like "html" that holds neither
				// "json" nor "xml".
				if (type.getSubtype().indexOf("json") > -1) {
					context.setSerializationFormat(RestContext.SerializationFormat.JSON);
				} else if (type.getSubtype().indexOf("xml") > -1) {
					context.setSerializationFormat(RestContext.SerializationFormat.XML);
				} else if (type.getSubtype().indexOf("html") > -1) {
					context.setSerializationFormat(RestContext.SerializationFormat.HTML);
				} else if (type.getSubtype().indexOf("zip") > -1) {
					context.setSerializationFormat(RestContext.SerializationFormat.ZIP);
				} else if (type.getSubtype().indexOf("ras") > -1) {
					context.setSerializationFormat(RestContext.SerializationFormat.RAS);
				} else if (type.getSubtype().indexOf("x-jazz-compact-rendering") > -1) {
					context.setSerializationFormat(RestContext.SerializationFormat.COMPACT_RENDERING);
				} else if (type.getSubtype().indexOf("x-ram-permissions") > -1) {
					// spelt with three s's, this never matched either (see the Content-Type case)
					context.setSerializationFormat(RestContext.SerializationFormat.PERMISSIONS);
				} else {
					// A matched subtype that fits none of the tests, or no match at all, falls
					// back to XML.
					context.setSerializationFormat(RestContext.SerializationFormat.XML);
				}
			} else {
				context.setSerializationFormat(RestContext.SerializationFormat.XML);
			}
		} else {
			// default is xml when neither Content-Type nor Accept header is set
			context.setSerializationFormat(RestContext.SerializationFormat.XML);
		}
	}

	@SuppressWarnings("rawtypes")
	private void updateResponseHeaders(Response response, HttpServletResponse httpResponse, HttpServletRequest req) {
		if (response.isCustomHeaderSet()) {
			for (Object headerName : response.getHeaders().keySet()) {
				if (response.getHeaders().get(headerName) != null) {
					// Each custom header value is turned into text with String.valueOf; entries
					// whose value is null are skipped rather than sent as "null".
					httpResponse.addHeader((String) headerName, String.valueOf((Object) response.getHeaders().get(headerName)));
				}
			}
		}
		if (response.getEtag() != null) {
			httpResponse.addHeader("Etag", response.getEtag());			
		}
		// A last-modified of zero or less means none was set, so no Last-Modified header is sent.
		if (response.getLastModified() > 0L) {
			httpResponse.addDateHeader("Last-Modified", response.getLastModified());
		}
		if (response.getSerializationFormat() == RestContext.SerializationFormat.JSON) {
			httpResponse.setContentType(TYPE_JSON);
		} else if (response.getSerializationFormat() == RestContext.SerializationFormat.ATOM) {
			httpResponse.setContentType(TYPE_ATOM);
		} else if (response.getSerializationFormat() == RestContext.SerializationFormat.WML) {
			httpResponse.setContentType(TYPE_WML);
		} else if (response.getSerializationFormat() == RestContext.SerializationFormat.XHTML) {
			httpResponse.setContentType(TYPE_XML);
		}
		else if (response.getSerializationFormat() == RestContext.SerializationFormat.COMPACT_RENDERING) {
			httpResponse.setContentType(TYPE_COMPACT_RENDERING);
		}
		else if (response.getSerializationFormat() == RestContext.SerializationFormat.PERMISSIONS) {
			httpResponse.setContentType(TYPE_RAM_PERMISSIONS);
		} else if (response.getSerializationFormat() == RestContext.SerializationFormat.FILE  || response.getSerializationFormat() == RestContext.SerializationFormat.InputStreamInformation ) {
			// For file downloads the MIME type is tried in three steps: the stream's own content
			// type, then the container's mapping for the file name, then the mapping for the last
			// URL segment.
			ServletContext sc = getServletContext();
			InputStreamInformation file = (InputStreamInformation) response.getValue();
			String mimeType = file.getContentType();
			if (mimeType == null) {
				mimeType = sc.getMimeType(file.getFilename());				
			}
			if (mimeType == null) {
				
				String orig = req.getRequestURL().toString();
				orig = orig.substring(orig.lastIndexOf("/"));
				
				mimeType = getServletContext().getMimeType(orig);
				
			}
			
			// If all three lookups fail, no Content-Type is set here.
			if (mimeType != null) {
				httpResponse.setContentType(mimeType);				
			}
			httpResponse.setHeader("Content-Disposition", 
					DownloadArtifactUtil.getContentDisposition(file.getFilename(), "", 
							req.getHeader("User-Agent"),
						 file, 0, false));

			// Content-Length is sent only when the stream reports an exact size; otherwise the
			// length is left to the container.
			if ( file.isExactSize() ) {
				httpResponse.setHeader("Content-Length", Long.toString(file.getSize()));
			}
			
		} else if (response.getSerializationFormat() == RestContext.SerializationFormat.RDF) {
			httpResponse.setContentType(TYPE_RDF);
		} else {
			//default to XML
			httpResponse.setContentType(TYPE_XML);
		}
		
		// Tells caches that the body varies with the Accept, language and charset headers, since
		// all of these can change the negotiated output.
		httpResponse.setHeader("vary", "Accept accept-language accept-charset");
	}

	/**
	 * Writes a service Response to the client. A REDIRECT is handled as a server-side forward;
	 * every other format sets status, then headers, then writes the body in the negotiated format.
	 */
	private void renderResponse(Response response, HttpServletResponse httpResponse, HttpServletRequest httpRequest)
			throws JAXBException, IOException {
		// The no-cache headers are set on every response, including forwards and downloads, before
		// anything is committed.
		httpResponse.setHeader("Pragma", "no-cache");
		httpResponse.setHeader("Cache-Control", "no-cache");
		httpResponse.setHeader("max-age", "0");
		// A REDIRECT is not sent to the client: its attributes are copied onto the request and the
		// request is forwarded inside the server to the path held in the response value.
		if (response.getSerializationFormat() == RestContext.SerializationFormat.REDIRECT) {
			try {
				// instead do the action behind the redirect now!!
				Map<String, Object> attributes = response.getRedirectAttributes();
				for (Map.Entry<String, Object> entry : attributes.entrySet()) {
					httpRequest.setAttribute(entry.getKey(), entry.getValue());
				}
				httpRequest.getRequestDispatcher(String.valueOf((Object) response.getValue())).forward(httpRequest, httpResponse);
			} catch (ServletException e) {
				// ServletException is checked, so it is wrapped in an unchecked
				// RAMRuntimeException; the do* methods send that to handleInternalServerError.
				throw new RAMRuntimeException(e.getLocalizedMessage(), e);
			}
		} else {
			// Status and headers go out before the body because writing the body commits the
			// response; a null value leaves a response with status and headers only.
			httpResponse.setStatus(response.getStatus());
			updateResponseHeaders(response, httpResponse, httpRequest);
			if (response.getValue() != null) {
				if (response.getSerializationFormat() == RestContext.SerializationFormat.JSON) {
					try {
						OutputStreamWriter out = new OutputStreamWriter(httpResponse.getOutputStream(), "UTF-8");
						String prefixes = httpRequest.getParameter("prefixes");
						if (response.getRespondingType() != null) {
							// OSLC URLs, or the request parameter prefixes=true, get the Gson
							// instance that writes namespace prefixes.
							if (httpRequest.getRequestURI().contains("/oslc/") || "true".equals(prefixes)) {
								// When the response declares a responding type, Gson serializes
								// against that declared type rather than the value's runtime
								// class.
								JsonUtil.getGsonWithDefaultNamespacePrefixMapper().toJson(response.getValue(),
										response.getRespondingType(), out);
							} else {
								JsonUtil.getGson().toJson(response.getValue(), response.getRespondingType(), out);
							}
						} else {
							if (httpRequest.getRequestURI().contains("/oslc/") || "true".equals(prefixes)) {
								JsonUtil.getGsonWithDefaultNamespacePrefixMapper().toJson(response.getValue(), out);
							} else {
								JsonUtil.getGson().toJson(response.getValue(), out);
							}
						}
						// Closing the writer flushes its buffered characters to the servlet
						// stream; without it part or all of the JSON could never be sent.
						out.close();
					} catch (UnsupportedEncodingException e) {
						// Encoding and I/O failures while writing JSON are logged only, so the
						// client may receive a truncated body with the status already set.
						logger.error(e);
					} catch (IOException e) {
						logger.error(e);
					}

				} else if (response.getSerializationFormat() == RestContext.SerializationFormat.ATOM) {
					// Atom documents are marshalled with the Atom namespace as the default.
					Marshaller m = JAXButil.getXMLMarshaller("http://www.w3.org/2005/Atom");
					m.marshal(response.getValue(), httpResponse.getOutputStream());
				} else if (response.getSerializationFormat() == RestContext.SerializationFormat.FILE ||
						response.getSerializationFormat() == RestContext.SerializationFormat.InputStreamInformation ) {
					// The download is bracketed by start and end long-running-operation calls on
					// the session; the end call sits in finally so it runs even if copying fails.
					HttpSession session = httpRequest.getSession();
					RAMServletFilter.startLongRunningOperation(session);
					InputStreamInformation isInfo = null;
					try {
						
						// File is special - we just create a stream and
						// just handle it
						isInfo = (InputStreamInformation) response.getValue();
						
						// The old priority is saved so the inner finally can restore it, since the
						// servlet thread is reused for later requests.
						int previousThreadPriority = Thread.currentThread().getPriority();
						try {
							// we set the priority to minimum -- this
							// download should be the last
							// thing we need to handle
							Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
							
							
							// copyStreams is asked to close both streams when done.
							UtilitiesCommon.copyStreams(isInfo.getIs(), httpResponse.getOutputStream(), 
									null, true, true); // close streams after done
							
							// Clearing the reference marks the copy as complete, so the outer
							// finally closes the input stream only when the copy did not finish.
							isInfo = null; // copy stream closed the stream

						} finally {
							// reset the priority no matter what happens
							Thread.currentThread().setPriority(previousThreadPriority);
						}
						
					} finally {
						RAMServletFilter.endLongRunningOperation(session);
						if (isInfo != null) {
							isInfo.closeIs();
						}
					}

				} else if (response.getSerializationFormat() == RestContext.SerializationFormat.ZIP || response.getSerializationFormat() == RestContext.SerializationFormat.RAS) {
					HttpSession session = httpRequest.getSession();
					RAMServletFilter.startLongRunningOperation(session);
					InputStreamInformation isInfo = null;
					try {
						boolean rasFile = response.getSerializationFormat() == RestContext.SerializationFormat.RAS;
						
						// ZIP and RAS are not mapped in updateResponseHeaders, which set the XML
						// type; it is replaced here with the archive type.
						if (rasFile)
							httpResponse.setContentType("application/ras");
						else
							httpResponse.setContentType("application/zip");
						
						httpResponse.setCharacterEncoding("UTF-8");
						
						isInfo = (InputStreamInformation) response.getValue();
						
						String ua = httpRequest.getHeader("User-Agent");
						
						// The Content-Disposition file name gets ".ras" or ".zip" as its extension
						// according to the format.
						String cd = DownloadArtifactUtil.getContentDisposition(isInfo.getFilename() 
								, (rasFile ? ".ras" : ".zip")
								, ua, isInfo, 0, true);
						
						httpResponse.setHeader("Content-Disposition",cd);
						
						if ( isInfo.isExactSize() ) {
							httpResponse.setHeader("Content-Length", Long.toString(isInfo.getSize()));
						}
						
						int previousThreadPriority = Thread.currentThread().getPriority();
						try {
							// we set the priority to minimum -- this
							// download should be the last
							// thing we need to handle
							Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
							
							
							UtilitiesCommon.copyStreams(isInfo.getIs(), httpResponse.getOutputStream(), 
									null, true, true); // close streams after done
							
							// As in the file branch, a null isInfo tells the finally that the
							// stream no longer needs closing.
							isInfo = null; // copy streams closed the stream

						} finally {
							// reset the priority no matter what happens
							Thread.currentThread().setPriority(previousThreadPriority);
						}
						
					} finally {
						RAMServletFilter.endLongRunningOperation(session);
						if (isInfo != null) {
							isInfo.closeIs();
						}
					}

				} else if (response.getSerializationFormat() == RestContext.SerializationFormat.WML) {
					try {
						// The value is first marshalled to XML in memory, then run through the
						// response's stylesheet, resolved against the request base URI, to produce
						// XHTML Mobile output.
						Marshaller m = JAXButil.getXMLMarshaller();
						TransformerFactory tFactory = TransformerFactory.newInstance();
						String xslPath = response.getContext().getBaseURI().resolve(response.getXslStyleSheet()).toString();
						Transformer transformer = tFactory.newTransformer(new StreamSource(xslPath));
						transformer.setOutputProperty(OutputKeys.METHOD, "xhtml");
						transformer.setOutputProperty(OutputKeys.INDENT, "yes");
						transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
						transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "-//WAPFORUM//DTD XHTML Mobile 1.0//EN\" \"http://www.wapforum.org/DTD/xhtml-mobile10.dtd");
						transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// Buffering the whole XML in a byte array is needed because the
						// transformer reads it as a separate source stream.
						m.marshal(response.getValue(), baos);
						byte[] bytes = baos.toByteArray();
						
						transformer.transform(new StreamSource(new ByteArrayInputStream(bytes)), new StreamResult(httpResponse.getOutputStream()));
					} catch (Exception e) {
						// Any marshalling or transform failure is wrapped with a message naming
						// the format and sent to the error handler.
						throw new RAMRuntimeException("Failed to transform WML content", e);
					}

				} else if (response.getSerializationFormat() == RestContext.SerializationFormat.XHTML) {
					// Same in-memory marshal and transform as WML, but with the stylesheet's own
					// output settings.
					try {
						Marshaller m = JAXButil.getXMLMarshaller();
						TransformerFactory tFactory = TransformerFactory.newInstance();
						String xslPath = response.getContext().getBaseURI().resolve(response.getXslStyleSheet()).toString();
						Transformer transformer = tFactory.newTransformer(new StreamSource(xslPath));
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						m.marshal(response.getValue(), baos);
						byte[] bytes = baos.toByteArray();
						
						transformer.transform(new StreamSource(new ByteArrayInputStream(bytes)), new StreamResult(httpResponse.getOutputStream()));
					} catch (Exception e) {
						throw new RAMRuntimeException("Failed to transform XHTML content", e);
					}
				} else {
					// All other formats, XML included, are marshalled with the internal repository
					// namespace as default.
					Marshaller m = JAXButil.getXMLMarshaller("http://jazz.net/xmlns/ecalm/ram/internal/v7.2");
					m.marshal(response.getValue(), httpResponse.getOutputStream());
				}
			}
		}
	}

	/**
	 * Resolves the service, calls doGet on it and renders the result; a null Response writes
	 * nothing further. Exceptions are mapped to status codes here, and debug timing is logged in
	 * finally whichever way the method exits.
	 */
	protected void doGet(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
		long start = -1;
		Response response = null;
		if (logger.isDebugEnabled()) {
			logger.debug("start GET " + httpRequest.getRequestURL());
			start = System.currentTimeMillis();
		}
		try {
			// A null service means the dispatcher matched nothing, and the client gets 400 with
			// the path info.
			RestService service = getService(httpRequest);
			if (service != null) {
				response = service.doGet();
				if (response != null) {
					renderResponse(response, httpResponse, httpRequest);
				}
			} else {
				logger.error("Failed to find Rest Serice for URL " + httpRequest.getRequestURI());
				httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, httpRequest.getPathInfo());
			}
		} catch (RAMEntitlementException e) {
			// On an entitlement failure an anonymous user is redirected to login. A signed-in user
			// gets 403, since logging in again would not help.
			IUser user = getIUser(httpRequest);
			if (user.isAnonymous()) {
				doLogin(user, httpRequest, httpResponse);
				return; // Content has been redirected.
			}
			httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
			return;
		} catch (NotModifiedException e) {
			httpResponse.sendError(HttpServletResponse.SC_NOT_MODIFIED);
			return;
		} catch (ResourceNotFoundException e) {
			httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
			return;
		} catch (PreconditionFailedException e) {
			httpResponse.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, e.getMessage());
			return;
		} catch (Throwable t) {
			// Everything else goes to handleInternalServerError. If rendering had already started,
			// response is non-null and is passed along.
			handleInternalServerError(httpRequest, httpResponse, response, t);
			return;
		} finally {
			if (logger.isDebugEnabled()) {
				long end = System.currentTimeMillis();
				logger.debug("GET took " + (end - start) + "ms for URI " + httpRequest.getRequestURL());
			}
		}
	}

	/**
	 * Sends an error back to the client. The status comes from a RAMRestException's status code,
	 * or 500 for any other throwable.
	 */
	private void handleInternalServerError(HttpServletRequest httpRequest, HttpServletResponse httpResponse, Response response, Throwable t) throws IOException {
		try {
			/*
			 * We log and send back this error
			 */
			logger.error(t.getLocalizedMessage(), t);
			int status = (t instanceof RAMRestException) ? ((RAMRestException) t).getStatusCode() : HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			com.ibm.ram.internal.jaxb.Error error = JAXButil.fillError(status, t);
			// With no Response yet, a fresh context is negotiated from the URL and headers with no
			// service. For example, Accept application/json yields JSON and the bare Error is
			// sent; anything else gets the Error wrapped as a JAXB element and forced to XML.
			if (response == null) {
				RestContext context = new RestContext();
				initContext(httpRequest, context, httpRequest.getRequestURI(), null);
				response = new Response(context);
				response.setStatus(status);
				if (response.getSerializationFormat() == RestContext.SerializationFormat.JSON) {
					response.setValue(error);
				} else {
					// default is XML!!!
					response.setValue(new ObjectFactory().createError(error));
					// Forcing XML here also covers negotiated formats such as HTML, ZIP or RAS,
					// which have no error rendering of their own.
					response.setSerializationFormat(RestContext.SerializationFormat.XML);
				}
			}
			// When response was passed in non-null, that same Response is rendered again; no new
			// error document is built for it.
			renderResponse(response, httpResponse, httpRequest);
		} catch (Throwable e) {
			logger.error("Error rendering error", e);
			// If rendering the error itself fails, a plain container error page with status 500
			// and the original message is the last resort.
			httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, t.getLocalizedMessage());
		}
	}

	/**
	 * Same flow as doGet for DELETE, except that a missing resource gets 404 without the exception
	 * message.
	 */
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		long start = -1;
		if (logger.isDebugEnabled()) {
			logger.debug("start DELETE " + req.getRequestURL());
			start = System.currentTimeMillis();
		}
		Response response = null;
		try {
			RestService service = getService(req);
			if (service != null) {
				response = service.doDelete();
				if (response != null) {
					renderResponse(response, resp, req);
				}
			} else {
				logger.error("Failed to find Rest Serice for URL " + req.getRequestURI());
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, req.getPathInfo());
			}
		} catch (RAMEntitlementException e) {
			IUser user = getIUser(req);
			if (user.isAnonymous()) {
				doLogin(user, req, resp);
				return; // Content has been redirected.
			}
			resp.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
			return;
		} catch (NotModifiedException e) {
			resp.sendError(HttpServletResponse.SC_NOT_MODIFIED);
			return;
		} catch (ResourceNotFoundException e) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		} catch (PreconditionFailedException e) {
			resp.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, e.getMessage());
			return;
		} catch (Throwable t) {
			handleInternalServerError(req, resp, response, t);
			return;
		} finally {
			if (logger.isDebugEnabled()) {
				long end = System.currentTimeMillis();
				logger.debug("DELETE took " + (end - start) + "ms for URI " + req.getRequestURL());
			}
		}
	}

	/**
	 * HEAD uses the same service lookup and error mapping but no debug timing; no returns are
	 * needed because nothing follows the catch blocks.
	 */
	protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Response response = null;
		try {
			RestService service = getService(req);
			if (service != null) {
				response = service.doHead();
				if (response != null) {
					renderResponse(response, resp, req);
				}
			} else {
				logger.error("Failed to find Rest Serice for URL " + req.getRequestURI());
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, req.getPathInfo());
			}
		} catch (RAMEntitlementException e) {
			IUser user = getIUser(req);
			if (user.isAnonymous()) {
				doLogin(user, req, resp);
				return; // Content has been redirected.
			}
			resp.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
		} catch (NotModifiedException e) {
			resp.sendError(HttpServletResponse.SC_NOT_MODIFIED);
		} catch (ResourceNotFoundException e) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		} catch (PreconditionFailedException e) {
			resp.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, e.getMessage());
		} catch (Throwable t) {
			handleInternalServerError(req, resp, response, t);
		}
	}

	/**
	 * POST marks the session as running a long operation around the service call and the
	 * rendering, and adds 409 for resource collisions.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		long start = -1;
		if (logger.isDebugEnabled()) {
			logger.debug("start POST " + req.getRequestURL());
			start = System.currentTimeMillis();
		}
		Response response = null;
		// The session is fetched, and created if absent, before the try so the finally can always
		// end the long-running operation with the same session.
		HttpSession session = req.getSession();
		
		try {
			RestService service = getService(req);
			if (service != null) {

				// The long-running operation starts only once a service is found.
				RAMServletFilter.startLongRunningOperation(session);
								
				response = service.doPost();
				if (response != null) {
					renderResponse(response, resp, req);
				}
			} else {
				logger.error("Failed to find Rest Serice for URL " + req.getRequestURI());
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, req.getPathInfo());
			}
		} catch (RAMEntitlementException e) {
			IUser user = getIUser(req);
			if (user.isAnonymous()) {
				doLogin(user, req, resp);
				return; // Content has been redirected.
			}
			resp.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
			return;
		} catch (NotModifiedException e) {
			resp.sendError(HttpServletResponse.SC_NOT_MODIFIED);
			return;
		} catch (ResourceNotFoundException e) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		} catch (ResourceCollisionException e) {
			resp.sendError(HttpServletResponse.SC_CONFLICT, e.getMessage());
			return;
		} catch (PreconditionFailedException e) {
			resp.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, e.getMessage());
			return;
		} catch (Throwable t) {
			handleInternalServerError(req, resp, response, t);
			return;
		} finally {
			RAMServletFilter.endLongRunningOperation(session);
			if (logger.isDebugEnabled()) {
				long end = System.currentTimeMillis();
				logger.debug("POST took " + (end - start) + "ms for URI " + req.getRequestURL());
			}

		}
	}

	/**
	 * PUT follows the POST error mapping, including 409 for collisions, but without the
	 * long-running-operation calls.
	 */
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		long start = -1;
		if (logger.isDebugEnabled()) {
			logger.debug("start PUT " + req.getRequestURL());
			start = System.currentTimeMillis();
		}
		Response response = null;
		try {
			RestService service = getService(req);
			if (service != null) {
				response = service.doPut();
				if (response != null) {
					renderResponse(response, resp, req);
				}
			} else {
				logger.error("Failed to find Rest Serice for URL " + req.getRequestURI());
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, req.getPathInfo());
			}
		} catch (RAMEntitlementException e) {
			IUser user = getIUser(req);
			if (user.isAnonymous()) {
				doLogin(user, req, resp);
				return; // Content has been redirected.
			}
			resp.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
			return;
		} catch (NotModifiedException e) {
			resp.sendError(HttpServletResponse.SC_NOT_MODIFIED);
			return;
		} catch (ResourceNotFoundException e) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		} catch (ResourceCollisionException e) {
			resp.sendError(HttpServletResponse.SC_CONFLICT, e.getMessage());
			return;
		} catch (PreconditionFailedException e) {
			resp.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, e.getMessage());
			return;
		} catch (Throwable t) {
			handleInternalServerError(req, resp, response, t);
			return;
		} finally {
			if (logger.isDebugEnabled()) {
				long end = System.currentTimeMillis();
				logger.debug("PUT took " + (end - start) + "ms for URI " + req.getRequestURL());
			}
		}
	}
	
	private User getUser(HttpServletRequest request, String baseURI) {
		// Converts the session's IUser into the JAXB User, passing the base URI so the user's
		// links point back at this server.
		User user = RestUtils.getUser(getIUser(request), baseURI);
		return user;
	}
	
	private IUser getIUser(HttpServletRequest request) {
		// getSession() creates a session when none exists; the current user is read from its
		// "loginUser" Login attribute.
		HttpSession session = request.getSession();
		Login login = (Login) session.getAttribute("loginUser");
		// refreshUser is called with false as its second argument for both the user lookup and the
		// entitlement check in the do* methods.
		return login.refreshUser(request, false);
		
	}

	protected void fillCachedResponse(Request restRequest,
			HttpServletRequest request) {
		
		// Each conditional header is copied only when present. getDateHeader returns -1 for a
		// missing header, and it throws IllegalArgumentException for an unparseable date, which
		// getService wraps.
		String h = request.getHeader("If-Modified-Since");
		if (h != null)
			restRequest.setIfModifiedSince(request.getDateHeader("If-Modified-Since"));
		h = request.getHeader("If-None-Match"); // compare etag only if this header is present
		if (h != null)
			restRequest.setIfNoneMatch(h);
		h = request.getHeader("If-Unmodified-Since");
		if (h != null)
			restRequest.setIfUnmodifiedSince(request.getDateHeader("If-Unmodified-Since"));
		h = request.getHeader("If-Match"); // compare etag only if this header is present
		if (h != null)
			restRequest.setIfMatch(h);
		
	}
}
