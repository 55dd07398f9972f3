package com.ibm.ram.repository.rest;

import com.ibm.ram.internal.common.util.AcceptHeader;
import com.ibm.ram.internal.common.util.MediaType;
import com.ibm.ram.internal.jaxb.User;
import com.ibm.ram.internal.jaxb.atom.EntryType;
import com.ibm.ram.internal.jaxb.atom.FeedType;
import com.ibm.ram.internal.jaxb.atom.ObjectFactory;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;
import com.ibm.ram.internal.jaxb.util.JAXButil;
import com.ibm.ram.internal.jaxb.util.RestUrls;
import com.ibm.ram.internal.json.JsonUtil;
import com.ibm.ram.internal.rest.AbstractRestService;
import com.ibm.ram.internal.rest.InputStreamRequest;
import com.ibm.ram.internal.rest.RAMRestException;
import com.ibm.ram.internal.rest.Request;
import com.ibm.ram.internal.rest.Response;
import com.ibm.ram.internal.rest.RestContext.SerializationFormat;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.RAMEntitlementException;
import com.ibm.ram.repository.security.SecurityManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

import com.google.gson.JsonParseException;

/**
 * Base of the repository's REST services: the path and user of the request, and the writing of
 * a resource as JSON, XML (a JAXB element) or, when the client asks for it (Accept:
 * application/atom+xml), an Atom feed.
 */
abstract class RepositoryRestService extends AbstractRestService {

	/**
	 * The media types a resource is written in; Atom is chosen only when the client prefers it.
	 */
	private static final String[] RESOURCE_MEDIA_TYPES = new String[] { RestUrls.MIME_TYPE_XML,
			RestUrls.MIME_TYPE_APP_XML, RestUrls.MIME_TYPE_JSON, RestUrls.MIME_TYPE_ATOM };

	/**
	 * A request the service cannot read: answered with 400.
	 */
	static class BadRequestException extends RAMRestException {
		private static final long serialVersionUID = 1L;

