/*
 * Tests the metrics dashboard page against activity recorded in the repository. Each test records
 * activity first: asset downloads in one test, user sign-ins in the other. It then builds a
 * PageRequest that posts a report id and a date range, and a Dashboard subclass whose current user
 * is the administrator. The test reads the report figures and calls doExportToCSV, which writes
 * the CSV into the request's response. The shared request field lets the @After hook end whichever
 * request the test left open.
 */
package pagecode.admin.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.defaultprofile.DefaultprofileFactory;
import com.ibm.ram.internal.common.util.ActivityTypes;
import com.ibm.ram.internal.rest.RequestStatus;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.audit.ActivityManager;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.metrics.UserStatistics.UserStatisticInformation;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SecurityManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

import pagecode.PageRequest;

/**
 * The metrics dashboard reports the asset downloads recorded, the most downloaded first, and the
 * users' sign-ins of the date range, and exports the reports as CSV.
 */
public class DashboardTest {

	private PageRequest request;

	@After
	public void end() {
		// Ends the last request the test assigned to the field.
		request.end();
	}

	/**
	 * Builds a manifest with a fresh unique id, the given name and version 1.0, and submits it as
	 * a draft. The report then lists the asset as its name followed by 1.0.
	 */
	private static IAsset submit(IUser user, String name) throws Exception {
		ManifestBuilder builder = new ManifestBuilder(DefaultprofileFactory.eINSTANCE.createAsset());
		builder.getManifest().setId(UniqueIDGenerator.getUniqueID());
		builder.setName(name);
		builder.setVersion("1.0"); //$NON-NLS-1$
		return AssetManager.getInstance().submitAssetAsDraft(user, builder, ManagementStyle.STANDARD_LITERAL, null, null);
	}

	@Test
	public void reportOverDownloads() throws Exception {
		File temp = Files.createTempDirectory("dashboard").toFile(); //$NON-NLS-1$
		// Points repository storage at a new temporary folder before any asset is submitted or
		// downloaded.
		System.setProperty("com.ibm.ram.storage.folder", new File(temp, "storage").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		final IUser admin = SecurityManager.getManager().getUser(
				ConfigurationManager.getInstance().getProperty("com.ibm.ram.repository.administrator")); //$NON-NLS-1$
		IUser alice = SecurityManager.getManager().getUser("alice"); //$NON-NLS-1$
		IAsset first = submit(alice, "Numbat first"); //$NON-NLS-1$
		IAsset second = submit(alice, "Numbat second"); //$NON-NLS-1$
		for (int i = 0; i < 3; i++) {
			// Each download's stream is closed at once. The loop gives the second asset 3
			// downloads, and the next line gives the first asset 1.
			AssetManager.getInstance().downloadAsset(alice, second, RequestStatus.ALWAYS_RETURN_STATUS, true).closeIs();
		}
		AssetManager.getInstance().downloadAsset(alice, first, RequestStatus.ALWAYS_RETURN_STATUS, true).closeIs();

		request = new PageRequest(new HashMap<String, Object>(), "POST", "reportId", "downloadsReport", "dateRange", "week"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		Dashboard dashboard = new Dashboard() {
			public IUser getRAMUser() {
				return admin;
			}
		};
		// Checked only as a lower bound, since any other download recorded in the week is counted
		// too.
		assertTrue(dashboard.getDownloadCount() >= 4);
		// Most downloaded comes first: the second asset's 3 downloads outrank the first asset's 1.
		assertEquals("Numbat second 1.0", dashboard.getDownloadMetricsTopTen().get(0)); //$NON-NLS-1$
		dashboard.doExportToCSV();
		String csv = request.response.toString();
		// Exported rows end with CRLF, and the second column holds each asset's download count.
		assertTrue(csv, csv.contains("Numbat second 1.0,3,0,0\r\n")); //$NON-NLS-1$
		assertTrue(csv, csv.contains("Numbat first 1.0,1,0,0\r\n")); //$NON-NLS-1$
	}

	@Test
	public void usersReportOfTheRange() {
		final IUser admin = SecurityManager.getManager().getUser(
				ConfigurationManager.getInstance().getProperty("com.ibm.ram.repository.administrator")); //$NON-NLS-1$
		// Two sign-ins are recorded; the next statement backdates one of them.
		SecurityManager.getManager().loginUser("bob"); //$NON-NLS-1$
		SecurityManager.getManager().loginUser("bob"); //$NON-NLS-1$
		// the last sign-in was made 40 days ago: in the quarter, not in the month
		ActivityManager.getInstance().getActivities(new int[] { ActivityTypes.METRIC_TYPE_USER_LOGGED_IN }, null, null).get(0)
				.getTimestamp().setTime(System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000);
		String[] ranges = { "week", "month", "quarter", "year" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (int i = 0; i < ranges.length; i++) {
			request = new PageRequest(new HashMap<String, Object>(), "POST", "reportId", "usersReport", "dateRange", ranges[i]); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			Dashboard dashboard = new Dashboard() {
				public IUser getRAMUser() {
					return admin;
				}
			};
			UserStatisticInformation bob = dashboard.getUserActivityMetrics().getUserStatistics().get(0);
			// Week and month (i = 0, 1) see only the recent sign-in. The one 40 days back falls
			// inside quarter and year, giving 2.
			int logins = i < 2 ? 1 : 2;
			assertEquals(ranges[i], logins, dashboard.getLicenses(bob));
			dashboard.doExportToCSV();
			// The user's CSV row is the name, a comma, the count and CRLF.
			assertTrue(request.response.toString(), request.response.toString().contains(bob.getName() + "," + logins + "\r\n")); //$NON-NLS-1$ //$NON-NLS-2$
			// Each range's request is ended before the next one replaces it.
			request.end();
		}
	}
}
