package com.ibm.ram.applet.visualbrowse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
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
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * A search's reply becomes asset sprites on the canvas, joined where the assets are related.
 */
public class SearchToCanvasTest {

	private FakeServer server;

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	@Test
	public void searchReplyBecomesAssetElements() throws Exception {
		server = new FakeServer();
		// Replies are taken in order: the first answers A's search, the second B's.
		server.reply("/ram/findAssets/", FakeServer.searchReply(FakeServer.asset("A", "Payment service", "B")));
		server.reply("/ram/findAssets/", FakeServer.searchReply(FakeServer.asset("B", "Payment WSDL")));
		CanvasController controller = new CanvasController(new NavigationPanel(), new URL(server.getServerURL()));
		controller.setCanvasModel(new AbstractCanvasModel() {
		}, true);

		// Depth 0 fetches only the asset itself, so two calls mean exactly two searches.
		controller.addAssetToCanvas("A", "1.0", false, 0, false);
		controller.addAssetToCanvas("B", "1.0", false, 0, false);

		// the search asks for the asset by its unique id
		List<FakeServer.Request> searches = server.requests("/ram/findAssets/");
		assertEquals(2, searches.size());
		assertEquals("POST", searches.get(0).method);
		SearchResponse.SearchRequest request = JsonUtil.getGson().fromJson(searches.get(0).body, SearchResponse.SearchRequest.class);
		assertEquals(SearchUtil.getUniqueAssetQuery(new AssetIdentification("A", "1.0", false)), request.getTextQueries().get(0));

		List<CanvasSprite> sprites = controller.getCanvasModel().getVisibleElements();
		// The bond is added when B arrives, so the sprites run asset, bond, asset.
		assertEquals(3, sprites.size());
		ExplorerAssetElement a = (ExplorerAssetElement) sprites.get(0);
		BondElement bond = (BondElement) sprites.get(1);
		ExplorerAssetElement b = (ExplorerAssetElement) sprites.get(2);
		assertEquals("Payment service", a.getInfo().getName());
		assertEquals("Payment WSDL", b.getInfo().getName());
		assertEquals(4, a.getType());
		// The bond's first element is the newly added B and its second is A.
		assertSame(b, bond.getElementA());
		assertSame(a, bond.getElementB());
		// The URL is relative and starts with the GUID and version. The message shows the actual
		// URL if it doesn't match.
		assertTrue(a.getDetailsURL(), a.getDetailsURL().startsWith("assetDetail/generalDetails.faces?guid=A&v=1.0"));
	}
}
