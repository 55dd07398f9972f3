package com.ibm.ram.repository.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ram.common.emf.AssetRelationshipKind;
import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.DeltaAssetFileBuilder;
import com.ibm.ram.common.util.InputStreamInformation;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.defaultprofile.Artifact;
import com.ibm.ram.defaultprofile.DefaultprofileFactory;
import com.ibm.ram.internal.rest.RequestStatus;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.IUserInformation;
import com.ibm.ram.repository.security.RAMEntitlementException;
import com.ibm.ram.repository.security.SecurityManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Timestamp;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Assets submitted with their contents, read back, updated, given new versions and kept from users
 * without the right, as the submit wizard and the download servlet do it.
 */
public class AssetManagerTest {

	private static final AssetManager manager = AssetManager.getInstance();

	/**
	 * alice submits every asset in these tests, so she owns them; bob is another signed-in user
	 * who owns none.
	 */
	private static final IUser alice = SecurityManager.getManager().getUser("alice"); //$NON-NLS-1$

	private static final IUser bob = SecurityManager.getManager().getUser("bob"); //$NON-NLS-1$

	private static File temp;

	@BeforeClass
	public static void storage() throws IOException {
		// Storage goes under a fresh temp directory, and the deltas are created under the same
		// directory.
		temp = Files.createTempDirectory("assets").toFile(); //$NON-NLS-1$
		System.setProperty("com.ibm.ram.storage.folder", new File(temp, "storage").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Puts a file's content in the delta, as the wizard's upload does.
	 */
	private static File addFile(DeltaAssetFileBuilder delta, String path, String name, String content) throws IOException {
		// The stream is closed before the file goes into the delta, so the length and time the
		// caller reads next are final.
		File file = delta.createArtifactFile(path, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(content.getBytes("UTF-8")); //$NON-NLS-1$
		out.close();
		delta.addFileToDelta(file);
		return file;
	}

	/**
	 * Alice submits an asset with the file docs/a.txt ("hello world") and a URL artifact.
	 */
	static IAsset submit(String name) throws Exception {
		ManifestBuilder builder = new ManifestBuilder(DefaultprofileFactory.eINSTANCE.createAsset());
		builder.getManifest().setId(UniqueIDGenerator.getUniqueID());
		builder.setName(name);
		builder.setVersion("1.0"); //$NON-NLS-1$
		DeltaAssetFileBuilder delta = new DeltaAssetFileBuilder(temp, false);
		Artifact docs = builder.addArtifactFolder(null, "docs"); //$NON-NLS-1$
		File file = addFile(delta, "/docs", "a.txt", "hello world"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Size and time come from the written file, so the manifest entry matches the content in
		// the delta.
		builder.addArtifact(docs, "a.txt", null, file.length(), new Timestamp(file.lastModified())); //$NON-NLS-1$
		builder.addArtifactUrl(null, "home", "http://example.org/"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			return manager.submitAssetAsDraft(alice, builder, ManagementStyle.STANDARD_LITERAL, delta, null);
		} finally {
			// The manager reads the delta's files during the submit, so the delta is closed only
			// after it, whether or not the submit succeeded.
			delta.close();
		}
	}

	/**
	 * Reads to the end of the stream, closes it through the information object, and decodes as
	 * UTF-8, the encoding addFile writes.
	 */
	static String content(InputStreamInformation information) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = information.getIs().read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		information.closeIs();
		return out.toString("UTF-8"); //$NON-NLS-1$
	}

	private static String download(IUser user, IAsset asset, String path, String name) throws Exception {
		return content(manager.downloadArtifact(user, asset, path, name, RequestStatus.ALWAYS_RETURN_STATUS, true));
	}

	@Test
	public void submittedAndReadBack() throws Exception {
		IAsset submitted = submit("Parser"); //$NON-NLS-1$

		// bob did not submit the asset yet reads it: a new asset is open to every signed-in user
		// until permissions are set.
		IAsset asset = manager.getAsset(bob, submitted.getId(), "1.0", false); //$NON-NLS-1$
		assertEquals("Parser", asset.getName()); //$NON-NLS-1$
		// A draft just submitted has state id 1.
		assertEquals(1, asset.getStateId());
		assertEquals("/docs", asset.getArtifact("/docs", "a.txt").getPath()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertNull(asset.getArtifact("/", "docs")); // a folder has no content //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("http://example.org/", asset.getManifestAccessor().getArtifact("/", "home").getReference().getValue()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("hello world", download(bob, asset, "/docs", "a.txt")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("1.0", manager.getAsset(bob, submitted.getId(), "", false).getVersion()); // the latest //$NON-NLS-1$ //$NON-NLS-2$
		try {
			manager.getAsset(bob, submitted.getId(), "9.9", false); //$NON-NLS-1$
			fail();
		} catch (IRepositoryAccess.AssetNotFoundException e) {
			// no such version
		}

		ManifestBuilder nameless = submitted.getManifestBuilder(1);
		// A name of only a space counts as no name.
		nameless.setName(" "); //$NON-NLS-1$
		try {
			manager.submitAssetAsDraft(alice, nameless, ManagementStyle.STANDARD_LITERAL, null, null);
			fail();
		} catch (AssetManager.ValidationException e) {
			// an asset needs a name
		}
	}

	@Test
	public void updatedAndGivenANewVersion() throws Exception {
		IAsset asset = submit("Scanner"); //$NON-NLS-1$
		ManifestBuilder builder = asset.getManifestBuilder(0);
		builder.setName("Scanner 2"); //$NON-NLS-1$
		DeltaAssetFileBuilder delta = new DeltaAssetFileBuilder(temp, true);
		File file = addFile(delta, "/", "b.txt", "second"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		builder.addArtifact(null, "b.txt", null, file.length(), new Timestamp(file.lastModified())); //$NON-NLS-1$
		try {
			// The refused update must leave the asset unchanged; otherwise alice's update next
			// would be taken as a collision.
			manager.updateAsset(bob, asset, builder, true, delta, 274, null, null);
			fail();
		} catch (RAMEntitlementException e) {
			// only the owner and the administrator update
		}
		IAsset updated = manager.updateAsset(alice, asset, builder, true, delta, 274, "b added", null); //$NON-NLS-1$
		delta.close();
		try {
			manager.updateAsset(alice, asset, asset.getManifestBuilder(0), true, null, 274, null, null);
			fail();
		} catch (IRepositoryAccess.CollisionDetectedException e) {
			// asset was read before the update
		}

		IAsset read = manager.getAsset(bob, asset.getId(), "1.0", false); //$NON-NLS-1$
		assertEquals("Scanner 2", read.getName()); //$NON-NLS-1$
		assertEquals("hello world", download(bob, read, "/docs", "a.txt")); // kept from before //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The root can be given as "" or as "/"; this call and the one for version 2.0 reach the
		// same file.
		assertEquals("second", download(bob, read, "", "b.txt")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		ManifestBuilder next = updated.getManifestBuilder(2);
		// After the update the builder requires a new version, so the next change is stored as
		// 2.0.
		assertTrue(next.getNewVersionRequired());
		next.setVersion("2.0"); //$NON-NLS-1$
		IAsset version2 = manager.createNewVersionAssetAsDraft(alice, next, ManagementStyle.STANDARD_LITERAL, null, null, updated);
		// A new version keeps the asset's id; only the version differs.
		assertEquals(asset.getId(), version2.getId());
		assertEquals("second", download(bob, version2, "/", "b.txt")); // taken from 1.0 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		AbstractSearchAsset[] versions = manager.getAssetVersions(asset.getId(), bob);
		assertEquals(2, versions.length);
		// The list has 1.0 first and 2.0 last.
		assertEquals("2.0", versions[1].getVersion()); //$NON-NLS-1$
		// A null version, like "" earlier, gives the latest.
		assertEquals("2.0", manager.getAsset(bob, asset.getId(), null, false).getVersion()); //$NON-NLS-1$
		try {
			manager.createNewVersionAssetAsDraft(alice, updated.getManifestBuilder(2), ManagementStyle.STANDARD_LITERAL, null, null, updated);
			fail();
		} catch (IRepositoryAccess.AssetAlreadyExistsException e) {
			// 1.0 is stored already
		}
	}

	@Test
	public void downloadRefusedWithoutTheRight() throws Exception {
		IAsset asset = submit("Lexer"); //$NON-NLS-1$
		IUser carol = SecurityManager.getManager().getUser("carol"); //$NON-NLS-1$
		IUser admin = SecurityManager.getManager().getUser("admin"); //$NON-NLS-1$
		IUser anonymous = SecurityManager.getManager().loginUser(null);
		try {
			manager.downloadArtifact(anonymous, asset, "/docs", "a.txt", RequestStatus.ALWAYS_RETURN_STATUS, true); //$NON-NLS-1$ //$NON-NLS-2$
			fail();
		} catch (RAMEntitlementException e) {
			// only signed-in users
		}
		try {
			manager.changeAssetPermission(bob, asset, new IUserInformation[] { (IUserInformation) carol },
					new AssetRelationshipKind[] { AssetRelationshipKind.READ_LITERAL });
			fail();
		} catch (RAMEntitlementException e) {
			// bob does not own it
		}

		// only carol may use the asset now, and only read it
		manager.changeAssetPermission(alice, asset, new IUserInformation[] { (IUserInformation) carol },
				new AssetRelationshipKind[] { AssetRelationshipKind.READ_LITERAL });
		IAsset read = manager.getAsset(carol, asset.getId(), "1.0", false); //$NON-NLS-1$
		try {
			manager.downloadArtifact(carol, read, "/docs", "a.txt", RequestStatus.ALWAYS_RETURN_STATUS, true); //$NON-NLS-1$ //$NON-NLS-2$
			fail();
		} catch (RAMEntitlementException e) {
			// read only
		}
		try {
			manager.downloadAsset(carol, read, RequestStatus.ALWAYS_RETURN_STATUS, true);
			fail();
		} catch (RAMEntitlementException e) {
			// read only
		}
		try {
			manager.getAsset(bob, asset.getId(), "1.0", false); //$NON-NLS-1$
			fail();
		} catch (RAMEntitlementException e) {
			// not named
		}
		// Without the right, bob gets an empty list of versions rather than an exception.
		assertEquals(0, manager.getAssetVersions(asset.getId(), bob).length);
		// The owner and the administrator are not limited by carol's permission.
		assertEquals("hello world", download(alice, read, "/docs", "a.txt")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("hello world", download(admin, read, "/docs", "a.txt")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// carol's permission taken away: the asset is open to everybody signed in again
		manager.changeAssetPermission(alice, asset, new IUserInformation[] { (IUserInformation) carol },
				new AssetRelationshipKind[1]);
		assertEquals("hello world", download(bob, read, "/docs", "a.txt")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
