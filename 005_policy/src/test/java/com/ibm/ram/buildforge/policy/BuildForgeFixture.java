package com.ibm.ram.buildforge.policy;

import com.buildforge.services.client.api.APIClientConnection;
import com.buildforge.services.client.dbo.Build;
import com.buildforge.services.client.dbo.Environment;
import com.buildforge.services.client.dbo.Project;
import com.ibm.ram.internal.jaxb.Asset;
import com.ibm.ram.internal.jaxb.AssetID;
import com.ibm.ram.policy.AssetPolicy;
import com.ibm.ram.policy.PolicyContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sets up the in-memory Build Forge stand-in and a policy's settings for the tests. It uses no
 * class of this module, so the test that loads the policy from the jar can use it too.
 */
class BuildForgeFixture {

	/**
	 * Adds a project whose environment defines RAM_GUID and RAM_VERSION; returns the environment.
	 */
	static Environment addProject(String name, boolean library) {
		Environment env = new Environment(name + " env");
		// The entries are empty but present, because the policy needs the environment to define
		// both variables.
		env.addEntry("RAM_GUID", "");
		env.addEntry("RAM_VERSION", "");
		// Environments, projects and fired builds are kept in static state, so they persist across
		// every test in the same JVM.
		Environment.add(env);
		Project.add(new Project(name, library, env.getUuid()));
		return env;
	}

	/**
	 * Gives the policy the four settings and an asset, as the server does before test.
	 */
	static void configure(AssetPolicy policy, String server, String project) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("POL_ATTR_BF_SERVER", server);
		parameters.put("POL_ATTR_BF_PROJECT", project);
		parameters.put("POL_ATTR_BF_UID", "builder");
		// These must match the credentials signedIn() uses.
		parameters.put("POL_ATTR_BF_PASSWD", "secret");
		policy.setParameters(parameters);
		Asset asset = new Asset();
		// The asset id is "guid-" plus the project name, at version 1.2.
		asset.setId(new AssetID("guid-" + project, "1.2"));
		policy.setPolicyContext(new PolicyContext(asset));
	}

	static APIClientConnection signedIn() throws Exception {
		APIClientConnection conn = new APIClientConnection("bf.example.com");
		conn.authUser("builder", "secret");
		return conn;
	}

	static Build lastBuild() {
		List<Build> fired = Build.getFired();
		// Returns null when no build has fired. Otherwise it returns the last one in the list.
		return fired.isEmpty() ? null : fired.get(fired.size() - 1);
	}
}
