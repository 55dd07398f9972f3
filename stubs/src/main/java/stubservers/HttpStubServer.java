/*
 * Part of the stand-ins for the servers the repository connects to over HTTP (ClearQuest, the service
 * registry WSRR and the configuration database CCMDB), which a run here does not have: the small
 * HTTP/1.1 server they share. It serves each connection on a thread of its own, one request per
 * connection, and may ask for a user and password (basic authentication).
 */
package stubservers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public abstract class HttpStubServer {

	protected static final Charset UTF8 = Charset.forName("UTF-8"); //$NON-NLS-1$

	/**
	 * A request: its method, its path (decoded, without the query), its query parameters (decoded),
	 * its headers (by lower-case name) and its body.
	 */
	protected static class Request {
		public String method;
		public String path;
		public final Map<String, String> query = new HashMap<String, String>();
		public final Map<String, String> headers = new HashMap<String, String>();
		public byte[] body = new byte[0];
	}

	/**
	 * An answer: its status, content type and body, and any other headers.
	 */
	protected static class Response {
		public final int status;
		public final String contentType;
		public final byte[] body;
		public final Map<String, String> headers = new LinkedHashMap<String, String>();

		public Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}
	}

	private final ServerSocket serverSocket;

	private final String credentials;

	/**
	 * @param port the port to listen on, 0 for any free one
	 * @param credentials "user:password" to ask every request for, or null to ask for none
	 */
	protected HttpStubServer(int port, String credentials) throws IOException {
		this.serverSocket = new ServerSocket(port);
		this.credentials = credentials;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * Serves requests on a thread of its own until the server is closed.
	 */
	public void start() {
		Thread thread = new Thread(getClass().getSimpleName()) {
			public void run() {
				serve();
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Serves requests until the server is closed.
	 */
	public void serve() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				new Thread(getClass().getSimpleName() + " connection") { //$NON-NLS-1$
					public void run() {
						try {
							exchange(socket);
						} catch (IOException e) {
							System.err.println(e);
						} finally {
							try {
								socket.close();
							} catch (IOException e) {
								// closed anyway
							}
						}
					}
				}.start();
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					System.err.println(e);
				}
			}
		}
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	/**
	 * @return the answer to the request, which the user sent as asked
	 */
	protected abstract Response handle(Request request) throws Exception;

	private void exchange(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		Request request = new Request();
		String line = readLine(in);
		if (line == null || line.length() == 0) {
			return;
		}
		String[] parts = line.split(" "); //$NON-NLS-1$
		request.method = parts[0];
		String target = parts.length > 1 ? parts[1] : "/"; //$NON-NLS-1$
		int question = target.indexOf('?');
		String path = question < 0 ? target : target.substring(0, question);
		request.path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (question >= 0) {
			for (String parameter : target.substring(question + 1).split("&")) { //$NON-NLS-1$
				int equals = parameter.indexOf('=');
				if (equals > 0) {
					request.query.put(URLDecoder.decode(parameter.substring(0, equals), "UTF-8"), //$NON-NLS-1$
							URLDecoder.decode(parameter.substring(equals + 1), "UTF-8")); //$NON-NLS-1$
				}
			}
		}
		while ((line = readLine(in)) != null && line.length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				request.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		// Only a Content-Length body is read. A chunked request body, which an HTTP/1.1 server
		// must accept, arrives here as an empty body, and its chunks are left unread.
		String length = request.headers.get("content-length"); //$NON-NLS-1$
		if (length != null) {
			request.body = new byte[Integer.parseInt(length)];
			for (int read = 0; read < request.body.length;) {
				int n = in.read(request.body, read, request.body.length - read);
				if (n < 0) {
					throw new IOException("The request's body ended early"); //$NON-NLS-1$
				}
				read += n;
			}
		}

		Response response;
		// The header must match "Basic " and the encoded pair exactly, letter case included,
		// whereas HTTP treats the scheme name as case-insensitive.
		if (credentials != null && !("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(UTF8))).equals( //$NON-NLS-1$
				request.headers.get("authorization"))) { //$NON-NLS-1$
			response = text(401, "Sign in as the server's user"); //$NON-NLS-1$
		} else {
			try {
				response = handle(request);
			} catch (Exception e) {
				e.printStackTrace();
				response = text(500, String.valueOf(e));
			}
		}
		System.out.println(request.method + ' ' + target + " -> " + response.status); //$NON-NLS-1$

		OutputStream out = socket.getOutputStream();
		StringBuilder head = new StringBuilder();
		head.append("HTTP/1.1 ").append(response.status).append(' ').append(reason(response.status)).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
		if (response.status == 401 && !response.headers.containsKey("WWW-Authenticate")) { //$NON-NLS-1$
			head.append("WWW-Authenticate: Basic realm=\"").append(getClass().getSimpleName()).append("\"\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		for (Map.Entry<String, String> header : response.headers.entrySet()) {
			head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		head.append("Content-Type: ").append(response.contentType).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
		head.append("Content-Length: ").append(response.body.length).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
		head.append("Connection: close\r\n\r\n"); //$NON-NLS-1$
		out.write(head.toString().getBytes(UTF8));
		out.write(response.body);
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1;) {
			if (c == '\n') {
				return new String(line.toByteArray(), UTF8).replaceAll("\r$", ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
			line.write(c);
		}
		return line.size() == 0 ? null : new String(line.toByteArray(), UTF8);
	}

	private static String reason(int status) {
		switch (status) {
		case 200:
			return "OK"; //$NON-NLS-1$
		case 201:
			return "Created"; //$NON-NLS-1$
		case 302:
			return "Found"; //$NON-NLS-1$
		case 400:
			return "Bad Request"; //$NON-NLS-1$
		case 401:
			return "Unauthorized"; //$NON-NLS-1$
		case 404:
			return "Not Found"; //$NON-NLS-1$
		case 405:
			return "Method Not Allowed"; //$NON-NLS-1$
		// Statuses not listed, 500 among them, get the phrase "Error" here rather than their
		// standard reason phrase. HTTP clients go by the number.
		default:
			return "Error"; //$NON-NLS-1$
		}
	}

	protected static Response text(int status, String text) {
		return new Response(status, "text/plain; charset=UTF-8", text.getBytes(UTF8)); //$NON-NLS-1$
	}

	protected static Response xml(int status, Node node) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
		StringWriter text = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(text));
		return new Response(status, "application/xml; charset=UTF-8", text.toString().getBytes(UTF8)); //$NON-NLS-1$
	}

	protected static Document newDocument() throws ParserConfigurationException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	protected static Response notFound(Request request) {
		return text(404, "Nothing at " + request.path); //$NON-NLS-1$
	}
}
