package com.ibm.ram.repository.web.upload;

/**
 * A page of the asset wizard. The wizard's handler keeps its pages by view id and asks each whether it may be
 * opened in the wizard's current state.
 */
public abstract class SubmitAssetPageBase {

	/**
	 * @return true if the page may be opened in the wizard's current state.
	 */
	public abstract boolean isEnabled();
}
