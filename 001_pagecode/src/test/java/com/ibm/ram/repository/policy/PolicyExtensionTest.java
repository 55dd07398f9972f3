package com.ibm.ram.repository.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ram.common.data.CommunityInformation;
import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.defaultprofile.DefaultprofileFactory;
import com.ibm.ram.extension.PolicyGovernor;
import com.ibm.ram.policy.Policy;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.AssetReviews;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.extension.ExtensionManager;
import com.ibm.ram.repository.review.ReviewConstants;
import com.ibm.ram.repository.review.Utilities;
import com.ibm.ram.repository.review.ramdefault.ReviewConfiguration;
import com.ibm.ram.repository.review.ramdefault.UserAndUserGroupConfiguration;
import com.ibm.ram.repository.sdo.ExtensionPoint;
import com.ibm.ram.repository.sdo.ExtensionPointKind;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.RAMEntitlementException;
import com.ibm.ram.repository.security.SecurityManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import pagecode.admin.group.CreateReview;

/**
 * A policy governor uploaded as a custom extension: its class is loaded from the jar (which the class
 * path does not have), a class that is no governor or is not in the jar is refused, and its policy,
 * attached to a community's policy process that runs on submission, runs when an asset is submitted;
 * the result is kept with the asset's review. Removing the extension removes its policies. A jar
 * given to an extension, first or new, is kept while its class loader is in use.
 */
public class PolicyExtensionTest {

	private static final IUser admin = SecurityManager.getManager().getUser(
			ConfigurationManager.getInstance().getProperty("com.ibm.ram.repository.administrator")); //$NON-NLS-1$

	private static final IUser alice = SecurityManager.getManager().getUser("alice"); //$NON-NLS-1$

	/**
	 * The slash form is how class files name classes, so it is the form searched for in the bytes.
	 */
	private static final String TEMPLATE = "com/ibm/ram/repository/policy/EchoGovernorTemplate"; //$NON-NLS-1$

	/** the template's name with another word of the same length, so the class files stay valid */
	private static final String UPLOADED = "com/ibm/ram/repository/policy/EchoGovernorUploaded"; //$NON-NLS-1$

	/**
	 * The binary name the class is loaded by: com.ibm.ram.repository.policy.EchoGovernorUploaded.
	 */
	private static final String GOVERNOR = UPLOADED.replace('/', '.');

	private static byte[] jar;

	@BeforeClass
	public static void storage() throws Exception {
		File temp = Files.createTempDirectory("policies").toFile(); //$NON-NLS-1$
		System.setProperty("com.ibm.ram.storage.folder", new File(temp, "storage").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// Both the outer class and Echo are renamed, as each class file names the other.
		for (String suffix : new String[] { "", "$Echo" }) { //$NON-NLS-1$ //$NON-NLS-2$
			zip.putNextEntry(new ZipEntry(UPLOADED + suffix + ".class")); //$NON-NLS-1$
			zip.write(renamed(TEMPLATE + suffix + ".class")); //$NON-NLS-1$
		}
		zip.close();
		jar = bytes.toByteArray();
	}

	/**
	 * @return the class file with the template's name replaced by the uploaded one
	 */
	private static byte[] renamed(String resource) throws Exception {
		// Read from the test class path, where the template is compiled.
		InputStream in = PolicyExtensionTest.class.getClassLoader().getResourceAsStream(resource);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;) {
			out.write(b);
		}
		in.close();
		byte[] bytes = out.toByteArray();
		byte[] from = TEMPLATE.getBytes("UTF-8"); //$NON-NLS-1$
		byte[] to = UPLOADED.getBytes("UTF-8"); //$NON-NLS-1$
		// Every occurrence is overwritten in place. The class file stores each name with its
		// length, so a name of another byte count would corrupt it.
		for (int i = 0; i + from.length <= bytes.length; i++) {
			boolean match = true;
			for (int j = 0; match && j < from.length; j++) {
				match = bytes[i + j] == from[j];
			}
			if (match) {
				// The new name does not contain the old one, so overwriting the array being
				// scanned cannot create a new match.
				System.arraycopy(to, 0, bytes, i, to.length);
			}
		}
		return bytes;
	}

