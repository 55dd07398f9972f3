package com.ibm.ram.repository.web.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.was.ServerAccess;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Start-up of the web program: the listener's start-up thread and the filter that holds requests
 * back until it has finished.
 */
public class RAMStartupTest {

	private static final String LATCH_KEY = "com.ibm.ram.context.initialized"; //$NON-NLS-1$

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void startupThreadReleasesLatch() throws Exception {
		// start-up empties the storage's temporary folder: keep it away from the real one
		System.setProperty("com.ibm.ram.storage.folder", folder.getRoot().getPath()); //$NON-NLS-1$
		ServletMocks context = new ServletMocks("getRealPath", folder.getRoot().getPath()); //$NON-NLS-1$
		ServletContextEvent event = new ServletContextEvent(context.as(ServletContext.class));
		RAMServletContextListener listener = new RAMServletContextListener();
		listener.contextInitialized(event);
		try {
			CountDownLatch latch = (CountDownLatch) context.attributes.get(LATCH_KEY);
			assertTrue("start-up did not finish", latch.await(30, TimeUnit.SECONDS)); //$NON-NLS-1$
			assertTrue("start-up failed: " + ServerAccess.INSTANCE.getServerKaput(), //$NON-NLS-1$
					ServerAccess.INSTANCE.getServerKaput().isEmpty());
		} finally {
			listener.contextDestroyed(event);
			System.clearProperty("com.ibm.ram.storage.folder"); //$NON-NLS-1$
		}
	}

	@Test
	public void startupWithNoLogLevels() throws Exception {
		// the administrator set every logger back to its default: the stored levels are empty
		System.setProperty("com.ibm.ram.storage.folder", folder.getRoot().getPath()); //$NON-NLS-1$
		IUser admin = SecurityManager.getManager().getUser("admin"); //$NON-NLS-1$
		ConfigurationManager.getInstance().setProperty(admin, "com.ibm.ram.logs", ""); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			startupThreadReleasesLatch();
		} finally {
			ConfigurationManager.getInstance().setProperty(admin, "com.ibm.ram.logs", (String) null); //$NON-NLS-1$
		}
	}

	/**
	 * @return the filter as the web program sets it up, held back by the start-up latch
	 */
	private static RAMServletFilter filter(CountDownLatch latch) {
		ServletMocks context = new ServletMocks();
		context.attributes.put(LATCH_KEY, latch);
		RAMServletFilter filter = new RAMServletFilter();
		filter.init(new ServletMocks("getServletContext", context.as(ServletContext.class), //$NON-NLS-1$
				"getInitParameter:facesPattern", "/faces/", //$NON-NLS-1$ //$NON-NLS-2$
				"getInitParameter:facesFilePattern", ".faces", //$NON-NLS-1$ //$NON-NLS-2$
				"getInitParameter:nonFacesPatterns", "/error/*#/secure/*.jsp").as(FilterConfig.class)); //$NON-NLS-1$ //$NON-NLS-2$
		return filter;
	}

	@Test
	public void filterAnswers503UntilStartedThenPassesRequestDown() throws Exception {
		CountDownLatch latch = new CountDownLatch(1);
		RAMServletFilter filter = filter(latch);
		HttpSession session = new ServletMocks("getId", "filter1").as(HttpSession.class); //$NON-NLS-1$ //$NON-NLS-2$
		HttpServletRequest request = new ServletMocks("getRequestURI", "/ram/home.faces", //$NON-NLS-1$ //$NON-NLS-2$
				"getContextPath", "/ram", "getServletPath", "/home.faces", "getLocale", Locale.ENGLISH, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"getSession", session, "getRequestedSessionId", "filter1").as(HttpServletRequest.class); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		ServletMocks response = new ServletMocks();
		ServletMocks chain = new ServletMocks();
		filter.doFilter(request, response.as(HttpServletResponse.class), chain.as(FilterChain.class));
		assertEquals(503, response.status());
		assertFalse(chain.calls.containsKey("doFilter")); //$NON-NLS-1$

		latch.countDown();
		response = new ServletMocks();
		filter.doFilter(request, response.as(HttpServletResponse.class), chain.as(FilterChain.class));
		assertEquals(0, response.status());
		assertTrue(chain.calls.containsKey("doFilter")); //$NON-NLS-1$
	}

	/**
	 * With the web program at the root (context path ""), a request for a JSP page is forwarded to its
	 * faces page.
	 */
	@Test
	public void rootContextPageForwarded() throws Exception {
		HttpSession session = new ServletMocks("getId", "filter2").as(HttpSession.class); //$NON-NLS-1$ //$NON-NLS-2$
		ServletMocks dispatcher = new ServletMocks();
		HttpServletRequest request = new ServletMocks("getRequestURI", "/home.jsp", //$NON-NLS-1$ //$NON-NLS-2$
				"getContextPath", "", "getServletPath", "/home.jsp", "getLocale", Locale.ENGLISH, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"getSession", session, "getRequestedSessionId", "filter2", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"getRequestDispatcher:/home.faces", dispatcher.as(RequestDispatcher.class)).as(HttpServletRequest.class); //$NON-NLS-1$
		filter(new CountDownLatch(0)).doFilter(request, new ServletMocks().as(HttpServletResponse.class),
				new ServletMocks().as(FilterChain.class));
		assertTrue(dispatcher.calls.containsKey("forward")); //$NON-NLS-1$
	}
}
