package com.ibm.ram.repository.web.task;

/**
 * The submission of an asset, while the user chooses assets to relate to it.
 */
public class SubmitAssetTask implements ITask {
}
