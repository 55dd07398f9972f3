/*
 * Sends the accessor's visual lifecycle as JSON to the server's visual/lifecycle resource and
 * reads back the stored lifecycle. The lifecycle is taken from the accessor at construction, and
 * getVisualLifecycle makes the request and parses the reply.
 */
package com.ibm.ram.applet.lifecycle.net;

import com.ibm.ram.applet.common.net.ServerAccess;
import com.ibm.ram.applet.lifecycle.util.JSONUtilities;
import com.ibm.ram.internal.common.data.lifecycle.VisualLifecycle;
import com.ibm.ram.internal.common.util.VisualLifecycleAccessor;
import com.ibm.ram.internal.json.JsonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLDecoder;

public class SaveLifecycleResponse extends ServerAccess {
	public static final String URI = "visual/lifecycle";
	private VisualLifecycle visualLifecycle = null;
	
	public SaveLifecycleResponse(VisualLifecycleAccessor accessor){
		super(accessor, URI);	
		visualLifecycle = accessor.getVisualLifecycle();
	}
	
	public VisualLifecycle getVisualLifecycle() throws IOException {
		StringBuffer buf = null;
		
		if (visualLifecycle != null){
			InputStreamReader in = new InputStreamReader(getServerResponse(JSONUtilities.visualLifecycleToJSON(visualLifecycle)), "UTF-8");
				
			Reader r = new BufferedReader(in);
			int ch;
			buf = new StringBuffer();
			// Reads one character at a time until the stream returns -1 at its end.
			while ((ch = in.read()) > -1) {
				buf.append((char)ch);
			}
			r.close();	
		}
		
		String responseLifecycleJSON = "";
		// The reply is URL-decoded as UTF-8 before Gson turns it into a VisualLifecycle.
		responseLifecycleJSON = URLDecoder.decode(buf.toString(), "UTF-8");	
		
		VisualLifecycle responseLifecycle = JsonUtil.getGson().fromJson(responseLifecycleJSON, VisualLifecycle.class);
		return responseLifecycle;
	}	
}
