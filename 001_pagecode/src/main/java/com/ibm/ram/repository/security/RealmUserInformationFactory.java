package com.ibm.ram.repository.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.apache.log4j.Logger;

/**
 * The user directory of the container's realm file, which signs the users in: one user a line,
 * <code>user: password[, group ...]</code>, with <code>#</code> starting a comment. The directory
 * gives the users' ids and the groups (the realm's roles) they are in; it holds no names or e-mail
 * addresses, so a user's name is his or her id. The file is read at each look-up, or once for a run
 * of shared look-ups.
 */
class RealmUserInformationFactory extends CustomUserInformationFactory {

	private static final Logger LOGGER = Logger.getLogger(RealmUserInformationFactory.class);

	private final File realm;

	/**
	 * The users and their groups read for a run of shared look-ups, or null outside of one.
	 */
	private Map<String, List<String>> shared;

	/**
	 * How many runs of shared look-ups are open. The file is read when the first opens, and the
	 * copy is dropped when the last closes.
	 */
	private int sharing;

	RealmUserInformationFactory(File realm) {
		this.realm = realm;
	}

	public synchronized void startSharing() {
		// Post-increment: the file is read only when the count goes from 0 to 1. Nested starts
		// reuse that copy.
		if (sharing++ == 0) {
			shared = read();
		}
	}

	public synchronized void stopSharing() {
		// A stop without a matching start is ignored, so the count never goes below 0.
		if (sharing > 0 && --sharing == 0) {
			shared = null;
		}
	}

	/**
	 * @return the user ids with the groups of each, in the file's order
	 */
	private synchronized Map<String, List<String>> users() {
		// Outside a run each call reads the file again, so a change to the file shows at the next
		// look-up.
		return shared != null ? shared : read();
	}

	private Map<String, List<String>> read() {
		Map<String, List<String>> users = new LinkedHashMap<String, List<String>>();
		InputStream in = null;
		try {
			in = new FileInputStream(realm);
			Scanner lines = new Scanner(in, "UTF-8"); //$NON-NLS-1$
			while (lines.hasNextLine()) {
				String line = lines.nextLine().trim();
				int colon = line.indexOf(':');
				// Comment lines are skipped, as are lines with no colon or with the colon first
				// (no user id).
				if (line.length() == 0 || line.startsWith("#") || colon <= 0) { //$NON-NLS-1$
					continue;
				}
				// The first field is the password and is skipped. For example, "u1: pw, dev, ops"
				// gives u1 with the groups dev and ops. Empty group names are dropped.
				String[] fields = line.substring(colon + 1).split(","); //$NON-NLS-1$
				List<String> groups = new ArrayList<String>();
				for (int i = 1; i < fields.length; i++) {
					if (fields[i].trim().length() > 0) {
						groups.add(fields[i].trim());
					}
				}
				// If a user id appears twice, the later line's groups replace the earlier ones,
				// but the user keeps the place of the first line.
				users.put(line.substring(0, colon).trim(), groups);
			}
		} catch (IOException e) {
			// An unreadable file is logged, and the users read so far are returned (maybe none),
			// so look-ups find no one instead of failing.
			LOGGER.error("The realm file " + realm + " cannot be read", e); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// read already
				}
			}
		}
		return users;
	}

	public CustomUserInformation getUserInfoByUID(String uid) {
		return users().containsKey(uid) ? new CustomUserInformation(uid, uid, null) : null;
	}

	public List<CustomUserInformation> searchUsers(String text) {
		// Lower case in the English locale, so the match does not depend on the server's default
		// locale. Empty text matches every user; null throws.
		String term = text.toLowerCase(Locale.ENGLISH);
		List<CustomUserInformation> found = new ArrayList<CustomUserInformation>();
		for (String uid : users().keySet()) {
			if (uid.toLowerCase(Locale.ENGLISH).contains(term)) {
				found.add(new CustomUserInformation(uid, uid, null));
			}
		}
		return found;
	}

	/**
	 * @return the groups by name (a group's id is its name), with their members
	 */
	private Map<String, List<String>> groups() {
		// A group exists only while some user lists it. Its members are in file order, and a user
		// who lists a group twice is in it twice.
		Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
		for (Map.Entry<String, List<String>> user : users().entrySet()) {
			for (String group : user.getValue()) {
				List<String> members = groups.get(group);
				if (members == null) {
					members = new ArrayList<String>();
					groups.put(group, members);
				}
				members.add(user.getKey());
			}
		}
		return groups;
	}

	public CustomGroupInformation getGroupInfoByID(String groupID) {
		List<String> members = groups().get(groupID);
		return members == null ? null : new CustomGroupInformation(groupID, groupID, members);
	}

	public List<CustomGroupInformation> searchGroups(String text) {
		String term = text.toLowerCase(Locale.ENGLISH);
		List<CustomGroupInformation> found = new ArrayList<CustomGroupInformation>();
		for (Map.Entry<String, List<String>> group : groups().entrySet()) {
			if (group.getKey().toLowerCase(Locale.ENGLISH).contains(term)) {
				found.add(new CustomGroupInformation(group.getKey(), group.getKey(), group.getValue()));
			}
		}
		return found;
	}

	/**
	 * @return false: the realm file is the container's, not the repository's to change
	 */
	public boolean isPhoneEditable() {
		return false;
	}

	/**
	 * @return false: the realm file is the container's, not the repository's to change
	 */
	public boolean isEmailEditable() {
		return false;
	}
}
