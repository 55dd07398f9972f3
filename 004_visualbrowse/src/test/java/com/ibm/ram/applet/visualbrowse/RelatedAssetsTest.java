/*
 * Checks that adding an asset with one level of relations makes exactly one further search for all
 * of its related assets together, and places them around it. The fake server's second queued reply
 * answers that level query. Because the last reply repeats, it also answers any later search, so a
 * second level would show up as an extra request. The canvas fills in over time, so the test polls
 * the model before asserting.
 */
package com.ibm.ram.applet.visualbrowse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ram.applet.common.model.AbstractCanvasModel;
import com.ibm.ram.applet.common.sprite.CanvasSprite;
import com.ibm.ram.applet.visualbrowse.controller.CanvasController;
import com.ibm.ram.applet.visualbrowse.net.SearchResponse;
import com.ibm.ram.applet.visualbrowse.sprite.BondElement;
import com.ibm.ram.applet.visualbrowse.sprite.ExplorerAssetElement;
import com.ibm.ram.applet.visualbrowse.swing.NavigationPanel;
import com.ibm.ram.common.data.AssetIdentification;
import com.ibm.ram.internal.common.util.SearchUtil;
import com.ibm.ram.internal.json.JsonUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * An asset's related assets are found with one query and put around it, one level deep.
 */
public class RelatedAssetsTest {

	private FakeServer server;

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	@Test
	public void relatedAssetsExpandedOneLevel() throws Exception {
		server = new FakeServer();
		server.reply("/ram/findAssets/", FakeServer.searchReply(FakeServer.asset("A", "Payment service", "B", "C")));
		// B and C are related to further assets, which one level leaves out
		server.reply("/ram/findAssets/", FakeServer.searchReply(FakeServer.asset("B", "Payment WSDL", "A", "D"),
				FakeServer.asset("C", "Billing component", "E")));
		CanvasController controller = new CanvasController(new NavigationPanel(), new URL(server.getServerURL()));
		controller.setCanvasModel(new AbstractCanvasModel() {
		}, true);

		controller.addAssetToCanvas("A", "1.0", false, 1, false);

		List<ExplorerAssetElement> assets = new ArrayList<ExplorerAssetElement>();
		int bonds = 0;
		// Recounts assets and bonds every 50 ms for up to 10 s, and stops once three assets are
		// seen.
		for (long end = System.currentTimeMillis() + 10000; assets.size() < 3 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			assets.clear();
			bonds = 0;
			for (CanvasSprite sprite : controller.getCanvasModel().getVisibleElements()) {
				if (sprite instanceof ExplorerAssetElement)
					assets.add((ExplorerAssetElement) sprite);
				else if (sprite instanceof BondElement)
					bonds++;
			}
		}
		// Gives any further search time to reach the server before the requests are counted below.
		Thread.sleep(500);

		assertEquals(3, assets.size());
		assertEquals("Payment service", assets.get(0).getInfo().getName());
		assertEquals(2, bonds);
		// one query for the level: the related assets of A
		List<FakeServer.Request> searches = server.requests("/ram/findAssets/");
		assertEquals(2, searches.size());
		SearchResponse.SearchRequest level = JsonUtil.getGson().fromJson(searches.get(1).body, SearchResponse.SearchRequest.class);
		// The related ids are joined with OR in relationship order, B then C, each as a unique
		// asset query on version 1.0.
		assertEquals(SearchUtil.getUniqueAssetQuery(new AssetIdentification("B", "1.0", false)) + " OR "
				+ SearchUtil.getUniqueAssetQuery(new AssetIdentification("C", "1.0", false)), level.getTextQueries().get(0));
		// placed around A
		for (ExplorerAssetElement related : assets.subList(1, 3)) {
			// Uses each related asset's target position, which must lie at a Manhattan distance of
			// more than 100 from A.
			assertTrue(Math.abs(related.getTargetX() - assets.get(0).getX()) + Math.abs(related.getTargetY() - assets.get(0).getY()) > 100);
		}
	}
}
