package com.ibm.ram.internal.jaxb.util;

import static org.junit.Assert.assertEquals;

import com.ibm.ram.internal.jaxb.AssetID;

import org.junit.Test;

public class JAXBLinksUtilTest {

	@Test
	public void assetHrefsGiveTheIdentifiersBack() {
		AssetID id = new AssetID("guid 1/a", "1.0 beta");
		String href = JAXBLinksUtil.getAssetHref(id);
		// The space becomes %20 and "/" becomes %2F, so the GUID stays one path segment.
		assertEquals("internal/assets/guid%201%2Fa/1.0%20beta", href);
		// The prefix and the ".json" extension are stripped, and the result stays encoded.
		assertEquals("guid%201%2Fa/1.0%20beta", JAXBLinksUtil.getAssetIdentifier(href + ".json"));

		// The OSLC URL must decode back to the original GUID and version.
		AssetID read = JAXBLinksUtil.getAssetID(JAXBLinksUtil.getOSLCAssetURL(id));
		assertEquals(id.getGUID(), read.getGUID());
		assertEquals(id.getVersion(), read.getVersion());
	}

	@Test
	public void workflowIdentifierFromWorkflowActionAndStateHrefs() {
		// A workflow href with an ".xml" extension, an action href and a state href must all give
		// the same workflow id.
		assertEquals(RetireWorkflow.ID, JAXBLinksUtil.getWorkflowIdentifier(RetireWorkflow.HREF + ".xml"));
		assertEquals(RetireWorkflow.ID, JAXBLinksUtil.getWorkflowIdentifier(RetireWorkflow.RetireAction.HREF));
		assertEquals(RetireWorkflow.ID, JAXBLinksUtil.getWorkflowIdentifier(RetireWorkflow.RetiredState.HREF));
		assertEquals(RetireWorkflow.RetireAction.ID, JAXBLinksUtil.getActionIdentifier(RetireWorkflow.RetireAction.HREF));
		assertEquals(RetireWorkflow.RetiredState.ID, JAXBLinksUtil.getStateIdentifier(RetireWorkflow.RetiredState.HREF));
	}
}
