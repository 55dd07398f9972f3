package com.ibm.ram.repository.web.publish;

/**
 * The last step of the publish wizard, which shows what will be published.
 */
public class PublishAssetConfirm {

	private final PublishAssetHandler handler;

	public PublishAssetConfirm(PublishAssetHandler handler) {
		this.handler = handler;
	}

	/**
	 * @return how many artifacts are published
	 */
	public int getNumberOfArtifacts() {
		// Counts the artifact step's current choices on each call, so later changes there show
		// here.
		return handler.getPublishAssetFile().getSelectedArtifacts().length;
	}

	/**
	 * @return true: the step asks for nothing
	 */
	public boolean isCompleted() {
		return true;
	}
}
