/*
 * Runs MakeRequestOperation against a loopback TestWeb and reads back the JSON it writes, keyed by
 * the requested URL. One test checks the status, body and headers of a plain page. The other
 * checks that a redirect is reported as it is, not followed.
 */
package com.ibm.ram.opensocial.container.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;

import org.apache.http.client.methods.HttpGet;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * makeRequest wraps the answer of the server asked in the JSON a gadget reads.
 */
public class MakeRequestOperationTest {

	/**
	 * Every response body must start with this exact text, which is stripped before the rest is
	 * parsed as JSON.
	 */
	static final String PREFIX = "throw 1; < don't be evil' >";

	static TestWeb web;

	@BeforeClass
	public static void serve() throws Exception {
		web = new TestWeb();
		web.page("/data", "200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nSet-Cookie: a=1", "hello");
		// The Location is relative, and the test expects it unchanged.
		web.page("/moved", "302 Found\r\nLocation: /data", "");
	}

	static JsonObject makeRequest(String url) throws Exception {
		MakeRequestOperation operation = new MakeRequestOperation();
		operation.request = new HttpGet(url);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		operation.run(TestWeb.response(body));
		String text = body.toString("UTF-8");
		assertTrue(text, text.startsWith(PREFIX));
		// The JSON object holds one entry named by the requested URL, carrying rc, body and
		// headers.
		return JsonParser.parseString(text.substring(PREFIX.length())).getAsJsonObject().getAsJsonObject(url);
	}

	@Test
	public void wrapsTheResponse() throws Exception {
		JsonObject answer = makeRequest(web.url("/data"));
		assertEquals(200, answer.get("rc").getAsInt());
		assertEquals("hello", answer.get("body").getAsString());
		// Header names come back in lower case, each mapped to an array of values.
		assertEquals("a=1", answer.getAsJsonObject("headers").getAsJsonArray("set-cookie").get(0).getAsString());
	}

	@Test
	public void passesRedirectsOn() throws Exception {
		JsonObject answer = makeRequest(web.url("/moved"));
		// The operation does not follow the 302, so the answer holds the redirect's own status and
		// Location.
		assertEquals(302, answer.get("rc").getAsInt());
		assertEquals("/data", answer.getAsJsonObject("headers").getAsJsonArray("location").get(0).getAsString());
	}
}
