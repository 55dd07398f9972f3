/*
 * Drives the visual browse servlet through post and checks both search and favorites. One test
 * first submits an asset as alice into a fresh temporary storage folder. post mocks a request that
 * carries the remote user, the path info and a reader over a JSON body, then returns the text the
 * servlet wrote. Search replies are parsed into SearchResultSO with the shared Gson. A favorite is
 * then saved, opened, refused to another user, deleted and listed. The response mock is kept in a
 * field so its status can be read after each call.
 */
package com.ibm.ram.repository.web;

import static org.junit.Assert.assertEquals;

import com.ibm.ram.common.data.AssetIdentification;
import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.defaultprofile.DefaultprofileFactory;
import com.ibm.ram.internal.common.data.SearchAssetInformationSO;
import com.ibm.ram.internal.common.data.SearchResultSO;
import com.ibm.ram.internal.common.data.VisualBrowseFavoriteSO;
import com.ibm.ram.internal.common.util.SearchUtil;
import com.ibm.ram.internal.json.JsonUtil;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.web.security.ServletMocks;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * The visual browse applet's search, turned into asset elements, and a diagram saved and opened
 * again.
 */
public class VisualBrowseServletTest {

	/**
	 * Replaced on every post, so status() always reports the latest call.
	 */
	private ServletMocks response;

	/**
	 * user may be null, for a request without a signed-in user.
	 */
	private String post(String user, String path, String body) throws Exception {
		ServletMocks request = new ServletMocks("getRemoteUser", user, "getPathInfo", path, //$NON-NLS-1$ //$NON-NLS-2$
				"getReader", new BufferedReader(new StringReader(body))); //$NON-NLS-1$
		StringWriter reply = new StringWriter();
		response = new ServletMocks("getWriter", new PrintWriter(reply)); //$NON-NLS-1$
		// A fresh servlet instance handles each call.
		new VisualBrowseServlet().doPost(request.as(HttpServletRequest.class), response.as(HttpServletResponse.class));
		// Empty when the servlet writes nothing, as for another user's favorite.
		return reply.toString();
	}

	@Test
	public void searchFindsAssetsAndFavoriteIsOpenedAgain() throws Exception {
		File temp = Files.createTempDirectory("assets").toFile(); //$NON-NLS-1$
		System.setProperty("com.ibm.ram.storage.folder", new File(temp, "storage").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		ManifestBuilder builder = new ManifestBuilder(DefaultprofileFactory.eINSTANCE.createAsset());
		builder.getManifest().setId(UniqueIDGenerator.getUniqueID());
		builder.setName("Payment service"); //$NON-NLS-1$
		builder.setVersion("1.0"); //$NON-NLS-1$
		IAsset asset = AssetManager.getInstance().submitAssetAsDraft(SecurityManager.getManager().getUser("alice"), //$NON-NLS-1$
				builder, ManagementStyle.STANDARD_LITERAL, null, null);

		// The query matches exactly this asset's id and version, so one result is expected.
		String query = SearchUtil.getUniqueAssetQuery(new AssetIdentification(asset.getId(), "1.0", false)); //$NON-NLS-1$
		// toJson quotes and escapes the query so it can sit inside the JSON array; the facet and
		// all-selection lists are sent empty.
		SearchResultSO result = JsonUtil.getGson().fromJson(post("alice", "/", //$NON-NLS-1$ //$NON-NLS-2$
				"{\"textQueries\":[" + JsonUtil.getGson().toJson(query) + "],\"facetSelections\":[],\"allSelections\":[]}"), //$NON-NLS-1$ //$NON-NLS-2$
				SearchResultSO.class);
		assertEquals(1, result.getSearchAssets().length);
		SearchAssetInformationSO found = result.getSearchAssets()[0];
		assertEquals(asset.getId(), found.getIdentification().getGUID());
		assertEquals("Payment service", found.getName()); //$NON-NLS-1$
		// The owner is alice, who submitted the asset.
		assertEquals("alice", found.getSearchOwnerInformation()[0].getId()); //$NON-NLS-1$
		// The builder added no relationships, so none are reported.
		assertEquals(0, found.getRelationshipInformation().length);
		// This body carries only textQueries and leaves the other lists out; a prefix wildcard on
		// the name finds the asset.
		result = JsonUtil.getGson().fromJson(post("alice", "/", "{\"textQueries\":[\"paym*\"]}"), SearchResultSO.class); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(asset.getId(), result.getSearchAssets()[0].getIdentification().getGUID());

		VisualBrowseFavoriteSO favorite = new VisualBrowseFavoriteSO();
		favorite.setName("Payments"); //$NON-NLS-1$
		// The bytes {1, 2} come back intact, which the check on index 1 (value 2) later shows.
		favorite.setThumbnail(new byte[] { 1, 2 });
		favorite.setCanvasData("{\"viewportX\":3}"); //$NON-NLS-1$
		// No remote user: the save is refused with 403 and the reply is not parsed.
		post(null, "/favorite/save", JsonUtil.getGson().toJson(favorite)); //$NON-NLS-1$
		assertEquals(403, response.status());
		// The save replies with the new favorite's id as plain number text.
		int id = Integer.parseInt(post("alice", "/favorite/save", JsonUtil.getGson().toJson(favorite))); //$NON-NLS-1$ //$NON-NLS-2$

		VisualBrowseFavoriteSO opened = JsonUtil.getGson().fromJson(post("alice", "/favorite", "{\"id\":" + id + "}"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				VisualBrowseFavoriteSO.class);
		assertEquals("Payments", opened.getName()); //$NON-NLS-1$
		assertEquals("{\"viewportX\":3}", opened.getCanvasData()); //$NON-NLS-1$
		assertEquals(2, opened.getThumbnail()[1]);
		// Bob opening alice's favorite gets an empty reply.
		assertEquals("", post("bob", "/favorite", "{\"id\":" + id + "}")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals("true", post("alice", "/favorite/delete", "{\"id\":" + id + "}")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// Storage is fresh for this test, so after the delete alice's list is empty.
		assertEquals("[]", post("alice", "/myFavorites", "{}")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
