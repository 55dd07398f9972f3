package com.ibm.ram.internal.client.ant.types;

import com.ibm.ram.internal.activities.AssetBuildActivity;

import java.util.List;

/**
 * The build that downloads assets: &lt;buildInfo label="nightly 42"/&gt; in &lt;download&gt;
 * records a build activity against each asset or artifact downloaded.
 */
public class BuildInfo extends RAMDataType {

	private String label;

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @return a new build activity with the build's label
	 */
	public AssetBuildActivity getActivity() {
		// A new activity on every call, so each asset or artifact downloaded gets its own. The
		// label is null if none was set.
		AssetBuildActivity activity = new AssetBuildActivity();
		activity.setLabel(label);
		return activity;
	}

	public Object getModel() {
		return getActivity();
	}

	public List getChildren() {
		return null;
	}
}
