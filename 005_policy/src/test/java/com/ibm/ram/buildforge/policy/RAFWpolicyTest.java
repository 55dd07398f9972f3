/*
 * Each test adds a project through the shared fixture, configures a policy of a new governor for
 * it, runs test() and checks the return code, the message and the last build fired. Code 0 is
 * success; a library project gives 2 and fires nothing.
 */
package com.ibm.ram.buildforge.policy;

import static com.ibm.ram.buildforge.policy.BuildForgeFixture.addProject;
import static com.ibm.ram.buildforge.policy.BuildForgeFixture.configure;
import static com.ibm.ram.buildforge.policy.BuildForgeFixture.lastBuild;
import static com.ibm.ram.buildforge.policy.BuildForgeFixture.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.buildforge.services.client.dbo.Build;
import com.buildforge.services.client.dbo.Environment;
import com.buildforge.services.client.dbo.Project;
import com.ibm.ram.policy.Result;

import org.junit.Test;

/**
 * Runs the Build Forge policy against the in-memory Build Forge stand-in.
 */
public class RAFWpolicyTest {

	@Test
	public void setsGuidAndVersionAndFiresTheProject() throws Exception {
		// The fixture leaves RAM_GUID and RAM_VERSION empty, so the values checked below can only
		// come from the policy, taken from the asset id that configure sets.
		Environment env = addProject("nightly", false);
		RAFWpolicy policy = new RAFWpolicy(new BuildGovernor());
		configure(policy, "http://bf.example.com:3966", "nightly");

		Result result = policy.test();

		assertEquals(result.getMessage(), 0, result.getReturnCode());
		Environment stored = Environment.findByUuid(signedIn(), env.getUuid());
		assertEquals("guid-nightly", stored.getEntry("RAM_GUID").getParameterValue());
		assertEquals("1.2", stored.getEntry("RAM_VERSION").getParameterValue());
		Build build = lastBuild();
		assertEquals(Project.findByName(signedIn(), "nightly").getUuid(), build.getProjectUuid());
		assertEquals(6, build.getLevel());
		// The message must carry the build's tag and its page on the configured server, with the
		// build's uuid as bf_id.
		assertTrue(result.getMessage(), result.getMessage().contains(build.getTag()));
		assertTrue(result.getMessage(), result.getMessage().contains(
				"http://bf.example.com:3966/fullcontrol/index.php?mod=jobs&action=build.bom&bf_id=" + build.getUuid()));
	}

	@Test
	public void serverUrlWithoutPortUsesTheDefaultPort() {
		addProject("noport", false);
		RAFWpolicy policy = new RAFWpolicy(new BuildGovernor());
		// Scheme and host only; the run must still succeed without an explicit port.
		configure(policy, "http://bf.example.com", "noport");

		Result result = policy.test();

		assertEquals(result.getMessage(), 0, result.getReturnCode());
	}

	@Test
	public void libraryProjectFailsWithCodeTwo() {
		addProject("library", true);
		// Read before test(), because the fired builds are shared across tests; an unchanged last
		// build shows nothing was fired.
		Build before = lastBuild();
		RAFWpolicy policy = new RAFWpolicy(new BuildGovernor());
		configure(policy, "http://bf.example.com:3966", "library");

		Result result = policy.test();

		assertEquals(2, result.getReturnCode());
		assertTrue(result.getMessage(), result.getMessage().contains("library project"));
		assertEquals(before, lastBuild());
	}
}
