package com.ibm.ram.internal.rest;

import com.ibm.ram.internal.jaxb.User;

import java.net.URI;
import java.util.Locale;

/**
 * What a REST request is served with: the base URI of the server, the caller and the caller's
 * locale, and the format the response is written in.
 */
public class RestContext {

	/**
	 * The formats a REST response can be written in; FILE and InputStreamInformation stream the
	 * bytes of an artifact, REDIRECT forwards to another page.
	 */
	public enum SerializationFormat {
		ATOM, JSON, WML, XML, XHTML, HTML, RDF, RAS, ZIP, FILE, InputStreamInformation, PERMISSIONS, COMPACT_RENDERING, REDIRECT
	}

	/**
	 * Every field starts null until it is set, so readers must allow for a missing base URI, user,
	 * locale or format.
	 */
	private URI baseURI;
	private Locale locale;
	private User user;
	private SerializationFormat serializationFormat;

	public URI getBaseURI() {
		return baseURI;
	}

	public void setBaseURI(URI baseURI) {
		this.baseURI = baseURI;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public SerializationFormat getSerializationFormat() {
		return serializationFormat;
	}

	public void setSerializationFormat(SerializationFormat serializationFormat) {
		this.serializationFormat = serializationFormat;
	}

}
