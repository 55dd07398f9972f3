/*
 * Checks that JAXBLinksUtil builds and parses the hrefs of assets, workflows, actions and states,
 * and that JAXButil.partialUpdate copies only the properties its options select.
 */
package com.ibm.ram.internal.jaxb.util;

import static org.junit.Assert.assertEquals;

import com.ibm.ram.internal.jaxb.Artifact;
import com.ibm.ram.internal.jaxb.AssetID;

import org.junit.Test;

public class JAXBLinksUtilTest {

	@Test
	public void assetHrefsGiveTheIdentifiersBack() {
		AssetID id = new AssetID("guid 1/a", "1.0 beta");
		String href = JAXBLinksUtil.getAssetHref(id);
		// Each identifier is percent-encoded on its own, with a space as %20 and the slash in the
		// GUID as %2F, so the GUID still reads as one path segment.
		assertEquals("internal/assets/guid%201%2Fa/1.0%20beta", href);
		// The ".json" suffix is stripped, and the identifier stays encoded.
		assertEquals("guid%201%2Fa/1.0%20beta", JAXBLinksUtil.getAssetIdentifier(href + ".json"));

		// A round trip through the OSLC URL must decode both values back to the original GUID and
		// version.
		AssetID read = JAXBLinksUtil.getAssetID(JAXBLinksUtil.getOSLCAssetURL(id));
		assertEquals(id.getGUID(), read.getGUID());
		assertEquals(id.getVersion(), read.getVersion());
	}

	@Test
	public void workflowIdentifierFromWorkflowActionAndStateHrefs() {
		// The workflow id is found the same way in the workflow href with ".xml", and in the hrefs
		// of one of its actions and one of its states.
		assertEquals(RetireWorkflow.ID, JAXBLinksUtil.getWorkflowIdentifier(RetireWorkflow.HREF + ".xml"));
		assertEquals(RetireWorkflow.ID, JAXBLinksUtil.getWorkflowIdentifier(RetireWorkflow.RetireAction.HREF));
		assertEquals(RetireWorkflow.ID, JAXBLinksUtil.getWorkflowIdentifier(RetireWorkflow.RetiredState.HREF));
		assertEquals(RetireWorkflow.RetireAction.ID, JAXBLinksUtil.getActionIdentifier(RetireWorkflow.RetireAction.HREF));
		assertEquals(RetireWorkflow.RetiredState.ID, JAXBLinksUtil.getStateIdentifier(RetireWorkflow.RetiredState.HREF));
	}

	/**
	 * A partial update takes over each property it is told to, not only the first.
	 */
	@Test
	public void partialUpdateCopiesEachChosenProperty() {
		Artifact full = new Artifact();
		full.setName("old.txt");
		Artifact partial = new Artifact();
		partial.setContent("new content");
		partial.setMimeType("text/plain");
		partial.setName("new.txt");
		// With only the first two flags true, content and MIME type are copied and the name stays
		// as it was, even though the partial artifact sets one.
		JAXButil.partialUpdate(full, partial, new ArtifactPropOptions(true, true, false, false, false, false));
		assertEquals("new content", full.getContent());
		assertEquals("text/plain", full.getMimeType());
		assertEquals("old.txt", full.getName());
	}
}
