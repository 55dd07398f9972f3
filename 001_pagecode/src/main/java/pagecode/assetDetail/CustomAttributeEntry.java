package pagecode.assetDetail;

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
}
