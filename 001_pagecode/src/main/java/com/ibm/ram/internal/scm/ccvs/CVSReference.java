package com.ibm.ram.internal.scm.ccvs;

import com.ibm.ram.defaultprofile.Reference;
import com.ibm.ram.scm.SCMException;

import java.util.Properties;

/**
 * A reference to a file in a CVS repository. Its value is the repository's root, the file's
 * path in it and the revision, separated by '|' (":pserver:host:/cvsroot|module/a.txt|1.3");
 * the revision may be left out.
 */
public class CVSReference {

	private final String root;
	private final String path;
	private final String revision;

	private CVSReference(String root, String path, String revision) {
		this.root = root;
		this.path = path;
		this.revision = revision;
	}

	/**
	 * @throws SCMException if the reference's value is not one of a CVS file
	 */
	public static CVSReference parseReferenceValue(Reference reference) throws SCMException {
		String value = reference.getValue();
		// split drops trailing empty parts, so "root|path|" gives two parts and no revision.
		// "root||1.3" gives an empty path. A null value gives no parts and is refused.
		String[] parts = value == null ? new String[0] : value.split("\\|"); //$NON-NLS-1$
		// Two parts are root and path, and a third is the revision. Any other count is refused.
		if (parts.length < 2 || parts.length > 3) {
			throw new SCMException("Not a CVS reference: " + value); //$NON-NLS-1$
		}
		return new CVSReference(parts[0], parts[1], parts.length == 3 ? parts[2] : null);
	}

	/**
	 * @return the reference's parts to show: ROOT, PATH and REVISION (if given)
	 */
	public Properties getDisplayProperties() {
		Properties properties = new Properties();
		properties.setProperty("ROOT", root); //$NON-NLS-1$
		properties.setProperty("PATH", path); //$NON-NLS-1$
		// Properties refuses null values, so REVISION is left out instead of being set.
		if (revision != null) {
			properties.setProperty("REVISION", revision); //$NON-NLS-1$
		}
		return properties;
	}
}
