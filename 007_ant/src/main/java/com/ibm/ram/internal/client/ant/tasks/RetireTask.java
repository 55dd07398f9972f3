/*
 * Ant task that retires repository assets. Every asset from nested search elements and every
 * nested asset element gets the RETIRE action and is queued on the session, and all of them are
 * uploaded together by one putAssets call.
 */
package com.ibm.ram.internal.client.ant.tasks;

import com.ibm.ram.client.RAMAction;
import com.ibm.ram.client.RAMAsset;
import com.ibm.ram.common.data.exception.RAMRuntimeException;
import com.ibm.ram.internal.client.ant.LoggingUtil;
import com.ibm.ram.internal.client.ant.types.Asset;
import com.ibm.ram.internal.client.ant.types.Search;
import com.ibm.ram.internal.client.ant.types.Server;
import com.ibm.ram.internal.client.bundles.ClientMessages;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.eclipse.core.runtime.NullProgressMonitor;

public class RetireTask extends RAMTask {
	private List assets = new ArrayList();
	private List searches = new ArrayList();
	
	public void add(Asset asset){
		if (getSession() != null){
			asset.setSession(getSession());
		}
		asset.setTask(this);
		assets.add(asset);
	}
	
	public void add(Search search){
		if (getSession() != null){
			search.setSession(getSession());
		}
		search.setTask(this);
		searches.add(search);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void execute() throws BuildException {
		try {
			super.execute();
			
			// Search results are queued first, without a verbose message; the explicit asset
			// elements follow, each logged with its name and version.
			Iterator it = searches.iterator();
			while (it.hasNext()){
				Search search = (Search) it.next();
				RAMAsset[] assets = search.getAssets();
				for (int i=0;i<assets.length;i++){
					assets[i].setAction(RAMAction.RETIRE);
					getSession().queueAssetForPut(assets[i]);
				}
			}
			
			it = assets.iterator();
			while (it.hasNext()){
				Asset asset = (Asset) it.next();
				LoggingUtil.verbose(this,
						MessageFormat.format(ClientMessages.getString("Ant.RetireTask.RetiringAsset"), //$NON-NLS-1$
								new StringBuilder(String.valueOf(asset.getName()))
									.append(" [")
									.append(asset.getVersion())
									.append("]").toString())); //$NON-NLS-1$
				RAMAsset ram = asset.getAsset();
				ram.setAction(RAMAction.RETIRE);
				getSession().queueAssetForPut(ram);
			}
			
			//Stage the file for upload
			try {
				// Retirement takes effect only in this batch put. Its RAM and I/O errors are
				// logged here, and other failures by the outer catch.
				getSession().putAssets(new NullProgressMonitor());
			} catch (RAMRuntimeException e) {
				LoggingUtil.error(this, e);
			} catch (IOException e) {
				LoggingUtil.error(this, e);
			}
		} catch (Exception e){
			LoggingUtil.error(this, e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public List getChildren() {
		// Only asset elements are listed, so these are the children that RAMTask.setSession
		// updates.
		List children = new ArrayList();
		children.addAll(assets);
		return children;
	}
	
    public void setServer(String id){
    	Object obj = getProject().getReference(id);
		if (obj == null || !(obj instanceof Server)){
			LoggingUtil.error(this, MessageFormat.format(
					ClientMessages.getString("Ant.ServerNotDefined"),id)); //$NON-NLS-1$
		}
    	setSession(((Server)obj).getSession());
    }
}
