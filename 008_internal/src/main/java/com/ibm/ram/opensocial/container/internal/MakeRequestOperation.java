/*
 * Rewrites an HTTP response into a JSON envelope keyed by the request URI. The envelope holds the
 * status code and, unless the auth strategy records a failed authentication, the body text and the
 * set-cookie and location headers. The new entity replaces the original one on the same response
 * object.
 */
package com.ibm.ram.opensocial.container.internal;

import com.ibm.ram.internal.json.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;

public class MakeRequestOperation extends HTTPRequestOperation {

	@Override
	void processResponse(HttpResponse response) throws IOException {		
		Map<String,Object> json = new HashMap<String,Object>();
		json.put("rc", response.getStatusLine().getStatusCode());
		// When recordFailedAuth returns true, the body and headers are left out of the map.
		if (! authStrategy.recordFailedAuth(json)) {
			// toString reads the original entity fully, before it is replaced below.
			json.put("body", EntityUtils.toString(response.getEntity()));
			json.put("headers", jsonHeaders(response, "set-cookie", "location"));
		}
		Map root = Collections.singletonMap(request.getRequestLine().getUri(), json);
		String rootJson = JsonUtil.getGson().toJson(root);
		// The leading text makes the payload fail as plain JSON or as script, since "throw 1"
		// throws when evaluated, so the receiving client must strip it before parsing.
		ByteArrayEntity entity = new ByteArrayEntity(
				EncodingUtils.getBytes("throw 1; < don't be evil' >" + rootJson, "UTF-8"));
		entity.setContentType("application/json");		
		response.setEntity(entity);
	}


	/**
	 * Copies only the listed headers that are present, keeping every value of a repeated header in
	 * order; absent names are left out rather than mapped to empty lists.
	 */
	static Map<String,List<String>> jsonHeaders(HttpResponse r, String... names) {
		Map<String,List<String>> result = new HashMap<String,List<String>>(); 
		for (String name : names) {
			if (r.containsHeader(name)) {
				List<String> lv = new ArrayList<String>();
				for (Header h : r.getHeaders(name)) {
					lv.add(h.getValue());
				}
				result.put(name,lv);
			}
		}
		return result;
	}
	
}
