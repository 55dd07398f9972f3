/*
 * Drives a CanvasController against a FakeServer on the loopback address, whose replies to
 * "/ram/findAssets/" are queued beforehand. The controller gets an empty anonymous
 * AbstractCanvasModel. Each test then checks two things: the requests the server logged, and the
 * sprites or search results the controller produced. Sprites are clicked through a helper that
 * routes each click the way the canvas would.
 */
package com.ibm.ram.applet.visualbrowse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ram.applet.common.model.AbstractCanvasModel;
import com.ibm.ram.applet.common.sprite.CanvasSprite;
import com.ibm.ram.applet.visualbrowse.controller.CanvasController;
import com.ibm.ram.applet.visualbrowse.net.SearchResponse;
import com.ibm.ram.applet.visualbrowse.sprite.BondElement;
import com.ibm.ram.applet.visualbrowse.sprite.ColorMenu;
import com.ibm.ram.applet.visualbrowse.sprite.ExplorerAssetElement;
import com.ibm.ram.applet.visualbrowse.sprite.MenuElement;
import com.ibm.ram.applet.visualbrowse.swing.NavigationPanel;
import com.ibm.ram.common.data.AssetIdentification;
import com.ibm.ram.internal.common.data.SearchAssetInformationSO;
import com.ibm.ram.internal.common.util.SearchUtil;
import com.ibm.ram.internal.json.JsonUtil;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * A search's reply becomes asset sprites on the canvas, joined where the assets are related.
 */
public class SearchToCanvasTest {

	/**
	 * Each test must set this before anything else, because stopServer closes it after every test.
	 */
	private FakeServer server;

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	@Test
	public void searchReplyBecomesAssetElements() throws Exception {
		server = new FakeServer();
		// Replies to one path are served in queue order, so the first search gets asset A and
		// every later one gets B.
		server.reply("/ram/findAssets/", FakeServer.searchReply(FakeServer.asset("A", "Payment service", "B")));
		server.reply("/ram/findAssets/", FakeServer.searchReply(FakeServer.asset("B", "Payment WSDL")));
		CanvasController controller = new CanvasController(new NavigationPanel(), new URL(server.getServerURL()));
		controller.setCanvasModel(new AbstractCanvasModel() {
		}, true);

		controller.addAssetToCanvas("A", "1.0", false, 0, false);
		controller.addAssetToCanvas("B", "1.0", false, 0, false);

		// the search asks for the asset by its unique id
		List<FakeServer.Request> searches = server.requests("/ram/findAssets/");
		// Each asset added to the canvas sends one search.
		assertEquals(2, searches.size());
		assertEquals("POST", searches.get(0).method);
		SearchResponse.SearchRequest request = JsonUtil.getGson().fromJson(searches.get(0).body, SearchResponse.SearchRequest.class);
		assertEquals(SearchUtil.getUniqueAssetQuery(new AssetIdentification("A", "1.0", false)), request.getTextQueries().get(0));

		List<CanvasSprite> sprites = controller.getCanvasModel().getVisibleElements();
		// The sprites come in this order: A, then the bond, then B. The bond joins B as its first
		// element to A, which named B as related.
		assertEquals(3, sprites.size());
		ExplorerAssetElement a = (ExplorerAssetElement) sprites.get(0);
		BondElement bond = (BondElement) sprites.get(1);
		ExplorerAssetElement b = (ExplorerAssetElement) sprites.get(2);
		assertEquals("Payment service", a.getInfo().getName());
		assertEquals("Payment WSDL", b.getInfo().getName());
		assertEquals(4, a.getType());
		assertSame(b, bond.getElementA());
		assertSame(a, bond.getElementB());
		// The URL is also the failure message, so a mismatch shows the actual value.
		assertTrue(a.getDetailsURL(), a.getDetailsURL().startsWith("assetDetail/generalDetails.faces?guid=A&v=1.0"));
	}

