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

/**
 * Makes a duplicate of the asset and stores it as an asset on the server. The
 * new GUID is stored in the property named by guidProperty, if one is set.
 */
public class DuplicateTask extends RAMTask {
	//Allow only a single asset
	private Asset asset;
	private String guid;
	
	/**
	 * Only one asset is allowed by this task. If multiple are added, only the
	 * first will be processed.
	 */
	public void add(Asset asset){
		if (this.asset != null)
			LoggingUtil.warnOnlyOneChildAllowed(this, asset);
		else {
			if (getSession() != null){
				asset.setSession(getSession());
			}
			asset.setTask(this);
			this.asset = asset;
		}
	}
	
	public void execute() throws BuildException {
		try {
			super.execute();
	  
			// A missing asset is reported here; the lines after it dereference asset, so they rely
			// on the report stopping execution.
			if (asset == null){
				LoggingUtil.errorAtLeastOneChild(this, new Asset());
			}
			LoggingUtil.verbose(this, 
					MessageFormat.format(ClientMessages.getString("Ant.DuplicateTask.DuplicatingAsset"),
							new StringBuilder(String.valueOf(asset.getName()))
								.append(" [")
								.append(asset.getVersion())
								.append("]").toString()));
			
			//Duplicate the asset
			RAMAsset dup = asset.getAsset();
			// The server creates a new asset from the local one, and the copy takes the place of
			// the child's asset. Later steps work on the copy, so the source asset is never put.
			dup = getSession().createAsset(dup, new RAMStatusMonitor());
			
			// The copy is handed back to the child before commitModel, so the child's model values
			// are written onto the duplicate and not onto the source.
			asset.setAsset(dup);
			
			//Commit the model information to server
			asset.commitModel();
			// Any validation message blocks the upload. The messages are joined one per line under
			// a heading and logged as a single error.
			RAMAssetValidation[] validations = dup.validate();
			if (validations != null && validations.length > 0){
				StringBuffer sb = new StringBuffer();
				sb.append("\n"); //$NON-NLS-1$
				sb.append(ClientMessages.getString("Ant.ValidationErrorsExist")); //$NON-NLS-1$
				sb.append("\n"); //$NON-NLS-1$
				for (int i=0;i<validations.length;i++){
					sb.append(validations[i].getMessage());
					sb.append("\n"); //$NON-NLS-1$
				}
				LoggingUtil.error(this, sb.toString());
			} else {
				// The copy is queued first and then put directly, and the new GUID is published
				// only after that put returns.
				getSession().queueAssetForPut(dup);
				
				//Stage the file for upload
				getSession().put(dup,new NullProgressMonitor());
			               
                //Add the generated new GUID as a property so that it may be used for later operations.
                if (getGuidProperty() != null)
                    getProject().setProperty(getGuidProperty(), dup.getIdentification().getGUID());
			}			
		} catch (Exception e){
			// Every failure, including a BuildException from the checks above, goes through
			// LoggingUtil.error, so failOnError decides whether the build stops.
			LoggingUtil.error(this, e);
		}
	}
	
    public String getGuidProperty(){
    	return guid;
    }
    
    public void setGuidProperty(String guid){
    	this.guid = guid;
    }

    /**
     * The list always has one element, which is null when no asset was added. setSession skips it
     * through the instanceof check.
     */
    public List getChildren() {
        List children = new ArrayList();
        children.add(asset);
        return children;
    }
    
    public void setServer(String id){
    	Object obj = getProject().getReference(id);
		if (obj == null || !(obj instanceof Server)){
			LoggingUtil.error(this, MessageFormat.format(
					ClientMessages.getString("Ant.ServerNotDefined"),id)); //$NON-NLS-1$
		}
    	// This cast relies on the error above having thrown. Otherwise a missing or wrong
    	// reference fails here.
    	setSession(((Server)obj).getSession());
    }
}
