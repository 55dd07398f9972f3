package pagecode.assetDetail;

import com.ibm.ram.common.emf.Attribute;
import com.ibm.ram.common.util.AttributeConstants;
import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.defaultprofile.NodeDescriptor;

/**
 * A custom attribute of the asset shown on the asset's details page.
 */
public class CustomAttributeEntry {

	/**
	 * A value of a restricted attribute: one of its settings.
	 */
	public static class NodeDescriptorEntry {

		private final NodeDescriptor nodeDescriptor;

		public NodeDescriptorEntry(NodeDescriptor nodeDescriptor) {
			this.nodeDescriptor = nodeDescriptor;
		}

		/**
		 * @return the setting's name
		 */
		public String getName() {
			return nodeDescriptor.getName();
		}
	}

	private final ManifestAccessor.CustomAttribute attribute;

	private final Attribute definition;

	/**
	 * @param assetId the GUID of the asset the attribute belongs to
	 * @param version the asset's version
	 * @param submission true for the pending submission of an asset under review
	 * @param attribute the attribute with its values
	 * @param definition the attribute as the repository defines it, or null for an attribute the
	 *            asset defines itself
	 * @param communityId the community of the asset
	 * @param uid the user the page is shown to
	 */
	public CustomAttributeEntry(String assetId, String version, boolean submission,
			ManifestAccessor.CustomAttribute attribute, Attribute definition, int communityId, String uid) {
		this.attribute = attribute;
		this.definition = definition;
	}

	public String getName() {
		return attribute.getName();
	}

	/**
	 * @return the attribute with its values, for <code>&lt;ram:attributeOutput&gt;</code>
	 */
	public ManifestAccessor.CustomAttribute getAttribute() {
		return attribute;
	}

	/**
	 * @return the type the attribute's values are shown as (one of {@link AttributeConstants}); an
	 *         attribute the asset defines itself is shown as text
	 */
	public String getType() {
		// An attribute without a repository definition, or whose definition has no type, is shown
		// as text.
		if (definition == null || definition.getAttributeType() == null) {
			return AttributeConstants.TEXT;
		}
		// The name() of the type constant is returned, so renaming a constant changes the string
		// the page receives.
		return definition.getAttributeType().name();
	}
}
