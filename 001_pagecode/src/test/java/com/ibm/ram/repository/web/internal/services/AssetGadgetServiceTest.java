package com.ibm.ram.repository.web.internal.services;

import static org.junit.Assert.assertEquals;

import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.defaultprofile.DefaultprofileFactory;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.core.LibraryTest;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SecurityManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The gadgets of an asset, through the service the asset's page calls.
 */
public class AssetGadgetServiceTest {

	/**
	 * Of two gadgets, the first is removed: the other is numbered 0 again, and its settings are saved
	 * at that index.
	 */
	@Test
	public void gadgetsRenumberedWhenOneIsRemoved() throws Exception {
		// Storage is set up first, so the asset and its gadgets are kept under the test storage.
		LibraryTest.storage();
		IUser alice = SecurityManager.getManager().getUser("alice"); //$NON-NLS-1$
		ManifestBuilder builder = new ManifestBuilder(DefaultprofileFactory.eINSTANCE.createAsset());
		builder.getManifest().setId(UniqueIDGenerator.getUniqueID());
		builder.setName("Gadgets"); //$NON-NLS-1$
		builder.setVersion("1.0"); //$NON-NLS-1$
		Map<String, String> parameters = new HashMap<String, String>();
		// One map is reused for every call. guid and v pick the asset, and url and index pick the
		// gadget. Each call sees whatever was put before it.
		parameters.put("guid", AssetManager.getInstance().submitAssetAsDraft(alice, builder, ManagementStyle.STANDARD_LITERAL, //$NON-NLS-1$
				null, null).getId());
		parameters.put("v", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
		AssetGadgetService service = new AssetGadgetService();
		parameters.put("url", "http://example.org/one.xml"); //$NON-NLS-1$ //$NON-NLS-2$
		// The gadgets are added in order, one.xml and then two.xml, at indexes 0 and 1.
		service.addGadget(alice, parameters);
		parameters.put("url", "http://example.org/two.xml"); //$NON-NLS-1$ //$NON-NLS-2$
		service.addGadget(alice, parameters);

		parameters.put("url", "http://example.org/one.xml"); //$NON-NLS-1$ //$NON-NLS-2$
		parameters.put("index", "0"); //$NON-NLS-1$ //$NON-NLS-2$
		// The gadget at index 0 is removed, together with its URL.
		assertEquals(200, service.removeGadget(alice, parameters).statusCode);
		List<AssetGadgetService.Gadget> gadgets = service.getGadgets(alice, parameters);
		assertEquals(1, gadgets.size());
		// The remaining gadget, two.xml, moves from index 1 to 0.
		assertEquals(0, gadgets.get(0).index);

		parameters.put("url", "http://example.org/two.xml"); //$NON-NLS-1$ //$NON-NLS-2$
		parameters.put("settings", "{\"color\":\"red\"}"); //$NON-NLS-1$ //$NON-NLS-2$
		// index is still "0", so the settings must reach two.xml at its new index and be read back
		// from there.
		assertEquals(200, service.saveSettings(alice, parameters).statusCode);
		assertEquals("{\"color\":\"red\"}", service.getSettings(alice, parameters)); //$NON-NLS-1$
	}
}