		BadRequestException(String message) {
			super(message, HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	RepositoryRestService(Request request) {
		super(request);
	}

	/**
	 * @return the base URI of the REST API, ending with '/'
	 */
	String getBase() {
		return getContext().getBaseURI().toString();
	}

	/**
	 * @return the path of the resource asked for relative to the base, as sent (encoded), e.g.
	 *         "internal/users/alice.json"
	 */
	String getPath() {
		String href = getRequest().getLink().getHref();
		String base = getBase();
		return href.startsWith(base) ? href.substring(base.length()) : href;
	}

	/**
	 * @return the user of the request
	 */
	IUser getUser() {
		User user = getContext().getUser();
		// No user and the anonymous user are handled alike: both get the user that loginUser(null)
		// returns.
		if (user == null || user.isAnonymous()) {
			return SecurityManager.getManager().loginUser(null);
		}
		return SecurityManager.getManager().getUser(user.getIdentifier());
	}

	/**
	 * @return the user of the request, who must have signed in
	 * @throws RAMEntitlementException for the anonymous user
	 */
	IUser getSignedInUser() {
		IUser user = getUser();
		if (user.isAnonymous()) {
			throw new RAMEntitlementException(user.getUid(), 0, "Sign in to use " + getPath()); //$NON-NLS-1$
		}
		return user;
	}

	/**
	 * @return true if the client prefers Atom to XML and JSON (and the URL names no format)
	 */
	boolean isAtomRequested() {
		String accept = getRequest().getHeader(RestUrls.HEADER_ACCEPT);
		// A path with an extension such as ".json" names its format, so the Accept header is not
		// used. removeExtension changes only such a path.
		if (accept == null || !JAXBLinksUtil.removeExtension(getPath()).equals(getPath())) {
			return false;
		}
		// Only type and subtype are compared, so parameters on the accepted type do not stop a
		// match. Atom wins only when the client ranks it above XML and JSON.
		MediaType type = new AcceptHeader(accept).getBestMatch(RESOURCE_MEDIA_TYPES);
		return type != null && RestUrls.MIME_TYPE_ATOM.equals(type.getType() + '/' + type.getSubtype());
	}

	/**
	 * Writes a resource in the format asked for.
	 * 
	 * @param pojo the resource, written as JSON
	 * @param element the resource as a JAXB element, written as XML
	 * @param entries the resource as Atom entries, written as a feed; null if it has no Atom form
	 * @param title the title of the feed
	 */
	Response respond(Object pojo, JAXBElement<?> element, EntryType[] entries, String title) {
		Response response = new Response(getContext());
		// With null entries the response is never Atom, even when the client asks for it.
		if (entries != null && isAtomRequested()) {
			response.setSerializationFormat(SerializationFormat.ATOM);
			response.setValue(feed(entries, title));
		} else if (response.getSerializationFormat() == SerializationFormat.JSON) {
			response.setValue(pojo);
		} else {
			response.setSerializationFormat(SerializationFormat.XML);
			response.setValue(element);
		}
		return response;
	}

	/**
	 * Writes a list of resources as JSON or, since a list has no XML element of its own, as an Atom
	 * feed.
	 * 
	 * @param entries the resources as Atom entries
	 */
	Response respondList(Object list, List<EntryType> entries, String title) {
		Response response = new Response(getContext());
		// A list has no XML element, so a request for XML gets the Atom feed. entries must not be
		// null on that path.
		if (response.getSerializationFormat() == SerializationFormat.JSON && !isAtomRequested()) {
			response.setValue(list);
		} else {
			response.setSerializationFormat(SerializationFormat.ATOM);
			response.setValue(feed(entries.toArray(new EntryType[entries.size()]), title));
		}
		return response;
	}

	/**
	 * Writes a value as JSON, whatever format was asked for (a value with no XML or Atom form).
	 */
	Response respondJson(Object value) {
		Response response = new Response(getContext());
		response.setSerializationFormat(SerializationFormat.JSON);
		response.setValue(value);
		return response;
	}

	/**
	 * @return the feed of the entries, at the URL of the request
	 */
	private JAXBElement<FeedType> feed(EntryType[] entries, String title) {
		return new ObjectFactory().createFeed(JAXButil.createAtomFeed(entries, title, getFeedURL(), getBase(), null));
	}

	/**
	 * @return the URL of the request as a feed's URL is given: not encoded (the feed encodes it)
	 */
	String getFeedURL() {
		URI url = URI.create(getRequest().getLink().getHref());
		return url.getScheme() + "://" + url.getRawAuthority() + url.getPath(); //$NON-NLS-1$
	}

	/**
	 * Reads the body of a PUT or POST, as JSON if the request is in JSON, else as XML.
	 * 
	 * @throws BadRequestException if the body is not a resource of the type
	 */
	<T> T readBody(Class<T> type) {
		try {
			// Only an InputStreamRequest has a body. Any other request type fails here with a
			// ClassCastException, which is not caught.
			InputStreamRequest request = (InputStreamRequest) getRequest();
			if (getContext().getSerializationFormat() == SerializationFormat.JSON) {
				T read = JsonUtil.getGson().fromJson(new InputStreamReader(request.getInputStream(), "UTF-8"), type); //$NON-NLS-1$
				// Gson returns null for an empty body, so an empty body is answered with 400 like
				// malformed JSON.
				if (read == null) {
					throw new BadRequestException("The request has no body"); //$NON-NLS-1$
				}
				return read;
			}
			return JAXButil.getXMLunMarshaller().unmarshal(new StreamSource(request.getInputStream()), type).getValue();
		} catch (JsonParseException e) {
			throw new BadRequestException("The body is not valid JSON: " + e.getMessage()); //$NON-NLS-1$
		} catch (JAXBException e) {
			throw new BadRequestException("The body is not valid XML: " + e.getMessage()); //$NON-NLS-1$
		} catch (IOException e) {
			// A failure reading the stream is not the client's fault, so it is not a 400.
			throw new RAMRestException(e);
		}
	}
}
