package com.ibm.ram.buildforge.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.buildforge.services.client.dbo.Project;
import com.ibm.ram.extension.PolicyGovernor;
import com.ibm.ram.policy.AssetPolicy;
import com.ibm.ram.policy.Result;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;

import org.junit.Test;

/**
 * Loads the governor from the built jar the way the server loads an uploaded extension: the jar in
 * its own class loader over the server's classes, the class by the name the administrator gives.
 * This module's classes are not on the class path of this run.
 */
public class BuildGovernorJarIT {

	private static final String GOVERNOR = "com.ibm.ram.buildforge.policy.BuildGovernor"; //$NON-NLS-1$

	@Test
	public void governorFromTheJarRunsItsPolicy() throws Exception {
		try {
			// If the class were on the test class path, the parent loader would supply it and the
			// loader check below would fail.
			Class.forName(GOVERNOR);
			fail("the governor must come from the jar only");
		} catch (ClassNotFoundException expected) {
		}
		File jar = new File(System.getProperty("policy.jar"));
		// PolicyGovernor comes from the parent loader, so the jar's governor casts to the same
		// interface the server uses.
		URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, PolicyGovernor.class.getClassLoader());
		try {
			// asSubclass throws ClassCastException if the loaded class does not implement that
			// PolicyGovernor.
			PolicyGovernor governor = loader.loadClass(GOVERNOR).asSubclass(PolicyGovernor.class).getDeclaredConstructor().newInstance();
			assertSame(loader, governor.getClass().getClassLoader());
			assertEquals("Build Forge", governor.getName(Locale.ENGLISH));

			AssetPolicy[] policies = governor.getAssetPolicies();
			assertEquals(1, policies.length);
			assertEquals("BFPOLICY", policies[0].getID());
			assertSame(governor, policies[0].getPolicyGovernor());
			assertEquals(4, policies[0].getConfigurationDetails(Locale.ENGLISH).length);

			// The fixture uses no class of this module, so it is usable even though the module's
			// classes are off the class path.
			BuildForgeFixture.addProject("from-jar", false);
			BuildForgeFixture.configure(policies[0], "http://bf.example.com:3966", "from-jar");
			Result result = policies[0].test();
			// A nonzero return code fails the test and shows the policy's message.
			assertEquals(result.getMessage(), 0, result.getReturnCode());
			assertEquals(Project.findByName(BuildForgeFixture.signedIn(), "from-jar").getUuid(), BuildForgeFixture.lastBuild().getProjectUuid());
		} finally {
			// Closing the loader releases the jar file.
			loader.close();
		}
	}
}
