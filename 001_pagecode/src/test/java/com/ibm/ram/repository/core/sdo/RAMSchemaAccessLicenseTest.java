package com.ibm.ram.repository.core.sdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.ibm.ram.license.LicenseKey;
import com.ibm.ram.license.LicenseManager.Feature;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.security.IInternalUser;
import com.ibm.ram.repository.security.SecurityManager;

import org.junit.Test;

/**
 * Assigning licences in the repository: a licence is assigned only while more are available than
 * are assigned. No licence key is installed, so none is available.
 */
public class RAMSchemaAccessLicenseTest {

	@Test
	public void noLicenceIsAssignedWhileNoneIsAvailable() {
		// Started here and released in finally, so the licence manager does not outlive this test
		// even when it fails.
		SecurityManager.initializeLicenseManager();
		try {
			IRepositoryAccess access = IRepositoryAccess.FACTORY.getInstance();
			int dbUserId = ((IInternalUser) SecurityManager.getManager().getUser("lena")).getDBUserId(); //$NON-NLS-1$
			// the licence the server's (standard) edition offers
			Feature feature = Feature.authorizedPublisherCAL;
			// Read before the attempt, as the refused assignment must leave the count unchanged.
			long assigned = access.getAssignedLicenseCounts(feature);
			try {
				access.assignLicenses(dbUserId, new Feature[] { feature });
				fail("a licence was assigned though none is available"); //$NON-NLS-1$
			} catch (LicenseKey.LicenseException e) {
				// refused, as no licence is available
			}
			assertEquals(assigned, access.getAssignedLicenseCounts(feature));
			assertFalse(access.isLicenseAssigned(dbUserId, feature));
		} finally {
			SecurityManager.releaseLicenseManager();
		}
	}
}
