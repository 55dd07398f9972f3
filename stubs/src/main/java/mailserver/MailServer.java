/*
 * Stand-in for the mail (SMTP) server the repository sends its e-mails to, which a run here does not
 * have. A small SMTP server: it takes every message (HELO/EHLO, MAIL FROM, RCPT TO, DATA, RSET, NOOP,
 * QUIT) and keeps each one as a file <n>.eml in a folder, so that what was sent can be read.
 * The web program reaches it through its settings com.ibm.ram.mail.host and com.ibm.ram.mail.port.
 *
 * Run: java -cp stubs/target/stubs-1.0-SNAPSHOT.jar mailserver.MailServer [port [folder]]
 * (default port 2525, default folder ./mails).
 */
package mailserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class MailServer {

	private static final Charset UTF8 = Charset.forName("UTF-8"); //$NON-NLS-1$

	private final ServerSocket serverSocket;

	private final File folder;

	private int received;

	/**
	 * Listens on the port (0 for any free one); the messages go to the folder, which is made if need be.
	 */
	public MailServer(int port, File folder) throws IOException {
		this.serverSocket = new ServerSocket(port);
		this.folder = folder;
		folder.mkdirs();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * Serves the connections, one after the other, until the server is closed.
	 */
	public void serve() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				try {
					session(socket);
				} finally {
					socket.close();
				}
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					System.err.println("Connection failed: " + e); //$NON-NLS-1$
				}
			}
		}
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	private void session(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF8));
		OutputStream out = socket.getOutputStream();
		reply(out, "220 localhost mail server stand-in ready"); //$NON-NLS-1$
		String from = null;
		List<String> to = new ArrayList<String>();
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String command = line.length() < 4 ? line.toUpperCase() : line.substring(0, 4).toUpperCase();
			if (command.equals("HELO") || command.equals("EHLO")) { //$NON-NLS-1$ //$NON-NLS-2$
				reply(out, "250 localhost"); //$NON-NLS-1$
			} else if (command.equals("MAIL")) { //$NON-NLS-1$
				from = address(line);
				to.clear();
				reply(out, "250 OK"); //$NON-NLS-1$
			} else if (command.equals("RCPT")) { //$NON-NLS-1$
				// Every recipient is taken without a check, where an SMTP server may refuse one
				// with a 5xx reply.
				to.add(address(line));
				reply(out, "250 OK"); //$NON-NLS-1$
			} else if (command.equals("DATA")) { //$NON-NLS-1$
				if (from == null || to.isEmpty()) {
					reply(out, "503 MAIL FROM and RCPT TO first"); //$NON-NLS-1$
					continue;
				}
				reply(out, "354 End data with <CR><LF>.<CR><LF>"); //$NON-NLS-1$
				StringBuilder message = new StringBuilder();
				for (String data = in.readLine(); data != null && !data.equals("."); data = in.readLine()) { //$NON-NLS-1$
					message.append(data.startsWith("..") ? data.substring(1) : data).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				File file = keep(from, to, message.toString());
				reply(out, "250 OK kept as " + file.getName()); //$NON-NLS-1$
				from = null;
				to.clear();
			} else if (command.equals("RSET")) { //$NON-NLS-1$
				from = null;
				to.clear();
				reply(out, "250 OK"); //$NON-NLS-1$
			} else if (command.equals("NOOP")) { //$NON-NLS-1$
				reply(out, "250 OK"); //$NON-NLS-1$
			} else if (command.equals("QUIT")) { //$NON-NLS-1$
				reply(out, "221 Bye"); //$NON-NLS-1$
				return;
			} else {
				reply(out, "502 Command not implemented"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * @return the address between '&lt;' and '&gt;' of a MAIL FROM or RCPT TO line
	 */
	private static String address(String line) {
		int start = line.indexOf('<');
		int end = line.indexOf('>', start + 1);
		return (start >= 0 && end > start) ? line.substring(start + 1, end) : line.substring(line.indexOf(':') + 1).trim();
	}

	private synchronized File keep(String from, List<String> to, String message) throws IOException {
		File file = new File(folder, ++received + "-" + System.currentTimeMillis() + ".eml"); //$NON-NLS-1$ //$NON-NLS-2$
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), UTF8);
		try {
			writer.write("X-Envelope-From: " + from + "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
			writer.write("X-Envelope-To: " + to + "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
			writer.write(message);
		} finally {
			writer.close();
		}
		System.out.println("Mail from " + from + " to " + to + " kept as " + file); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return file;
	}

	private static void reply(OutputStream out, String reply) throws IOException {
		out.write((reply + "\r\n").getBytes(UTF8)); //$NON-NLS-1$
		out.flush();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 2525;
		File folder = new File(args.length > 1 ? args[1] : "mails"); //$NON-NLS-1$
		MailServer server = new MailServer(port, folder);
		System.out.println("Mail server stand-in on port " + server.getPort() + ", keeping mails in " + folder.getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
		server.serve();
	}
}
