package com.ibm.ram.internal.scm.clearcase;

import com.ibm.ram.defaultprofile.Reference;
import com.ibm.ram.scm.SCMException;

import java.util.Properties;

/**
 * A reference to a file in a ClearCase VOB. Its value is the VOB, the file's path in it and the
 * label, separated by '|' ("\\vobs\\main|src/a.txt|REL_1"); the label may be left out.
 */
public class BaseClearCaseReference {

	private final String vob;
	private final String path;
	private final String label;

	private BaseClearCaseReference(String vob, String path, String label) {
		this.vob = vob;
		this.path = path;
		this.label = label;
	}

	/**
	 * @param requireLabel true to refuse a reference without a label
	 * @throws SCMException if the reference's value is not one of a ClearCase file
	 */
	public static BaseClearCaseReference parseReferenceValue(Reference reference, boolean requireLabel) throws SCMException {
		String value = reference.getValue();
		// split drops a trailing "|": "vob|path|" has two parts, so it has no label and fails when
		// a label is required. A null value gives no parts and is refused.
		String[] parts = value == null ? new String[0] : value.split("\\|"); //$NON-NLS-1$
		// Exactly three parts when requireLabel is true. Otherwise two or three.
		if (parts.length < 2 || parts.length > 3 || (requireLabel && parts.length < 3)) {
			throw new SCMException("Not a ClearCase reference: " + value); //$NON-NLS-1$
		}
		return new BaseClearCaseReference(parts[0], parts[1], parts.length == 3 ? parts[2] : null);
	}

	/**
	 * @return the reference's parts to show: VOB, PATH and LABEL (if given)
	 */
	public Properties getDisplayProperties() {
		Properties properties = new Properties();
		properties.setProperty("VOB", vob); //$NON-NLS-1$
		properties.setProperty("PATH", path); //$NON-NLS-1$
		// Properties refuses null values, so LABEL is left out when there is none.
		if (label != null) {
			properties.setProperty("LABEL", label); //$NON-NLS-1$
		}
		return properties;
	}
}
