package com.ibm.ram.repository.internal.xml.binding;

import com.ibm.team.jfs.app.oauth.OAuthRequestException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Reads XML documents of other servers into JAXB classes.
 */
public class XmlBindingHelper {

	private static final Logger LOGGER = Logger.getLogger(XmlBindingHelper.class);

	/**
	 * One client serves every call. createSystem takes proxy and SSL settings from the JVM's
	 * system properties.
	 */
	private static final HttpClient CLIENT = HttpClients.createSystem();

	/**
	 * Fetches the document at the URL and binds it to the class.
	 * 
	 * @return the bound document, or null if the server answers with an error or the document is not
	 *         one of the class
	 * @throws OAuthRequestException if the server cannot be reached or asks for authorization
	 * @throws IllegalArgumentException if the URL is not valid
	 */
	public Object createBinding(Class<?> bindingClass, String url) throws OAuthRequestException {
		HttpGet get = new HttpGet(url);
		// Jazz servers can answer with RDF/XML or plain XML, and both bind through the same JAXB
		// class.
		get.setHeader("Accept", "application/rdf+xml, application/xml"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			HttpResponse response = CLIENT.execute(get);
			int status = response.getStatusLine().getStatusCode();
			// A 401 becomes an exception rather than null, so the caller can tell "needs
			// authorization" from "no document". The body is consumed first so the connection is
			// released.
			if (status == 401) {
				EntityUtils.consume(response.getEntity());
				throw new OAuthRequestException(response.getStatusLine().toString() + " " + url); //$NON-NLS-1$
			}
			// Any other status, or a 200 without a body, only logs a warning and gives null.
			if (status != 200 || response.getEntity() == null) {
				EntityUtils.consume(response.getEntity());
				LOGGER.warn(response.getStatusLine().toString() + " " + url); //$NON-NLS-1$
				return null;
			}
			InputStream content = response.getEntity().getContent();
			try {
				Object binding = JAXBContext.newInstance(bindingClass).createUnmarshaller().unmarshal(content);
				// The context may return something other than the requested class, for example a
				// JAXBElement for a root that the class does not declare. Only an instance of
				// bindingClass is returned.
				return bindingClass.isInstance(binding) ? binding : null;
			} catch (JAXBException e) {
				LOGGER.warn("Not a document of " + bindingClass.getName() + ": " + url, e); //$NON-NLS-1$ //$NON-NLS-2$
				return null;
			} finally {
				content.close();
			}
		} catch (IOException e) {
			// Network failures surface as OAuthRequestException, as the method's contract says.
			throw new OAuthRequestException(e.getMessage(), e);
		}
	}
}
