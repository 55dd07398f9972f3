package com.ibm.ram.repository.web.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ibm.ram.repository.core.RepositorySessionHandler;
import com.ibm.ram.repository.security.SecurityManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.faces.context.ExternalContext;
import javax.faces.context.ExternalContextWrapper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import pagecode.FacesRequest;

/**
 * The pages' menu: the top links, and the links below the page's top link down its path, each shown when it is
 * a menu link, its page is one of this program's views (src/main/webapp) and the user passes its render test.
 */
public class NavigationLinkManagerTest {

	private final NavigationLinkManager manager = new NavigationLinkManager();

	private FacesRequest request;

	@BeforeClass
	public static void storage() throws Exception {
		// A fresh temporary folder for each run, set before any request starts, so the
		// repository's storage holds nothing from earlier runs.
		File temp = Files.createTempDirectory("navigation").toFile(); //$NON-NLS-1$
		System.setProperty("com.ibm.ram.storage.folder", new File(temp, "storage").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@After
	public void end() {
		// Only the last request of a test is ended here; a test that starts a second request must
		// end the first itself.
		request.end();
	}

	/**
	 * Starts a request of the user, with its parameters (name, value...).
	 */
	private void request(String uid, String... parameters) {
		// The user's session request is started before its current user is set, and both come
		// before the faces request that reads them.
		RepositorySessionHandler.getRepositorySessionHandler("web").startSessionRequest(uid); //$NON-NLS-1$
		RepositorySessionHandler.getRepositorySessionHandler().setCurrentUser(SecurityManager.getManager().getUser(uid));
		request = new FacesRequest(new HashMap<String, Object>(), uid) {
			public ExternalContext getExternalContext() {
				final ExternalContext context = super.getExternalContext();
				return new ExternalContextWrapper() {
					public ExternalContext getWrapped() { return context; }
					// A page counts as one of this program's views only if its file exists under
					// src/main/webapp, relative to the working folder, so the tests must run from
					// the project's folder. A missing file gives null.
					public URL getResource(String path) throws MalformedURLException {
						File view = new File("src/main/webapp" + path); //$NON-NLS-1$
						return view.isFile() ? view.toURI().toURL() : null;
					}
				};
			}
		};
		// Parameters come in name and value pairs; an odd count throws an index error on its last
		// name.
		for (int i = 0; i < parameters.length; i += 2) {
			request.parameters.put(parameters[i], parameters[i + 1]);
		}
	}

	/**
	 * @return the addresses of the links rendered
	 */
	private static List<String> rendered(List links) {
		List<String> urls = new ArrayList<String>();
		for (Iterator i = links.iterator(); i.hasNext();) {
			INavigationLink link = (INavigationLink) i.next();
			if (link.isRendered()) {
				urls.add(link.getUrl());
			}
		}
		return urls;
	}

	private List<String> menu(String viewId) {
		return rendered(manager.getMenuLinks(manager.getLinkByViewId(viewId)));
	}

	@Test
	public void menusShowTheLinksOfPagesHereThatTheUserMayOpen() {
		request("admin", "gid", "3"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Communities (/communities/index.faces) has no page here
		assertEquals(List.of("/ram/home.faces", "/ram/myAssets/summary.faces", "/ram/search/index.faces", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"/ram/admin/index.faces"), rendered(manager.getLinkNavigationList())); //$NON-NLS-1$
		// a community's pages, on the community of the request; its editors are in no menu
		List<String> community = List.of("/ram/admin/group/users.faces?gid=3", "/ram/admin/group/review.faces?gid=3", //$NON-NLS-1$ //$NON-NLS-2$
				"/ram/admin/group/connections.faces?gid=3"); //$NON-NLS-1$
		// gid=3 comes from the request's parameter, so every community link carries the community
		// of the request.
		assertEquals(community, menu("/admin/group/connections.faces")); //$NON-NLS-1$
		assertEquals(community, menu("/admin/group/editCQRepo.faces")); //$NON-NLS-1$
		// the administration pages are listed on the administrator's home, not in the menu
		assertEquals(List.of(), menu("/admin/index.faces")); //$NON-NLS-1$
		// a crumb above is a link only if its page is here
		assertFalse(manager.getLinkByViewId("/admin/group/users.faces").getDefaultParent().isPageHere()); //$NON-NLS-1$
		// a step of the asset wizard is shown only while the session's wizard lets the user go there
		assertEquals(List.of(), menu("/submit/simple.faces")); //$NON-NLS-1$
		// The administrator's request is ended before the next user's starts, as the @After ends
		// only the last one.
		request.end();

		// The same menu for a user without administration rights drops the administration link.
		request("bob"); //$NON-NLS-1$
		assertEquals(List.of("/ram/home.faces", "/ram/myAssets/summary.faces", "/ram/search/index.faces"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				rendered(manager.getLinkNavigationList()));
	}
}
