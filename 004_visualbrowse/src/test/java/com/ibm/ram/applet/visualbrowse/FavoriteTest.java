/*
 * Drives a canvas controller against a loopback fake server through a full favorite round trip.
 * One asset is added, the canvas is saved as a favorite and the request body is decoded and
 * checked. Then the canvas is cleared and the favorite is reopened from the URL the panel shows.
 * The server's save reply of 7 becomes the favorite id in that URL, and the reopen reply is the
 * saved favorite itself, so the rebuilt canvas must match the one sent. The frame must be visible
 * before the asset is added, because the thumbnail is painted from the shown canvas.
 */
package com.ibm.ram.applet.visualbrowse;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.ibm.ram.applet.common.model.AbstractCanvasModel;
import com.ibm.ram.applet.common.sprite.CanvasSprite;
import com.ibm.ram.applet.visualbrowse.controller.CanvasController;
import com.ibm.ram.applet.visualbrowse.sprite.ExplorerAssetElement;
import com.ibm.ram.applet.visualbrowse.swing.NavigationPanel;
import com.ibm.ram.internal.common.data.VisualBrowseAssetElementSO;
import com.ibm.ram.internal.common.data.VisualBrowseCanvasSO;
import com.ibm.ram.internal.common.data.VisualBrowseFavoriteSO;
import com.ibm.ram.internal.json.JsonUtil;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * A canvas saved as a favorite and opened again: what the applet sends, and the canvas it builds
 * from the server's reply. The thumbnail is painted from the shown canvas, so this needs a display.
 */
public class FavoriteTest {

	private FakeServer server;

	private JFrame frame;

	/**
	 * Both fields are checked for null because the assumption can skip the test before either one
	 * is created.
	 */
	@After
	public void tearDown() throws Exception {
		if (frame != null)
			frame.dispose();
		if (server != null)
			server.close();
	}

	@Test
	public void favoriteSavedAndOpenedAgain() throws Exception {
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		Gson gson = JsonUtil.getGson();
		server = new FakeServer();
		server.reply("/ram/findAssets/", FakeServer.searchReply(FakeServer.asset("A", "Payment service")));
		// The save reply is the bare id; the test expects it back as favorite=7 in the panel's URL
		// field.
		server.reply("/ram/findAssets/favorite/save", "7");
		final NavigationPanel panel = new NavigationPanel();
		CanvasController controller = new CanvasController(panel, new URL(server.getServerURL()));
		controller.setCanvasModel(new AbstractCanvasModel() {
		}, true);
		// Runs on the event thread and waits, so the panel is shown at 900 by 600 before any asset
		// is added or painted.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame = new JFrame();
				frame.add(panel);
				frame.setSize(900, 600);
				frame.setVisible(true);
			}
		});
		controller.addAssetToCanvas("A", "1.0", false, 0, false);
		ExplorerAssetElement asset = (ExplorerAssetElement) controller.getCanvasModel().getVisibleElements().get(0);

		controller.addFavorite("My canvas");

		VisualBrowseFavoriteSO sent = gson.fromJson(server.requests("/ram/findAssets/favorite/save").get(0).body, VisualBrowseFavoriteSO.class);
		assertEquals("My canvas", sent.getName());
		BufferedImage thumbnail = ImageIO.read(new ByteArrayInputStream(sent.getThumbnail()));
		// The frame is 900 wide, yet the decoded thumbnail is expected to be exactly 500 pixels
		// wide.
		assertEquals(500, thumbnail.getWidth());
		VisualBrowseCanvasSO canvas = gson.fromJson(sent.getCanvasData(), VisualBrowseCanvasSO.class);
		assertEquals(0, canvas.getUserElement().length);
		VisualBrowseAssetElementSO saved = canvas.getAssetElement()[0];
		assertEquals("A", saved.getAssetInformation().getIdentification().getGUID());
		assertEquals(asset.getX(), saved.getX());
		assertEquals(asset.getY(), saved.getY());
		assertEquals(panel.getSearchCanvas().getViewport().getViewPosition().x, canvas.getViewportX());
		String favoriteURL = panel.getUrlTextField().getText();
		assertEquals(server.getServerURL() + "secure/visualBrowse.faces?favorite=7", favoriteURL);

		// the server answers with the favorite as it was saved
		sent.setId(7);
		server.reply("/ram/findAssets/favorite", gson.toJson(sent));
		// Clearing first means any element seen after opening can only come from the favorite's
		// canvas data.
		controller.clearCanvas();
		assertEquals(0, controller.getCanvasModel().getVisibleElements().size());

		controller.openFavorite(favoriteURL, true);

		assertEquals(7, gson.fromJson(server.requests("/ram/findAssets/favorite").get(0).body, VisualBrowseFavoriteSO.class).getId());
		List<CanvasSprite> sprites = controller.getCanvasModel().getVisibleElements();
		assertEquals(1, sprites.size());
		// The reopened sprite must equal the one added earlier and sit at the same saved
		// coordinates.
		assertEquals(asset, sprites.get(0));
		assertEquals(asset.getX(), sprites.get(0).getX());
		assertEquals(asset.getY(), sprites.get(0).getY());
		assertEquals(favoriteURL, panel.getUrlTextField().getText());
	}
}
