/*
 * Drives the client's Ant tasks end to end against a FakeRepository. setUp writes a build file and
 * sample files into a temporary folder, starts the server and configures an Ant Project whose user
 * properties point at the server URL and the folders. Each test runs targets in a fixed order with
 * executeTarget and then reads the server's in-memory maps directly. The order matters: submit
 * names the community and asset type that create makes, and the later targets read the asset.guid
 * property that submit sets. A build listener gathers warnings and errors so tests can check what
 * was logged.
 */
package com.ibm.ram.internal.client.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ibm.ram.internal.jaxb.Asset;
import com.ibm.ram.internal.jaxb.StateHistory;
import com.ibm.ram.internal.jaxb.util.JAXButil;
import com.ibm.ram.internal.jaxb.util.RetireWorkflow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.ZipFile;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Main;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tasks of a build file through Ant's Project against a repository server started in
 * the test (FakeRepository), and looks at the server after each.
 */
public class AntTasksTest {

	/**
	 * ${ram.url}, ${files} and ${out} come from the user properties set in setUp, while
	 * ${asset.guid} is only set once submit has run, through its guidProperty. submitRef reuses
	 * the attribute with id 'licence' by refid, so it only works after submit in the same project.
	 * downloadUnknown and deleteUnknown put a nonexistent guid before the real one, with
	 * failOnError='false', so the task must carry on to the second asset.
	 */
	private static final String BUILD = "<project xmlns:ram='antlib:com.ibm.ram.internal.client.ant'>\n"
			+ "<typedef uri='antlib:com.ibm.ram.internal.client.ant' resource='com/ibm/ram/internal/client/ant/antlib.xml'/>\n"
			+ "<ram:server id='ram' url='${ram.url}' user='admin' password='admin'/>\n"
			+ "<target name='create'><ram:create server='ram'>\n"
			+ "  <ram:assetType><ram:name>Component</ram:name><ram:description>Reusable parts</ram:description></ram:assetType>\n"
			+ "  <ram:attribute><ram:name>Licence</ram:name></ram:attribute>\n"
			+ "  <ram:community><ram:name>Builders</ram:name></ram:community>\n"
			+ "</ram:create></target>\n"
			+ "<target name='submit'><ram:submit server='ram' guidProperty='asset.guid'><ram:asset>\n"
			+ "  <ram:name>Logger</ram:name><ram:version>1.0</ram:version>\n"
			+ "  <ram:shortDescription>A small logger</ram:shortDescription><ram:description>Logs lines.</ram:description>\n"
			+ "  <ram:community name='Builders'/><ram:assetType name='Component'/><ram:tag>util, logging</ram:tag>\n"
			+ "  <ram:attribute id='licence' name='Licence'><ram:value>EPL</ram:value></ram:attribute>\n"
			+ "  <ram:artifact path='docs' file='${files}/readme.txt'/>\n"
			+ "  <ram:artifactSet dir='${files}/src' path='src'/>\n"
			+ "</ram:asset></ram:submit></target>\n"
			+ "<target name='submitRef'><ram:submit server='ram' guidProperty='ref.guid'><ram:asset>\n"
			+ "  <ram:name>Printer</ram:name><ram:version>1.0</ram:version><ram:community name='Builders'/><ram:assetType name='Component'/>\n"
			+ "  <ram:attribute refid='licence'/>\n"
			+ "</ram:asset></ram:submit></target>\n"
			+ "<target name='modify'><ram:modify server='ram' vote='approve'>\n"
			+ "  <ram:asset guid='${asset.guid}' version='1.0'><ram:description>Logs lines with levels.</ram:description></ram:asset>\n"
			+ "  <ram:comment>Reviewed</ram:comment>\n"
			+ "</ram:modify></target>\n"
			+ "<target name='activity'><ram:recordActivity server='ram' name='Built' description='nightly' activityId='1001' numberData='42'>\n"
			+ "  <ram:asset guid='${asset.guid}' version='1.0'/>\n"
			+ "</ram:recordActivity></target>\n"
			+ "<target name='download'><ram:download server='ram' destdir='${out}' downloadlist='downloaded'>\n"
			+ "  <ram:asset guid='${asset.guid}' version='1.0'/>\n"
			+ "  <ram:artifact guid='${asset.guid}' version='1.0' path='docs' name='readme.txt'/>\n"
			+ "</ram:download></target>\n"
			+ "<target name='viewlet'><ram:updateViewlet server='ram' community='Builders' id='assets' title='Our assets'>\n"
			+ "  <ram:search query='Logger'/>\n"
			+ "</ram:updateViewlet></target>\n"
			+ "<target name='removeViewlet'><ram:updateViewlet server='ram' community='Builders' id='assets' remove='true'/></target>\n"
			+ "<target name='retire'><ram:retire server='ram'><ram:asset guid='${asset.guid}' version='1.0'/></ram:retire></target>\n"
			+ "<target name='delete'><ram:delete server='ram'><ram:asset guid='${asset.guid}' version='1.0'/></ram:delete></target>\n"
			+ "<target name='downloadUnknown'><ram:download server='ram' destdir='${out}' failOnError='false'>\n"
			+ "  <ram:asset guid='no-such-asset' version='1.0'/>\n"
			+ "  <ram:asset guid='${asset.guid}' version='1.0'/>\n"
			+ "</ram:download></target>\n"
			+ "<target name='deleteUnknown'><ram:delete server='ram' failOnError='false'>\n"
			+ "  <ram:asset guid='no-such-asset' version='1.0'/>\n"
			+ "  <ram:asset guid='${asset.guid}' version='1.0'/>\n"
			+ "</ram:delete></target>\n"
			+ "</project>\n";

