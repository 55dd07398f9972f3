package com.ibm.ram.repository.mail;

import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.security.IUserInformation;
import com.ibm.ram.repository.security.SecurityManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Sends letters to the repository's users by SMTP, to the mail server that the settings name:
 * <code>com.ibm.ram.mail.host</code> (default localhost), <code>com.ibm.ram.mail.port</code>
 * (default 25) and the sender <code>com.ibm.ram.mail.from</code>. The letter goes to the e-mail
 * addresses of its recipients; one without an address is passed over.
 */
public class PostOffice {

	private static final Logger LOGGER = Logger.getLogger(PostOffice.class);

	private static final String HOST_SETTING = "com.ibm.ram.mail.host"; //$NON-NLS-1$
	private static final String PORT_SETTING = "com.ibm.ram.mail.port"; //$NON-NLS-1$
	private static final String FROM_SETTING = "com.ibm.ram.mail.from"; //$NON-NLS-1$

	private static final Charset UTF8 = Charset.forName("UTF-8"); //$NON-NLS-1$

	private static final String CRLF = "\r\n"; //$NON-NLS-1$

	/**
	 * How long to wait for the mail server, in milliseconds.
	 */
	private static final int TIMEOUT = 30000;

	/**
	 * Sends a letter.
	 * 
	 * @throws RAMMailException if no recipient has an e-mail address, or the mail server cannot be
	 *             reached or refuses the letter
	 */
	public static void send(Letter letter) throws RAMMailException {
		List<String> to = new ArrayList<String>();
		for (String uid : letter.getRecipients().getUids()) {
			IUserInformation user = SecurityManager.getManager().getUserInfo(uid);
			// A user without an address is passed over; the letter fails only when nobody is left.
			if (user != null && user.getEmail() != null) {
				to.add(user.getEmail());
			} else {
				LOGGER.warn("The user " + uid + " has no e-mail address; the letter is not sent to him or her"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if (to.isEmpty()) {
			throw new RAMMailException("None of the letter's recipients has an e-mail address"); //$NON-NLS-1$
		}
		ConfigurationManager settings = ConfigurationManager.getInstance();
		String host = settings.getProperty(HOST_SETTING);
		host = (host == null) ? "localhost" : host.trim(); //$NON-NLS-1$
		String port = settings.getProperty(PORT_SETTING);
		String from = settings.getProperty(FROM_SETTING);
		from = (from == null) ? "ram@localhost" : from.trim(); //$NON-NLS-1$
		Socket socket = new Socket();
		try {
			// The port setting must be a whole number; without it the port is 25.
			socket.connect(new InetSocketAddress(host, (port == null) ? 25 : Integer.parseInt(port.trim())), TIMEOUT);
			// Each read from the server waits at most TIMEOUT, 30 seconds.
			socket.setSoTimeout(TIMEOUT);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF8));
			OutputStream out = socket.getOutputStream();
			// The server speaks first, with a 220 greeting, before any command is sent.
			reply(in, 220);
			command(out, in, "HELO " + socket.getLocalAddress().getHostName(), 250); //$NON-NLS-1$
			command(out, in, "MAIL FROM:<" + from + '>', 250); //$NON-NLS-1$
			for (String address : to) {
				// Every recipient must be accepted; one refusal stops the letter for all of them.
				command(out, in, "RCPT TO:<" + address + '>', 250); //$NON-NLS-1$
			}
			command(out, in, "DATA", 354); //$NON-NLS-1$
			// The message ends with CRLF, so the "." sent next stands on a line of its own and
			// ends the data.
			out.write(message(letter, from, to).getBytes(UTF8));
			command(out, in, ".", 250); //$NON-NLS-1$
			command(out, in, "QUIT", 221); //$NON-NLS-1$
			LOGGER.info("Sent the letter \"" + letter.getSubject() + "\" to " + to); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException e) {
			throw new RAMMailException("The mail server " + host + ':' + port + " could not be reached: " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			try {
				// The socket is closed whether the letter was sent or not.
				socket.close();
			} catch (IOException e) {
				// nothing more to do
			}
		}
	}

	private static void command(OutputStream out, BufferedReader in, String command, int expected) throws IOException,
			RAMMailException {
		// Each command ends with CRLF and is flushed before the reply is read; otherwise the read
		// could wait on a command still buffered.
		out.write((command + CRLF).getBytes(UTF8));
		out.flush();
		reply(in, expected);
	}

	/**
	 * Reads a reply of the server, of one or more lines.
	 * 
	 * @throws RAMMailException if its code is not the one expected
	 */
	private static void reply(BufferedReader in, int expected) throws IOException, RAMMailException {
		String line = in.readLine();
		// In a reply of several lines, every line but the last has '-' after the code. For
		// "250-host", "250-SIZE", "250 OK", only "250 OK" is checked.
		while (line != null && line.length() > 3 && line.charAt(3) == '-') {
			line = in.readLine();
		}
		// Only the leading code is compared. A null line means the server closed the connection.
		if (line == null || !line.startsWith(String.valueOf(expected))) {
			throw new RAMMailException("The mail server refused the letter: " + line); //$NON-NLS-1$
		}
	}

	/**
	 * @return the message, its header and body, with lines starting with '.' doubled
	 */
	private static String message(Letter letter, String from, List<String> to) {
		StringBuilder message = new StringBuilder();
		message.append("From: ").append(from).append(CRLF); //$NON-NLS-1$
		message.append("To: "); //$NON-NLS-1$
		for (int i = 0; i < to.size(); i++) {
			message.append(i == 0 ? "" : ", ").append(to.get(i)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		message.append(CRLF);
		message.append("Subject: ").append(encode(letter.getSubject())).append(CRLF); //$NON-NLS-1$
		// The English locale keeps day and month names in the English form this header needs,
		// whatever the server's default locale.
		message.append("Date: ").append(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(new Date())) //$NON-NLS-1$ //$NON-NLS-2$
				.append(CRLF);
		message.append("MIME-Version: 1.0").append(CRLF); //$NON-NLS-1$
		if (letter.getHtmlBody() == null) {
			part(message, "text/plain", letter.getTextBody()); //$NON-NLS-1$
		} else {
			// The boundary must not occur in either body; it is taken from the current time.
			String boundary = "=_part_" + System.currentTimeMillis(); //$NON-NLS-1$
			message.append("Content-Type: multipart/alternative; boundary=\"").append(boundary).append('"').append(CRLF) //$NON-NLS-1$
					.append(CRLF);
			message.append("--").append(boundary).append(CRLF); //$NON-NLS-1$
			part(message, "text/plain", letter.getTextBody()); //$NON-NLS-1$
			message.append("--").append(boundary).append(CRLF); //$NON-NLS-1$
			part(message, "text/html", letter.getHtmlBody()); //$NON-NLS-1$
			message.append("--").append(boundary).append("--").append(CRLF); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// A line starting with '.' gets a second one, so the server does not take it for the end
		// of the data. This works only because every line break is CRLF by now.
		return message.toString().replace("\r\n.", "\r\n.."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static void part(StringBuilder message, String contentType, String text) {
		message.append("Content-Type: ").append(contentType).append("; charset=UTF-8").append(CRLF); //$NON-NLS-1$ //$NON-NLS-2$
		message.append("Content-Transfer-Encoding: 8bit").append(CRLF).append(CRLF); //$NON-NLS-1$
		// Bare "\n" breaks become CRLF, which the dot doubling relies on; a null body is sent
		// empty.
		message.append(text == null ? "" : text.replaceAll("\r?\n", CRLF)).append(CRLF); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the header text, encoded (RFC 2047) if it is not plain ASCII
	 */
	private static String encode(String text) {
		if (text == null) {
			return ""; //$NON-NLS-1$
		}
		for (int i = 0; i < text.length(); i++) {
			// One character outside 32..126 encodes the whole subject: "Café" becomes
			// "=?UTF-8?B?Q2Fmw6k=?=".
			if (text.charAt(i) > 126 || text.charAt(i) < 32) {
				return "=?UTF-8?B?" + Base64.getEncoder().encodeToString(text.getBytes(UTF8)) + "?="; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return text;
	}
}
