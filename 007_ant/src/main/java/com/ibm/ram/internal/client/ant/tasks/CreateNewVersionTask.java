/*
 * Creates a new version of a single asset described by one nested Asset element, then validates
 * and uploads it. execute checks that an asset was given and that its new version is set and
 * differs from the current one, asks the session to create the new version, hands the result back
 * to the element and commits the element's settings onto it. Validation errors are reported
 * together and stop the upload; otherwise the asset is queued and put. Each failure goes through
 * LoggingUtil and returns, so it throws only when fail-on-error is set.
 */
package com.ibm.ram.internal.client.ant.tasks;

import com.ibm.ram.client.RAMAsset;
import com.ibm.ram.client.RAMAssetValidation;
import com.ibm.ram.client.status.RAMStatusMonitor;
import com.ibm.ram.internal.client.ant.LoggingUtil;
import com.ibm.ram.internal.client.ant.types.Asset;
import com.ibm.ram.internal.client.ant.types.Server;
import com.ibm.ram.internal.client.bundles.ClientMessages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.eclipse.core.runtime.NullProgressMonitor;

public class CreateNewVersionTask extends RAMTask {

	private Asset asset;

	/**
	 * Only the first Asset is kept; a second one is warned about and ignored.
	 */
	public void add(Asset asset) {

		if(this.asset != null) {
			LoggingUtil.warnOnlyOneChildAllowed(this, asset);
		} else {
			if (getSession() != null) {
				asset.setSession(getSession());
			}
			asset.setTask(this);
			this.asset = asset;
		}

	}

	public void execute() throws BuildException {

		try {

			super.execute();

			// The error is logged and execution returns; for a fail-on-error task the call throws
			// instead.
			if (asset == null) {
				LoggingUtil.errorAtLeastOneChild(this, new Asset());
				return;
			}

			String version = asset.getNewVersion();
			// Version is null here, so the message shows the name followed by "[null]".
			if (version == null) {
				LoggingUtil.error(asset, MessageFormat.format(ClientMessages.getString("Ant.ReversionTask.MustSetNewVersion"), asset.getName() + " [" + version + "]"));
				return;
			}

			// Reusing the current version is rejected with the same message as a missing one.
			if (version.equals(asset.getVersion())) {
				LoggingUtil.error(this, MessageFormat.format(ClientMessages.getString("Ant.ReversionTask.MustSetNewVersion"), asset.getName() + "[" + asset.getVersion() + "]"));
				return;
			}

			RAMAsset ramAsset = asset.getAsset();
			if (ramAsset == null) {
				LoggingUtil.error(asset, MessageFormat.format(ClientMessages.getString("Ant.ErrorGettingAsset"), asset.getName() + " [" + version + "]"));
				return;
			}

			LoggingUtil.verbose(this, MessageFormat.format(ClientMessages.getString("Ant.ReversionTask.ReversioningAsset"), ramAsset.getName() + " [" + ramAsset.getIdentification().getVersion() + "]", asset.getNewVersion()));

			// The new version returned by the session replaces the element's asset, and
			// commitModel applies the element's settings to it before the asset is read back.
			ramAsset = getSession().createAssetNewVersion(ramAsset, version, new RAMStatusMonitor());
			asset.setAsset(ramAsset);
			asset.commitModel();

			ramAsset = asset.getAsset();
			if (ramAsset == null) {
				LoggingUtil.error(asset, MessageFormat.format(ClientMessages.getString("Ant.ErrorGettingAsset"), asset.getName() + " [" + version + "]"));
				return;
			}

			// All validation messages are joined one per line under a header, and any error at all
			// blocks the upload.
			RAMAssetValidation[] errors = ramAsset.validate();
			if (errors != null && errors.length > 0) {

				StringBuffer buffer = new StringBuffer("\n");

				buffer.append(ClientMessages.getString("Ant.ValidationErrorsExist"));
				buffer.append("\n");

				for (int i = 0; i < errors.length; i++) {
					buffer.append(errors[i].getMessage());
					buffer.append("\n");
				}

				LoggingUtil.error(this, buffer.toString());
				return;
			}

			// The asset is both queued and put directly on the session.
			getSession().queueAssetForPut(ramAsset);
			getSession().put(ramAsset, new NullProgressMonitor());

		} catch(Exception e) {
			LoggingUtil.error(this, e);
		} 

	}

	/**
	 * Holds the single asset, or a null entry when none was added.
	 */
	public List getChildren() {

		List children = new ArrayList();
		children.add(asset);
		return children;

	}
	
	/**
	 * A missing or non-Server reference is logged and the current session is kept.
	 */
	public void setServer(String serverId) {
		
		Object ref = getProject().getReference(serverId);
		if(ref == null || !(ref instanceof Server)) {
			LoggingUtil.error(this, MessageFormat.format(ClientMessages.getString("Ant.ServerNotDefined"), serverId));
			return;
		}
		
		setSession(((Server)ref).getSession());
	}

}