	/**
	 * Each upload reads the same jar bytes from a fresh stream.
	 */
	private static ExtensionPoint upload(IUser user, String className) throws Exception {
		return ExtensionManager.getInstance().createExtensionPoint(user, Locale.ENGLISH, null, className,
				ExtensionPointKind.POLICY_GOVERNOR_LITERAL, "echo.jar", new ByteArrayInputStream(jar)); //$NON-NLS-1$
	}

	/**
	 * Finds the uploaded governor by class name, or null once its extension is removed.
	 */
	private static PolicyGovernor governor() {
		for (PolicyGovernor governor : PolicyManager.SOLE_INSTANCE.createExternalPolicyGovernors()) {
			if (governor.getClass().getName().equals(GOVERNOR)) {
				return governor;
			}
		}
		return null;
	}

	@Test
	public void governorFromTheJarRunsOnSubmission() throws Exception {
		try {
			Class.forName(GOVERNOR);
			fail("the governor must come from the jar only"); //$NON-NLS-1$
		} catch (ClassNotFoundException expected) {
		}
		try {
			upload(alice, GOVERNOR);
			fail();
		} catch (RAMEntitlementException e) {
			// the repository administrator only
		}
		ExtensionPoint extension = upload(admin, GOVERNOR);
		assertEquals("Echo governor", extension.getName()); //$NON-NLS-1$
		// The class name is stored as the extension's configuration.
		assertEquals(GOVERNOR, extension.getConfiguration());
		try {
			upload(admin, GOVERNOR);
			fail();
		} catch (IRepositoryAccess.CollisionDetectedException e) {
			// there already
		}
		try {
			upload(admin, GOVERNOR + "$Echo"); //$NON-NLS-1$
			fail();
		} catch (ClassCastException e) {
			// a policy, not a governor
		}
		try {
			upload(admin, "com.ibm.ram.repository.policy.Missing"); //$NON-NLS-1$
			fail();
		} catch (ClassNotFoundException e) {
			// not in the jar
		}

		PolicyGovernor governor = governor();
		// A class loader other than the test's shows the governor was loaded from the jar.
		assertNotSame(getClass().getClassLoader(), governor.getClass().getClassLoader());
		Policy echo = governor.getAssetPolicies()[0];
		assertEquals("ECHO", echo.getID()); //$NON-NLS-1$
		String reference = PolicyManager.SOLE_INSTANCE.getReference(echo);
		// A policy's reference is the extension id, a colon and the policy's ID, for example
		// "7:ECHO".
		assertEquals(extension.getId() + ":ECHO", reference); //$NON-NLS-1$
		// the jar is kept as an asset only its uploader finds
		IAsset jarAsset = AssetManager.getInstance().getAsset(admin, extension.getExtAssetID().intValue());
		assertEquals("echo.jar", jarAsset.getName()); //$NON-NLS-1$
		try {
			AssetManager.getInstance().getAsset(alice, extension.getExtAssetID().intValue());
			fail();
		} catch (RAMEntitlementException e) {
			// hidden
		}

		// a policy process of a community runs ECHO, configured to fail, when an asset is submitted
		ResourceGroup community = SecurityManager.getManager().createGroup(admin,
				"Policies " + UniqueIDGenerator.getUniqueID(), null, new String[0]); //$NON-NLS-1$
		UserAndUserGroupConfiguration config = new UserAndUserGroupConfiguration(ReviewConstants.PROCESS_TYPE_POLICY);
		config.setName("Echo on submit"); //$NON-NLS-1$
		config.addCondition(null, null);
		config.setPolicies(new Policy[] { echo });
		// ECHO gets code 2, so its result must carry return code 2.
		config.getPolicyConfigs().put("ECHO", Collections.singletonMap("code", "2")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		config.setRunPolicies(ReviewConfiguration.EVENT_SUBMIT, true);
		CreateReview.createReviewProcess(admin, IRepositoryAccess.FACTORY.getInstance(), community, -1,
				Utilities.encodeToString(config.serialize()), -1);

		ManifestBuilder builder = new ManifestBuilder(DefaultprofileFactory.eINSTANCE.createAsset());
		builder.getManifest().setId(UniqueIDGenerator.getUniqueID());
		builder.setName("Checked"); //$NON-NLS-1$
		builder.setVersion("1.0"); //$NON-NLS-1$
		CommunityInformation information = new CommunityInformation();
		information.setId(community.getId());
		builder.setCommunity(information);
		IAsset asset = AssetManager.getInstance().submitAssetAsDraft(alice, builder, ManagementStyle.STANDARD_LITERAL, null,
				null);
		assertFalse(Utilities.isAssetSubjectToLegacyReviewProcess(builder, community, null)); // no review, policies only

		AssetReviews reviews = AssetManager.getInstance().getAssetReviews(alice, asset);
		assertEquals(1, reviews.getReviewInstances().size());
		// No review instance is current, yet one instance holds the policy results.
		assertEquals(-1, reviews.getCurrentReviewInstanceID());
		AssetReviews.AssetPolicyComplianceResult[] results = reviews.getAssetPolicyComplianceResultMetrics(reviews
				.getReviewInstances().get(0).getMetricID());
		assertEquals(1, results.length);
		assertEquals(2, results[0].getResult().getReturnCode());
		assertEquals("asset " + asset.getId(), results[0].getResult().getMessage()); //$NON-NLS-1$

		// removed with its jar and its policies
		ExtensionManager.getInstance().deleteExtensionPoint(admin, extension.getId());
		// Removing the extension takes away the governor, its policy reference and the jar asset.
		assertNull(governor());
		assertNull(PolicyManager.SOLE_INSTANCE.getPolicy(reference));
		try {
			AssetManager.getInstance().getAsset(admin, extension.getExtAssetID().intValue());
			fail();
		} catch (IRepositoryAccess.AssetNotFoundException e) {
			// deleted
		}
		try {
			ExtensionManager.getInstance().deleteExtensionPoint(admin, extension.getId());
			fail();
		} catch (IRepositoryAccess.ExtensionPointNotFoundException e) {
			// gone
		}
		// The community's process stays, but ECHO is gone from its policies.
		assertTrue(ReviewConfiguration.create(Utilities.decodeXML(IRepositoryAccess.FACTORY.getInstance().getReviewProcesses(
				community).getReviewProcesses().get(0).getReviewInfoXML())).getPolicies().length == 0);
	}

	/**
	 * What the jar holds besides the classes loaded already (such as a governor's message bundle)
	 * is read from it after the upload and after a new jar.
	 */
	@Test
	public void jarKeptForItsLoader() throws Exception {
		// Reading a resource through the governor's loader needs the jar; this is checked after
		// the upload and again after the jar is replaced.
		ExtensionPoint extension = upload(admin, GOVERNOR);
		try {
			assertNotNull(governor().getClass().getClassLoader().getResourceAsStream(UPLOADED + "$Echo.class")); //$NON-NLS-1$
			ExtensionManager.getInstance().updateExtensionPoint(admin, Locale.ENGLISH, extension.getId(), "echo2.jar", //$NON-NLS-1$
					new ByteArrayInputStream(jar));
			// After the new jar, governor() gives the governor whose loader must still read from a
			// jar.
			assertNotNull(governor().getClass().getClassLoader().getResourceAsStream(UPLOADED + "$Echo.class")); //$NON-NLS-1$
		} finally {
			// Deleted in finally, as uploading the same class again while it exists is refused as
			// a collision.
			ExtensionManager.getInstance().deleteExtensionPoint(admin, extension.getId());
		}
	}
}
