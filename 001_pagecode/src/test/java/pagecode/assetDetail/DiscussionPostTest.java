package pagecode.assetDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.faces.component.html.HtmlFileupload;
import com.ibm.faces.fileupload.util.ContentElement;
import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.DeltaAssetFileBuilder;
import com.ibm.ram.common.util.InputStreamInformation;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.internal.rest.RequestStatus;
import com.ibm.ram.problems.Post;
import com.ibm.ram.problems.ProblemServiceFactory;
import com.ibm.ram.problems.Topic;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.assets.IInternalAsset;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.Attachment;
import com.ibm.ram.repository.sdo.RAMDataRoot;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.storage.StorageAccess;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.security.ServletMocks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.faces.context.ExternalContext;
import javax.faces.context.ExternalContextWrapper;
import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import pagecode.PageRequest;

/**
 * The discussion of an asset: bob posts in a new topic of the asset's forum with an attached file,
 * which the repository serves; carol may not change his post; bob changes its text and removes the
 * file, and deletes it, which deletes the topic.
 */
public class DiscussionPostTest {

	private static IAsset asset;

	@BeforeClass
	public static void submit() throws Exception {
		// The storage property is set before any repository call below, so everything the tests
		// store goes under this run's own temp directory.
		File temp = Files.createTempDirectory("discussion").toFile(); //$NON-NLS-1$
		System.setProperty("com.ibm.ram.storage.folder", new File(temp, "storage").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		ManifestBuilder builder = new ManifestBuilder(IRepositoryAccess.FACTORY.getInstance().getResourceSet(), true, null);
		builder.setName("Widget"); //$NON-NLS-1$
		builder.setVersion("1.0"); //$NON-NLS-1$
		DeltaAssetFileBuilder delta = new DeltaAssetFileBuilder(temp, false);
		// The asset is submitted once, by alice, and is shared by both tests, so each test must
		// leave it usable for the other.
		asset = AssetManager.getInstance().submitAssetAsDraft(SecurityManager.getManager().getUser("alice"), builder, //$NON-NLS-1$
				ManagementStyle.STANDARD_LITERAL, delta, null);
		delta.close();
	}

	private final Map<String, Object> session = new HashMap<String, Object>();

	private final Map<String, Object> application = new HashMap<String, Object>();

	private PageRequest request;

	@After
	public void end() {
		// Every test calls page at least once, so request is never null here; the last request of
		// the test is ended here, the earlier ones in page.
		request.end();
	}

	/**
	 * @return the page of a new request of the session for the user, with the asset and the
	 *         parameters (name, value, ...)
	 */
	private DiscussionPost page(final String uid, String... parameters) {
		// Only one request is open at a time: the previous one is ended before the next begins.
		if (request != null) {
			request.end();
		}
		// The session map lives for one test (JUnit makes a new instance per test), so every
		// request of a test shares it.
		request = new PageRequest(session, "POST") { //$NON-NLS-1$
			public ExternalContext getExternalContext() {
				final ExternalContext context = super.getExternalContext();
				// The wrapper gives the page the test's application map and a servlet request with
				// the URL, URI and context path of the discussion post page, for code that reads
				// them.
				return new ExternalContextWrapper() {
					public ExternalContext getWrapped() { return context; }
					public Map<String, Object> getApplicationMap() { return application; }
					public Object getRequest() {
						return new ServletMocks("getRequestURL", new StringBuffer("http://localhost/ram/assetDetail/discussionPost.faces"), //$NON-NLS-1$ //$NON-NLS-2$
								"getRequestURI", "/ram/assetDetail/discussionPost.faces", "getContextPath", "/ram").as(HttpServletRequest.class); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					}
				};
			}
		};
		// guid and v name the asset on every request; the extra parameters are put after them and
		// so can replace them.
		request.parameters.put("guid", asset.getId()); //$NON-NLS-1$
		request.parameters.put("v", asset.getVersion()); //$NON-NLS-1$
		// Parameters come in name, value pairs: an odd count throws ArrayIndexOutOfBoundsException
		// on the last name.
		for (int i = 0; i < parameters.length; i += 2) {
			request.parameters.put(parameters[i], parameters[i + 1]);
		}
		// The user is looked up by uid on each call, so each page acts as the uid it was made for.
		DiscussionPost page = new DiscussionPost() {
			public IUser getRAMUser() {
				return SecurityManager.getManager().getUser(uid);
			}
		};
		// A fresh upload component, so getFeedbackUpload is never null and an upload of an earlier
		// page never carries over.
		page.setFeedbackUpload(new HtmlFileupload());
		return page;
	}

	private static String read(Attachment attachment) throws Exception {
		InputStreamInformation in = new StorageAccess().download(new URI(attachment.getFileURI()), RequestStatus.ALWAYS_RETURN_STATUS, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// Reads until end of stream (-1) and decodes only once at the end, so a multi-byte
		// character split across two 1024-byte reads still decodes whole.
		for (int n; (n = in.getIs().read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.closeIs();
		return out.toString("UTF-8"); //$NON-NLS-1$
	}

	@Test
	public void postEditAndDelete() throws Exception {
		// bob posts with a file in a new topic of the asset's forum
		DiscussionPost page = page("bob"); //$NON-NLS-1$
		// null means the page renders.
		assertNull(page.doCheckRender());
		File upload = File.createTempFile("upload", ".txt"); //$NON-NLS-1$ //$NON-NLS-2$
		FileOutputStream out = new FileOutputStream(upload);
		out.write("some notes".getBytes("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
		out.close();
		// The value holds the bytes and a temp file path, but the attachment takes its name from
		// setFilename: notes.txt, not the temp file's name.
		page.getFeedbackUpload().setValue(new ContentElement("some notes".getBytes("UTF-8"), upload.getPath())); //$NON-NLS-1$ //$NON-NLS-2$
		page.getFeedbackUpload().setFilename("notes.txt"); //$NON-NLS-1$
		page.setMessage("Does it parse <b>XML</b>?"); //$NON-NLS-1$
		assertNull(page.doMakePost());
		// An empty string means no message was queued.
		assertEquals("", request.messages()); //$NON-NLS-1$
		Topic topic = page.getTopic();
		assertTrue(topic.getID() > 0);
		// The title is the message without its markup: "Does it parse <b>XML</b>?" gives "Does it
		// parse XML?".
		assertEquals("Does it parse XML?", topic.getTitle()); //$NON-NLS-1$
		assertEquals(1, ProblemServiceFactory.soleInstance.createProblemService().fetchAllForums(asset)[0].getNumTopics());
		Post post = topic.getPosts()[0];
		assertEquals("bob", post.getUser().getUserid()); //$NON-NLS-1$
		Attachment attachment = post.getAttachment();
		assertEquals("notes.txt", attachment.getName()); //$NON-NLS-1$
		assertEquals("some notes", read(attachment)); //$NON-NLS-1$
		RAMDataRoot served = IRepositoryAccess.FACTORY.getInstance().getAttachment(attachment.getId());
		// The served attachment leads back to this asset through its forum asset.
		assertEquals(((IInternalAsset) asset).getAssetSDO().getId(), served.getForumAssets().get(0).getAssetId());
		String tid = String.valueOf(topic.getID());
		String id = String.valueOf(post.getID());

		// carol may not change it
		page = page("carol", "tid", tid, "post", id); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		page.setMessage("Mine now"); //$NON-NLS-1$
		// The outcome is null even when refused; the refusal shows only as a message.
		assertNull(page.doEditPost());
		assertEquals(WebMessages.getString("error_edit_post_permission") + '\n', request.messages()); //$NON-NLS-1$

		// bob replaces the file
		page = page("bob", "tid", tid, "post", id); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		page.setMessage("Does it parse XML files?"); //$NON-NLS-1$
		// The path names no file: the stored content is the bytes held in the value, "more notes".
		page.getFeedbackUpload().setValue(new ContentElement("more notes".getBytes("UTF-8"), "none")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		page.getFeedbackUpload().setFilename("notes2.txt"); //$NON-NLS-1$
		assertNull(page.doEditPost());
		assertEquals("", request.messages()); //$NON-NLS-1$
		assertEquals("notes2.txt", page.getDiscussionPost().getAttachment().getName()); //$NON-NLS-1$
		assertEquals("more notes", read(page.getDiscussionPost().getAttachment())); //$NON-NLS-1$
		// Replacing the file removes the old attachment, so its id no longer resolves.
		try {
			IRepositoryAccess.FACTORY.getInstance().getAttachment(attachment.getId());
			fail();
		} catch (IRepositoryAccess.AttachmentNotFoundException e) {
			// the old file was replaced
		}
		attachment = page.getDiscussionPost().getAttachment();

		// bob changes the text and removes the file
		page = page("bob", "tid", tid, "post", id); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		page.setMessage("Does it parse JSON?"); //$NON-NLS-1$
		// 1 asks the edit to drop the attachment.
		page.setDeleteAttachment(1);
		assertNull(page.doEditPost());
		assertEquals("", request.messages()); //$NON-NLS-1$
		post = ProblemServiceFactory.soleInstance.createProblemService().fetchPostById(post.getID());
		// Only the start is checked: the new text, then "<br>** " and what the edit appends after
		// it.
		assertTrue(post.getDescription(), post.getDescription().startsWith("Does it parse JSON?<br>** ")); //$NON-NLS-1$
		assertNull(post.getAttachment());
		try {
			IRepositoryAccess.FACTORY.getInstance().getAttachment(attachment.getId());
			fail();
		} catch (IRepositoryAccess.AttachmentNotFoundException e) {
			// the file went with it
		}

		// a change made on a post read before another change is refused
		DiscussionPost stale = page("bob", "tid", tid, "post", id); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Reading the post here fixes the state this page edits against; its request is kept
		// because page() replaces request.
		stale.getDiscussionPost();
		PageRequest staleRequest = request;
		page = page("bob", "tid", tid, "post", id); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		page.setMessage("Does it parse YAML?"); //$NON-NLS-1$
		assertNull(page.doEditPost());
		stale.setMessage("Does it parse CSV?"); //$NON-NLS-1$
		// This edit is refused for the change made in between; the refusal shows only in the stale
		// request's messages, and the description keeps YAML.
		assertNull(stale.doEditPost());
		assertTrue(staleRequest.messages().length() > 0);
		assertTrue(ProblemServiceFactory.soleInstance.createProblemService().fetchPostById(post.getID()).getDescription()
				.startsWith("Does it parse YAML?")); //$NON-NLS-1$

		// bob deletes it, the topic's only post, and with it the topic
		page = page("bob", "tid", tid, "post", id); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Deleting the topic's only post goes to the topic page, and both the post and its topic
		// are gone.
		assertEquals("discussionTopic", page.doDeletePost()); //$NON-NLS-1$
		assertEquals(WebMessages.getString("message_post_delete_successful") + '\n', request.messages()); //$NON-NLS-1$
		assertNull(ProblemServiceFactory.soleInstance.createProblemService().fetchPostById(post.getID()));
		assertNull(ProblemServiceFactory.soleInstance.createProblemService().fetchTopicById(topic.getID()));
	}

	@Test
	public void emptyPostIsRefused() {
		DiscussionPost page = page("bob"); //$NON-NLS-1$
		page.setMessage(""); //$NON-NLS-1$
		// An empty message keeps the user on the page ("") and creates no topic, so the topic's id
		// stays 0.
		assertEquals("", page.doMakePost()); //$NON-NLS-1$
		assertEquals(WebMessages.getString("error_provide_post_text") + '\n', request.messages()); //$NON-NLS-1$
		assertEquals(0, page.getTopic().getID());
	}
}
