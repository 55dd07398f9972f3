package com.ibm.ram.repository.internal.preview.user;

import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.repository.configuration.ConfigurationManager;

/**
 * The external profiles server, which shows a business card for a person named on a page. Its
 * script library is the setting <code>com.ibm.ram.external.profiles.library</code>; while that is
 * not set, there is no external profiles server.
 */
public class ExternalProfilesManager {

	private static final String LIBRARY_SETTING = "com.ibm.ram.external.profiles.library"; //$NON-NLS-1$

	/**
	 * The class of the hCard field that names the person (the e-mail address).
	 */
	private static final String IDENTIFIER_FIELD = "email"; //$NON-NLS-1$

	/**
	 * The icon shown for a person's business card, in the web program.
	 */
	private static final String IMAGE = "/images/externalProfile.gif"; //$NON-NLS-1$

	/**
	 * The instance is made eagerly and holds no state.
	 */
	private static final ExternalProfilesManager instance = new ExternalProfilesManager();

	public static ExternalProfilesManager getInstance() {
		return instance;
	}

	/**
	 * @return true if an external profiles server is configured
	 */
	public boolean isExternalProfileAvailable() {
		// A setting that is blank or only whitespace counts as unset.
		return !UtilitiesCommon.isEmptyStringTrimmed(getLibraryURL());
	}

	/**
	 * @return the URL of the business card script library of the external profiles server, or null
	 *         if none is configured
	 */
	public String getLibraryURL() {
		// The setting is asked for on every call and is not kept here. A blank value is returned
		// as it is; only isExternalProfileAvailable treats it as unset.
		return ConfigurationManager.getInstance().getProperty(LIBRARY_SETTING);
	}

	/**
	 * @return the class of the hCard field that names the person
	 */
	public String getIdentifierField() {
		return IDENTIFIER_FIELD;
	}

	/**
	 * @return the path of the business card icon, relative to the web program
	 */
	public String getImage() {
		return IMAGE;
	}
}
