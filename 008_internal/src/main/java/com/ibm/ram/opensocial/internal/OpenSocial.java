package com.ibm.ram.opensocial.internal;

import com.ibm.ram.opensocial.container.internal.HttpGetOperation;
import com.ibm.ram.opensocial.stubs.IStatus;
import com.ibm.ram.opensocial.stubs.MultiStatus;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Entry points of the container used by the gadget classes.
 */
public class OpenSocial {

	/**
	 * @return an error status with the message
	 */
	public static IStatus error(String message) {
		return new MultiStatus("", IStatus.ERROR, message); //$NON-NLS-1$
	}

	/**
	 * Fetches a text, such as the HTML of a gadget's content, in the locale's language.
	 * 
	 * @return the text, or an empty text if it could not be fetched
	 */
	public static CharSequence fetch(URI url, final Locale locale) {
		HttpGetOperation<String> operation = new HttpGetOperation<String>(url, "*/*") { //$NON-NLS-1$
			@Override
			protected HttpGet newRequest() {
				HttpGet get = super.newRequest();
				// Sent so the server can answer in the locale's language. The locale is also the
				// cache variant below, so each locale is fetched and kept separately.
				get.setHeader("Accept-Language", locale.toLanguageTag()); //$NON-NLS-1$
				return get;
			}

			@Override
			protected String processResponse(HttpResponse response) throws IOException {
				// UTF-8 is used only when the answer names no charset.
				return EntityUtils.toString(response.getEntity(), "UTF-8"); //$NON-NLS-1$
			}
		};
		String result = Cache.execute(operation, locale).getResult();
		return result == null ? "" : result; //$NON-NLS-1$
	}
}