	/**
	 * A search started while another still waits for the server cancels it and is sent only after
	 * the server has answered it, so the two never run together and the newer text's results stay.
	 */
	@Test
	public void searchDuringSearchWaitsForIt() throws Exception {
		server = new FakeServer();
		// The 1.5 s delay holds the first search at the server long enough for the second to be
		// started while it waits.
		server.delay = 1500;
		server.reply("/ram/findAssets/", FakeServer.searchReply(FakeServer.asset("A", "Payment service")));
		server.reply("/ram/findAssets/", FakeServer.searchReply(FakeServer.asset("B", "Billing service")));
		NavigationPanel panel = new NavigationPanel();
		CanvasController controller = new CanvasController(panel, new URL(server.getServerURL()));
		controller.setCanvasModel(new AbstractCanvasModel() {
		}, true);

		panel.getSearchTextField().setText("payment");
		controller.search();
		// This polls every 20 ms for up to 10 s until the first search reaches the server, so the
		// second search below surely starts while the first still waits.
		for (long end = System.currentTimeMillis() + 10000; server.requests("/ram/findAssets/").isEmpty(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end)
				fail("no search reached the server");
		}
		panel.getSearchTextField().setText("billing");
		controller.search();

		SearchAssetInformationSO[] shown = null;
		// This polls until both searches have reached the server and the results show only the
		// billing asset, giving up after 10 s.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shown = panel.getSearchModel().getResults();
			if (server.requests("/ram/findAssets/").size() == 2 && shown.length == 1 && shown[0].getName().equals("Billing service"))
				break;
		}
		// The extra 2 s is longer than the server delay, so a late result from the first search or
		// a third request would show in the checks below.
		Thread.sleep(2000);

		List<FakeServer.Request> searches = server.requests("/ram/findAssets/");
		assertEquals(2, searches.size());
		// The timestamps come from System.nanoTime, and "answered" is set only after the delay. So
		// the second request must arrive no earlier than the first answer began, and answered > 0
		// proves that the first was answered at all.
		assertTrue("the second search was sent while the first still ran", searches.get(1).received >= searches.get(0).answered
				&& searches.get(0).answered > 0);
		SearchResponse.SearchRequest second = JsonUtil.getGson().fromJson(searches.get(1).body, SearchResponse.SearchRequest.class);
		// The typed text is sent with a trailing "*".
		assertEquals("billing*", second.getTextQueries().get(0));
		shown = panel.getSearchModel().getResults();
		assertEquals(1, shown.length);
		assertEquals("Billing service", shown[0].getName());
	}

	/**
	 * Choosing the colour legend in the canvas menu keeps the menu open beside the legend, and a
	 * click on the legend, which the canvas passes through, closes both.
	 */
	@Test
	public void colorLegendClosesWithItsMenu() throws Exception {
		server = new FakeServer();
		server.reply("/ram/findAssets/", FakeServer.searchReply(FakeServer.asset("A", "Payment service")));
		NavigationPanel panel = new NavigationPanel();
		CanvasController controller = new CanvasController(panel, new URL(server.getServerURL()));
		controller.setCanvasModel(new AbstractCanvasModel() {
		}, true);
		controller.addAssetToCanvas("A", "1.0", false, 0, false);
		// painting the asset gives its type a colour of the legend
		Graphics2D g = new BufferedImage(800, 600, BufferedImage.TYPE_INT_ARGB).createGraphics();
		controller.getCanvasModel().paint(g, g.getDeviceConfiguration(), new Rectangle(0, 0, 800, 600), false);

		// A right-click on the empty middle of the canvas opens the canvas menu, which follows the
		// asset in the visible list.
		click(controller, panel, 400, 300, MouseEvent.BUTTON3);
		MenuElement menu = (MenuElement) controller.getCanvasModel().getVisibleElements().get(1);
		// the menu's eighth entry, 17 pixels each
		assertEquals(23, menu.getMenuItem(menu.getY() + 7 * 17 + 9).getId());
		click(controller, panel, menu.getX() + 10, menu.getY() + 7 * 17 + 9, MouseEvent.BUTTON1);

		List<CanvasSprite> sprites = controller.getCanvasModel().getVisibleElements();
		// After the choice, the asset, the menu and the legend are all visible.
		assertEquals(3, sprites.size());
		assertSame(menu, sprites.get(1));
		MenuElement legend = (MenuElement) sprites.get(2);
		// The legend's first row is the "Component" type that FakeServer.asset gives the asset.
		assertEquals("Component", ((ColorMenu.ColorItem) legend.getMenuItem(legend.getY() + 9)).getLabel());

		click(controller, panel, legend.getX() + 10, legend.getY() + 9, MouseEvent.BUTTON1);

		sprites = controller.getCanvasModel().getVisibleElements();
		// The legend click removes both the menu and the legend, and only the asset is left.
		assertEquals(1, sprites.size());
		assertTrue(sprites.get(0) instanceof ExplorerAssetElement);
	}

	/**
	 * A click at the point, given to the sprite there or else to the canvas, as the canvas does.
	 */
	private static void click(CanvasController controller, NavigationPanel panel, int x, int y, int button) {
		MouseEvent event = new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false, button);
		// This hit test mirrors the canvas: a sprite under the point gets elementClicked, and an
		// empty spot goes to canvasClicked.
		CanvasSprite sprite = controller.getCanvasModel().getElementAt(event.getPoint());
		if (sprite != null)
			controller.elementClicked(sprite, event);
		else
			controller.canvasClicked(event);
	}
}
