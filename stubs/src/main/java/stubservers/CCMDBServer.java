/*
 * Stand-in for a configuration management database (CCMDB), which a run here does not have. It keeps
 * the discovery books (IdML files, such as those the discovery library adapter writes) it is sent, as
 * files in a folder, and answers the repository's connection test (TestWebServiceConnection) with
 * the list of them:
 *   GET /          <books><book name="..." size="..."/>...</books>
 *   GET /<name>    the book, or 404
 *   PUT /<name>    stores the book sent, answers 201
 * A connection's URL is http://localhost:<port>.
 *
 * Run: java -cp stubs/target/stubs-1.0-SNAPSHOT.jar stubservers.CCMDBServer [port [folder [user:password]]]
 * (default port 9103, default folder ./ccmdb; with user:password every request must sign in so).
 */
package stubservers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CCMDBServer extends HttpStubServer {

	private final File folder;

	public CCMDBServer(int port, File folder, String credentials) throws IOException {
		super(port, credentials);
		this.folder = folder;
		folder.mkdirs();
	}

	protected synchronized Response handle(Request request) throws Exception {
		if ("/".equals(request.path)) { //$NON-NLS-1$
			if (!"GET".equals(request.method)) { //$NON-NLS-1$
				return text(405, "Only GET is served here"); //$NON-NLS-1$
			}
			Document document = newDocument();
			Element books = document.createElement("books"); //$NON-NLS-1$
			document.appendChild(books);
			File[] files = folder.listFiles();
			Arrays.sort(files);
			for (File file : files) {
				if (file.isFile()) {
					Element book = document.createElement("book"); //$NON-NLS-1$
					book.setAttribute("name", file.getName()); //$NON-NLS-1$
					book.setAttribute("size", String.valueOf(file.length())); //$NON-NLS-1$
					books.appendChild(book);
				}
			}
			return xml(200, document);
		}
		String name = request.path.substring(1);
		if (name.length() == 0 || name.indexOf('/') >= 0 || name.startsWith(".")) { //$NON-NLS-1$
			return notFound(request);
		}
		File file = new File(folder, name);
		if ("GET".equals(request.method)) { //$NON-NLS-1$
			return file.isFile() ? new Response(200, "application/xml", Files.readAllBytes(file.toPath())) : notFound(request); //$NON-NLS-1$
		}
		if ("PUT".equals(request.method)) { //$NON-NLS-1$
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(request.body);
			} finally {
				out.close();
			}
			return text(201, "Stored " + name); //$NON-NLS-1$
		}
		return text(405, "GET or PUT"); //$NON-NLS-1$
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9103;
		File folder = new File(args.length > 1 ? args[1] : "ccmdb"); //$NON-NLS-1$
		CCMDBServer server = new CCMDBServer(port, folder, args.length > 2 ? args[2] : null);
		System.out.println("CCMDB stand-in on port " + server.getPort() + ", books in " + folder.getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
		server.serve();
	}
}
