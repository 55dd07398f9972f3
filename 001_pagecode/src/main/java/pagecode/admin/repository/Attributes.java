package pagecode.admin.repository;

import com.ibm.ram.common.emf.Attribute;
import com.ibm.ram.common.util.AttributeConstants;
import com.ibm.ram.repository.core.AssetTypeManager;

import java.util.Arrays;
import java.util.List;

/**
 * The attributes of the repository, each leading to its page (modifyAttribute.faces?auri=), and a
 * new attribute of each type (modifyAttribute.faces?atype=).
 */
public class Attributes extends RepositoryAdministrationPageCodeBase {

	/**
	 * @return every attribute the repository defines
	 */
	public List<Attribute> getAttributes() {
		// The result is a fixed-size list backed by the array the manager returns. Adding or
		// removing through it throws UnsupportedOperationException.
		return Arrays.asList(AssetTypeManager.getInstance().getAttributes());
	}

	/**
	 * @return the types a new attribute may have
	 */
	public AttributeConstants.Type[] getTypes() {
		return AttributeConstants.Type.values();
	}
}
