package pagecode.admin.repository;

import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.security.SecurityManager;

import pagecode.PageCodeBase;

/**
 * The base of the administration pages that community administrators may see too: only a user who
 * administers a community, or the repository administrator, may see them.
 */
public class CommunityAdministrationPageCodeBase extends PageCodeBase {

	@Override
	public String checkRender() {
		// A user who administers at least one community passes. Otherwise the console group check
		// either lets a repository administrator through or throws its refusal.
		if (getRAMUser().getEntitledGroups(new Entitlement[] { Entitlement.ADMIN_LITERAL }, false).length == 0) {
			// refused: tells that the user is not the repository administrator either
			getRAMUser().assertEntitled(SecurityManager.getManager().getConsoleGroup(), Entitlement.ADMIN_LITERAL);
		}
		return super.checkRender();
	}
}
