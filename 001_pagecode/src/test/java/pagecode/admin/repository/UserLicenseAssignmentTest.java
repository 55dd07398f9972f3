package pagecode.admin.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ram.repository.web.bundles.WebMessages;

import java.util.HashMap;

import org.junit.Test;

import pagecode.FacesRequest;

/**
 * The user licence assignment page, opened with a licence the server does not offer: it says so,
 * with nothing assigned and nothing remaining.
 */
public class UserLicenseAssignmentTest {

	@Test
	public void unknownLicenseGivesMessage() {
		// No getRAMUser override: the page uses what the request gives for "admin".
		FacesRequest request = new FacesRequest(new HashMap<String, Object>(), "admin"); //$NON-NLS-1$
		request.parameters.put("license", "bogus"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			UserLicenseAssignment page = new UserLicenseAssignment();
			assertEquals("", page.getLicenseDisplayName()); //$NON-NLS-1$
			// Exactly one message, the unknown-licence text.
			assertEquals("[" + WebMessages.getString("text_license_unknown") + "]", request.summaries(null).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertNull(page.getFeatureName());
			// Nothing remaining is a Long 0, not null.
			assertEquals(Long.valueOf(0), page.getRemainingLicenses());
			assertTrue(page.getAssignments().isEmpty());
		} finally {
			request.end();
		}
	}
}
