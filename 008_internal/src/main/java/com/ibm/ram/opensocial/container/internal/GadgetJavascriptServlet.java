package com.ibm.ram.opensocial.container.internal;

import com.ibm.ram.opensocial.internal.ServletUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers the script URL that {@link RenderOperation} puts in a gadget's page,
 * .../gadgetJavascript/&lt;feature&gt;:&lt;feature&gt;...: the scripts of the features and of the
 * features they need, each after those it needs. Unknown features are left out.
 */
public class GadgetJavascriptServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		StringBuilder script = new StringBuilder();
		Set<String> added = new HashSet<String>();
		String path = req.getPathInfo();
		if (path != null) {
			// Only the last path segment counts: ".../gadgetJavascript/a:b" asks for a and b.
			for (String id : path.substring(path.lastIndexOf('/') + 1).split(":")) { //$NON-NLS-1$
				add(id, added, script);
			}
		}
		resp.setContentType("text/javascript"); //$NON-NLS-1$
		Writer writer = ServletUtil.negotiateWriter(req, resp);
		try {
			writer.write(script.toString());
		} finally {
			writer.close();
		}
	}

	static void add(String id, Set<String> added, StringBuilder script) throws IOException {
		Feature feature = Feature.named(id);
		// The id is marked before recursing, so each script is added once and a cycle of
		// dependencies ends. An unknown id is skipped along with its dependencies.
		if (feature == null || !added.add(id)) {
			return;
		}
		for (String dependency : feature.getDependencies()) {
			add(dependency, added, script);
		}
		// The script is appended after the recursion, so each script follows those it needs.
		script.append(feature.getJavaScript()).append('\n');
	}
}
