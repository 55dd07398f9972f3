/*
 * Stand-in for the help server (an Eclipse help system), which a run here does not have. The
 * repository's context help (InfopopServlet) asks it for the help of a page's item, and links to
 * its topics. It serves them from a folder:
 *   GET <path>/context?id=<id>          the file <id>.xml of the folder, the context's help:
 *                                       <contexts><context id="..."><description>text</description>
 *                                       <topic href="..." label="..."/>...</context></contexts>; or 404
 *   GET <path>/index.jsp?topic=<href>   the file <href> of the folder (a topic, HTML); or 404
 * The setting docPath of the repository is http://localhost:<port>/help.
 *
 * Run: java -cp stubs/target/stubs-1.0-SNAPSHOT.jar stubservers.HelpServer [port [folder]]
 * (default port 9104, default folder ./stubs/help).
 */
package stubservers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class HelpServer extends HttpStubServer {

	private final File folder;

	public HelpServer(int port, File folder) throws IOException {
		super(port, null);
		this.folder = folder;
	}

	protected Response handle(Request request) throws Exception {
		if (!"GET".equals(request.method)) { //$NON-NLS-1$
			return text(405, "Only GET is served here"); //$NON-NLS-1$
		}
		String name;
		String contentType;
		if (request.path.endsWith("/context") && request.query.containsKey("id")) { //$NON-NLS-1$ //$NON-NLS-2$
			name = request.query.get("id") + ".xml"; //$NON-NLS-1$ //$NON-NLS-2$
			contentType = "application/xml; charset=UTF-8"; //$NON-NLS-1$
		} else if (request.path.endsWith("/index.jsp") && request.query.containsKey("topic")) { //$NON-NLS-1$ //$NON-NLS-2$
			// The topic file itself is served, where Eclipse help's index.jsp answers with its
			// help window framing the topic.
			name = request.query.get("topic"); //$NON-NLS-1$
			contentType = "text/html; charset=UTF-8"; //$NON-NLS-1$
		} else {
			return notFound(request);
		}
		File file = new File(folder, name);
		if (name.contains("..") || !file.isFile()) { //$NON-NLS-1$
			return notFound(request);
		}
		return new Response(200, contentType, Files.readAllBytes(file.toPath()));
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9104;
		File folder = new File(args.length > 1 ? args[1] : "stubs/help"); //$NON-NLS-1$
		HelpServer server = new HelpServer(port, folder);
		System.out.println("Help server stand-in on port " + server.getPort() + ", help in " + folder.getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
		server.serve();
	}
}
