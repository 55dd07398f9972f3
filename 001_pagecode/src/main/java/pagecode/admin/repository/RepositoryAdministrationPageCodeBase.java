package pagecode.admin.repository;

import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.security.SecurityManager;

import pagecode.PageCodeBase;

/**
 * The base of the pages of the repository's administration: only the repository administrator may
 * see them.
 */
public class RepositoryAdministrationPageCodeBase extends PageCodeBase {

	@Override
	public String checkRender() {
		// Anyone who is not an administrator of the console group is refused here, before the base
		// check runs.
		getRAMUser().assertEntitled(SecurityManager.getManager().getConsoleGroup(), Entitlement.ADMIN_LITERAL);
		return super.checkRender();
	}
}
