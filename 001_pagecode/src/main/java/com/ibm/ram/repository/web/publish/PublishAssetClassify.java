package com.ibm.ram.repository.web.publish;

import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.defaultprofile.Asset;
import com.ibm.ram.defaultprofile.DescriptorGroup;
import com.ibm.ram.defaultprofile.NodeDescriptor;

import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;

/**
 * The step of the publish wizard that chooses the classifications to give the published asset: the
 * asset's categories, each as its schema's name and the path of its category (such as
 * "Domain/Finance/Banking"), all chosen at first.
 */
public class PublishAssetClassify {

	private final PublishAssetHandler handler;

	private List<SelectItem> classifications = new ArrayList<SelectItem>();

	private List<String> selectedClassifications = new ArrayList<String>();

	public PublishAssetClassify(PublishAssetHandler handler) {
		this.handler = handler;
	}

	/**
	 * Starts the step for the handler's asset.
	 */
	public void rehydrate() {
		// New lists, so a second rehydrate drops the categories and choices of the asset before.
		classifications = new ArrayList<SelectItem>();
		selectedClassifications = new ArrayList<String>();
		Asset manifest = handler.getAsset().getManifestAccessor().getManifest();
		// With no classification the step offers no categories.
		if (manifest.getClassification() == null) {
			return;
		}
		for (DescriptorGroup group : manifest.getClassification().getDescriptorGroup()) {
			// Skips groups with no schema and the standard descriptor groups.
			if (group.getClassificationSchema().isEmpty() || ManifestAccessor.isStandardDescriptorGroup(group.getName())) {
				continue;
			}
			// Only the group's first schema names its categories.
			String schema = group.getClassificationSchema().get(0).getName();
			for (NodeDescriptor node : group.getNodeDescriptor()) {
				String path = node.getName();
				// Walks up the general links, putting each parent's name in front. For example,
				// Banking under Finance under Domain gives "Domain/Finance/Banking".
				for (NodeDescriptor general = node.getGeneral(); general != null; general = general.getGeneral()) {
					path = general.getName() + '/' + path;
				}
				// Value and label are the same string. The schema name comes first, so a schema
				// "Industry" gives "Industry/Domain/Finance/Banking".
				String classification = schema + '/' + path;
				classifications.add(new SelectItem(classification, classification));
				// Every category starts chosen.
				selectedClassifications.add(classification);
			}
		}
	}

	/**
	 * @return the asset's categories
	 */
	public List<SelectItem> getClassifications() {
		return classifications;
	}

	/**
	 * @return the categories chosen
	 */
	public List getSelectedClassifications() {
		return selectedClassifications;
	}

	public void setSelectedClassifications(List<String> selectedClassifications) {
		this.selectedClassifications = selectedClassifications;
	}

	/**
	 * @return true: the asset may be published without classifications
	 */
	public boolean isCompleted() {
		return true;
	}
}