	/**
	 * Gives each test a fresh root folder, removed after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private FakeRepository server;
	private Project project;
	/**
	 * Holds only messages at MSG_WARN or MSG_ERR priority, one per line, so an empty log means
	 * nothing went wrong.
	 */
	private StringBuilder log = new StringBuilder();
	private File out;

	@Before
	public void setUp() throws Exception {
		// The server is started first because its URL, with the port it was given, must be a user
		// property before the build file is configured.
		server = new FakeRepository();
		String url = server.start();
		File files = folder.newFolder("files");
		write(new File(files, "readme.txt"), "Read me");
		// The directories must exist before Logger.java is written, because write creates no
		// parents.
		new File(files, "src/log").mkdirs();
		write(new File(files, "src/log/Logger.java"), "class Logger {}");
		out = folder.newFolder("out");
		File build = new File(folder.getRoot(), "build.xml");
		write(build, BUILD);

		// The top-level typedef and ram:server run while configureProject reads the file, so these
		// properties are set before it.
		project = new Project();
		project.setUserProperty("ant.version", Main.getAntVersion());
		project.setUserProperty("ram.url", url);
		project.setUserProperty("files", files.getAbsolutePath());
		project.setUserProperty("out", out.getAbsolutePath());
		project.init();
		ProjectHelper.configureProject(project, build);
		// The listener is added after configuring, so messages logged while the file was read are
		// not collected.
		project.addBuildListener(new BuildListener() {
			public void messageLogged(BuildEvent event) {
				if (event.getPriority() <= Project.MSG_WARN) {
					log.append(event.getMessage()).append('\n');
				}
			}

			public void buildStarted(BuildEvent event) {
			}

			public void buildFinished(BuildEvent event) {
			}

			public void targetStarted(BuildEvent event) {
			}

			public void targetFinished(BuildEvent event) {
			}

			public void taskStarted(BuildEvent event) {
			}

			public void taskFinished(BuildEvent event) {
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		// Frees the server's port after each test.
		server.stop();
	}

	@Test
	public void submitModifyDownloadDelete() throws Exception {
		// Checks that the Ant on the class path is a 1.7 release, from the version text Main
		// reports.
		assertTrue(Main.getAntVersion().indexOf(" 1.7.") != -1);
		project.executeTarget("create");
		// After create each map holds just one entry, so its first value is the one made.
		assertEquals("Component", server.types.values().iterator().next().getName());
		assertEquals("Licence", server.attributes.values().iterator().next().getName());
		// The first community POSTed gets id "1", because collection numbers new items as size +
		// 1.
		assertEquals("Builders", server.communities.get("1").getName());

		project.executeTarget("submit");
		String guid = project.getProperty("asset.guid");
		assertNotNull(guid);
		// Assets are stored under "guid/version".
		Asset asset = server.assets.get(guid + "/1.0");
		assertEquals("Logger", JAXButil.toString(asset.getTitle()));
		assertEquals("A small logger", JAXButil.toString(asset.getSubject()));
		assertEquals("internal/communities/1", asset.getCommunity().getHref());
		assertEquals("Component", JAXButil.toString(asset.getType().getTitle()));
		// The tag text "util, logging" must come through as two tags.
		assertEquals(2, asset.getTags().size());
		assertEquals("Licence", asset.getAttributeValues().get(0).getName());
		assertEquals("EPL", asset.getAttributeValues().get(0).getValues().get(0));
		// Contents are keyed "guid/version/path/name"; the artifactSet under path 'src' keeps the
		// file's path inside the directory, giving src/log/Logger.java.
		assertEquals("Read me", new String(server.contents.get(guid + "/1.0/docs/readme.txt"), "UTF-8"));
		assertEquals("class Logger {}", new String(server.contents.get(guid + "/1.0/src/log/Logger.java"), "UTF-8"));

		project.executeTarget("modify");
		asset = server.assets.get(guid + "/1.0");
		assertEquals("Logs lines with levels.", JAXButil.toString(asset.getDescription()));
		// The vote and comment sent by modify are recorded as the first state history of the
		// asset.
		StateHistory history = server.histories.get(guid + "/1.0").get(0);
		assertEquals("approve", history.getVotes().get(0).getChoice().getValue());
		assertEquals("Reviewed", history.getVotes().get(0).getComment().getValue().getBody());
		// the contents stay as they were
		assertEquals("Read me", new String(server.contents.get(guid + "/1.0/docs/readme.txt"), "UTF-8"));

		// The activity's name becomes its label and activityId its typeId.
		project.executeTarget("activity");
		assertEquals("Built", server.activities.get(guid + "/1.0").get(0).getAsJsonObject().get("label").getAsString());
		assertEquals(1001, server.activities.get(guid + "/1.0").get(0).getAsJsonObject().get("typeId").getAsInt());

		project.executeTarget("download");
		// Downloading the whole asset writes "name [version].ras" as a zip; the single artifact is
		// written under its own name, and downloadlist receives "guid/1.0".
		File ras = new File(out, "Logger [1.0].ras");
		assertTrue(ras.exists());
		ZipFile zip = new ZipFile(ras);
		assertNotNull(zip.getEntry("docs/readme.txt"));
		zip.close();
		assertTrue(new File(out, "readme.txt").exists());
		assertEquals(guid + "/1.0", project.getProperty("downloaded"));

		// Seeds community 1 with a viewlet of id 'assets', whose title and content the viewlet
		// target then replaces; the content must end with the search hit Logger [1.0].
		server.viewlets.put("1", "[{\"id\":\"assets\",\"title\":\"Assets\",\"column\":1}]");
		project.executeTarget("viewlet");
		JsonObject viewlet = new JsonParser().parse(server.viewlets.get("1")).getAsJsonArray().get(0).getAsJsonObject();
		assertEquals("Our assets", viewlet.get("title").getAsString());
		String content = viewlet.get("content").getAsString();
		assertTrue(content, content.endsWith("Logger [1.0]</a></td></tr></tbody></table>"));
		project.executeTarget("removeViewlet");
		// Removing the only viewlet leaves an empty JSON array.
		assertEquals("[]", server.viewlets.get("1"));

		project.executeTarget("retire");
		// Retiring sets the asset's action to the phase-out action of the retire workflow.
		assertEquals(RetireWorkflow.PhaseOutAction.HREF, server.assets.get(guid + "/1.0").getAction().getHref());

		project.executeTarget("delete");
		assertFalse(server.assets.containsKey(guid + "/1.0"));
		// No warning or error may have been logged in any step.
		assertEquals("", log.toString());
	}

	/**
	 * With failOnError='false' an unknown asset is logged and skipped, and the next asset in the
	 * same task is still handled.
	 */
	@Test
	public void unknownAssetIsLoggedAndPassedOver() throws Exception {
		project.executeTarget("create");
		project.executeTarget("submit");
		String guid = project.getProperty("asset.guid");

		project.executeTarget("downloadUnknown");
		assertTrue(log.toString(), log.indexOf("Asset no-such-asset [1.0] does not exist") != -1);
		assertTrue(new File(out, "Logger [1.0].ras").exists());

		// Clears the log so the next assertion sees only what deleteUnknown logged.
		log.setLength(0);
		project.executeTarget("deleteUnknown");
		assertTrue(log.toString(), log.indexOf("Asset not found") != -1);
		assertFalse(server.assets.containsKey(guid + "/1.0"));
	}

	/**
	 * An attribute given only by refid takes the name and values of the referenced attribute.
	 */
	@Test
	public void referencedAttributeGivesItsValues() throws Exception {
		project.executeTarget("create");
		project.executeTarget("submit");
		project.executeTarget("submitRef");
		Asset asset = server.assets.get(project.getProperty("ref.guid") + "/1.0");
		assertEquals("Licence", asset.getAttributeValues().get(0).getName());
		assertEquals("EPL", asset.getAttributeValues().get(0).getValues().get(0));
	}

	/**
	 * Writes text as UTF-8; the writer is closed so the text is on disk before Ant reads it.
	 */
	private static void write(File file, String text) throws IOException {
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		writer.write(text);
		writer.close();
	}
}
