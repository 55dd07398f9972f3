package com.ibm.ram.repository.mail;

import com.ibm.ram.internal.common.bundles.AbstractMessages;
import com.ibm.ram.internal.common.bundles.StoredMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * An e-mail to users of the repository, to be sent by the {@link PostOffice}.
 */
public class Letter {

	/**
	 * The users a letter goes to, by user id.
	 */
	public static class Recipients {
		/**
		 * The list is handed out live; recipients are added through getUids.
		 */
		private final List<String> uids = new ArrayList<String>();

		/**
		 * @return the user ids; changes to the list change the recipients
		 */
		public List<String> getUids() {
			return uids;
		}
	}

	private final Recipients recipients;
	private final String subject;
	private final String textBody;
	private final String htmlBody;

	/**
	 * @param textBody the text of the letter
	 * @param htmlBody the letter as HTML, or null to send the text only
	 */
	public Letter(Recipients recipients, String subject, String textBody, String htmlBody) {
		this.recipients = recipients;
		this.subject = subject;
		this.textBody = textBody;
		this.htmlBody = htmlBody;
	}

	/**
	 * A letter of texts kept as stored messages, formatted now, one message a line.
	 * 
	 * @param htmlBody the letter as HTML, or null to send the text only
	 */
	public Letter(Recipients recipients, StoredMessage subject, StoredMessage textBody, StoredMessage htmlBody) {
		// The stored messages are formatted here, when the letter is made, not when it is sent.
		this(recipients, format(subject), format(textBody), format(htmlBody));
	}

	private static String format(StoredMessage message) {
		// Null stays null, so a letter without an HTML message is sent as text only.
		if (message == null) {
			return null;
		}
		StringBuilder text = new StringBuilder();
		for (String line : AbstractMessages.formatStoredMessage(message)) {
			// Lines are joined with "\n": ["a", "b"] gives "a\nb". PostOffice turns each "\n" into
			// CRLF when sending.
			text.append(text.length() == 0 ? "" : "\n").append(line); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return text.toString();
	}

	public Recipients getRecipients() {
		return recipients;
	}

	public String getSubject() {
		return subject;
	}

	public String getTextBody() {
		return textBody;
	}

	public String getHtmlBody() {
		return htmlBody;
	}
}
