/*
 * Submits one new asset to the repository from Ant. The nested Asset element gets a fresh session
 * asset for its declared new version, its model is committed, and the result is validated. Only an
 * asset with no validation messages is queued and put, after which its GUID can be stored in a
 * project property. The session comes from the parent task or from setServer, and add hands it to
 * the nested asset only if it is already set when add runs.
 */
package com.ibm.ram.internal.client.ant.tasks;

import com.ibm.ram.client.RAMAsset;
import com.ibm.ram.client.RAMAssetValidation;
import com.ibm.ram.internal.client.ant.LoggingUtil;
import com.ibm.ram.internal.client.ant.types.Asset;
import com.ibm.ram.internal.client.ant.types.Server;
import com.ibm.ram.internal.client.bundles.ClientMessages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.eclipse.core.runtime.NullProgressMonitor;

public class SubmitTask extends RAMTask {

	/**
	 * Name of the Ant property that receives the submitted asset's GUID, set through the
	 * guidProperty attribute.
	 */
	private String guid;
	private Asset asset;

	/**
	 * Only the first nested asset is kept; any later one only produces a warning.
	 */
	public void add(Asset asset) {
		if (this.asset != null) {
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
			
			if (getAsset() == null){
				LoggingUtil.errorAtLeastOneChild(this, new Asset());
			}
			
			// The asset is shown as its name followed by the version in brackets, for example "Lib
			// [1.0]".
			LoggingUtil.verbose(this, MessageFormat.format(ClientMessages.getString("Ant.SubmitTask.SubmittingAsset"), asset.getName() + " [" + asset.getNewVersion() + "]"));
			String version = getAsset().getNewVersion();

			if (version == null){
				LoggingUtil.error(getAsset(),
						MessageFormat
								.format(
										ClientMessages
												.getString("Ant.ReversionTask.MustSetNewVersion"),
										asset.getName() + " [" + version + "]"));
			}				

			// The session asset must be attached before commitModel, because the
			// getAsset().getAsset() call below reads this same asset back.
			getAsset().setAsset(getSession().createAsset(version));
			getAsset().commitModel();
			
			RAMAsset ramAsset = getAsset().getAsset();
	
			// Any validation message blocks the submit. All messages are joined one per line under
			// a heading and logged as an error, and the method returns without queueing or
			// putting.
			RAMAssetValidation[] validations = ramAsset.validate();
			if (validations != null && validations.length > 0) {
				StringBuffer str = new StringBuffer("\n");
				str.append(ClientMessages.getString("Ant.ValidationErrorsExist"));
				str.append("\n");
				for (int i = 0; i < validations.length; ++i) {
					str.append(validations[i].getMessage());
					str.append("\n");
				}
				LoggingUtil.error(this, str.toString());
				return;
			}
			getSession().queueAssetForPut(ramAsset);
			getSession().put(ramAsset, new NullProgressMonitor());
	
			// The GUID is published only when a non-empty property name was given.
			if (getGuidProperty() != null && getGuidProperty().length() > 0){
				getProject().setProperty(getGuidProperty(), ramAsset.getIdentification().getGUID());
			}
		} catch (Exception e) {
			LoggingUtil.error(this, e);
		}
	}

	public Asset getAsset() {
		return asset;
	}

	/**
	 * Always a one-element list; the element is null when no asset was added.
	 */
	public List getChildren(){
		List children = new ArrayList();
		children.add(getAsset());
		return children;
	}

	public String getGuidProperty() {
		return guid;
	}

	public void setGuidProperty(String guid) {
		this.guid = guid;
	}

	/**
	 * The id must name a project reference holding a Server, and that server's session becomes
	 * this task's session.
	 */
	public void setServer(String serverId) {

		Object obj = getProject().getReference(serverId);			
		if (obj == null || !(obj instanceof Server)){
			LoggingUtil.error(this, MessageFormat.format(ClientMessages.getString("Ant.ServerNotDefined"), serverId));
		}	
		
		Server server = (Server) obj;
		setSession(server.getSession());
	}
}
