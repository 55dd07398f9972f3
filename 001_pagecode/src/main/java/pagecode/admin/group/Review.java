package pagecode.admin.group;

import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.extension.ExtensionManager;
import com.ibm.ram.repository.review.ReviewConstants;
import com.ibm.ram.repository.review.Utilities;
import com.ibm.ram.repository.review.ramdefault.ClearQuestReviewConfiguration;
import com.ibm.ram.repository.review.ramdefault.CustomReviewConfiguration;
import com.ibm.ram.repository.review.ramdefault.ReviewConfiguration;
import com.ibm.ram.repository.review.ramdefault.UserAndUserGroupConfiguration;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.sdo.ExtensionPoint;
import com.ibm.ram.repository.sdo.ExtensionPointKind;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.sdo.ReviewProcess;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.web.bundles.WebMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Page code of a community's review and policy processes (?gid=&lt;community&gt;): the processes, in
 * the order they are tried, each linked to the page that edits it
 * (<code>createReview.faces?gid=..&amp;rpid=..</code>), and the start of a new one. Only the
 * community's administrators may change them.
 */
public class Review extends AdminGroupBase {

	/**
	 * A process as the page lists it.
	 */
	public static class ReviewProcessEntry {
		private final int id;
		private final String name;
		private final String typeName;

		ReviewProcessEntry(int id, String name, String typeName) {
			this.id = id;
			this.name = name;
			this.typeName = typeName;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		/**
		 * @return the name of the kind of process
		 */
		public String getTypeName() {
			return typeName;
		}
	}

	/**
	 * @return true if the user may create and change the review processes of the community: one of
	 *         its administrators
	 */
	public static boolean canUpdate(IUser user, ResourceGroup group) {
		// A null community gives false, without asking the user's entitlements.
		return group != null && user.isEntitled(group, Entitlement.ADMIN_LITERAL);
	}

	/**
	 * @throws com.ibm.ram.repository.security.RAMEntitlementException if the user may not (see
	 *             {@link #canUpdate(IUser, ResourceGroup)})
	 */
	public static void assertUpdate(IUser user, ResourceGroup group) {
		// Unlike canUpdate, this has no null check on the community.
		user.assertEntitled(group, Entitlement.ADMIN_LITERAL);
	}

	private List<ReviewProcessEntry> reviewProcesses;

	protected void clearContext() {
		reviewProcesses = null;
	}

	/**
	 * @return the community's processes, in the order they are tried
	 */
	public List<ReviewProcessEntry> getReviewProcesses() {
		if (reviewProcesses == null) {
			reviewProcesses = new ArrayList<ReviewProcessEntry>();
			// The repository's order is kept, as it is the order in which the processes are tried.
			for (ReviewProcess process : IRepositoryAccess.FACTORY.getInstance().getReviewProcesses(getSelectedGroup())
					.getReviewProcesses()) {
				HashMap map = Utilities.decodeXML(process.getReviewInfoXML());
				// Processes whose XML is not a review configuration are left out of the list,
				// though they stay in the repository.
				if (ReviewConfiguration.isReviewConfigurationXML(map)) {
					ReviewConfiguration config = ReviewConfiguration.create(map);
					// The label's message key is "review_process_type_" followed by the process
					// type number.
					reviewProcesses.add(new ReviewProcessEntry(process.getId(), config.getName(), WebMessages
							.getString("review_process_type_" + config.getProcessType()))); //$NON-NLS-1$
				}
			}
		}
		return reviewProcesses;
	}

	/**
	 * @return the custom review processes the repository has as extensions, of which a process may
	 *         be started
	 */
	public List<ExtensionPoint> getCustomReviewProcesses() {
		return ExtensionManager.getInstance().getExtensionPoints(ExtensionPointKind.CUSTOM_REVIEW_LITERAL);
	}

	/**
	 * Starts a new process of the kind the request parameter <code>type</code> names (a built-in
	 * review, a ClearQuest review, an as-is process, a policy process, or "3:" and the number of a
	 * custom review process's extension; a built-in review if none of these) and goes to the page
	 * that edits it.
	 */
	public String doCreateReviewProcess() {
		// The check runs before anything is put in the session.
		assertUpdate(getRAMUser(), getSelectedGroup());
		// A missing or unknown type falls back to a built-in review.
		UserAndUserGroupConfiguration config = new UserAndUserGroupConfiguration(ReviewConstants.PROCESS_TYPE_BUILTIN);
		String requested = getRAMContext("type"); //$NON-NLS-1$
		if (String.valueOf(ReviewConstants.PROCESS_TYPE_ASIS).equals(requested)
				|| String.valueOf(ReviewConstants.PROCESS_TYPE_POLICY).equals(requested)) {
			// The as-is and policy processes use the same user and user group configuration, typed
			// with the number requested.
			config = new UserAndUserGroupConfiguration(Integer.parseInt(requested));
		} else if (String.valueOf(ReviewConstants.PROCESS_TYPE_CLEARQUEST).equals(requested)) {
			config = new ClearQuestReviewConfiguration();
		} else {
			for (ExtensionPoint extension : getCustomReviewProcesses()) {
				// A custom type is requested as PROCESS_TYPE_CUSTOM, a colon and the extension's
				// id. An unknown id leaves the built-in review.
				if ((ReviewConstants.PROCESS_TYPE_CUSTOM + ":" + extension.getId()).equals(requested)) { //$NON-NLS-1$
					config = new CustomReviewConfiguration(extension.getId(), extension.getConfiguration());
				}
			}
		}
		ReviewDefinitionInfo info = new ReviewDefinitionInfo(config, getSelectedGroup());
		// The edit page finds the new process in the session under this key and the process id.
		getSessionScope().put(CreateReview.REVIEW_PROCESS_KEY + info.getReviewProcessID(), info);
		// The page is reached by a redirect; returning null stops faces from navigating as well.
		redirectToPage("/admin/group/createReview.faces?gid=" + getSelectedGroup().getId()); //$NON-NLS-1$
		return null;
	}
}
