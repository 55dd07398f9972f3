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

/**
 * Deletes the assets found by nested searches and the directly declared nested assets.
 */
public class DeleteTask extends RAMTask {

	private List searches = new ArrayList();
	private List assets = new ArrayList();
	
	public void add(Search search) {
		// Without a session yet, the child gets none here and is not updated later by this method.
		if (getSession() != null) {
			search.setSession(getSession());
		}
		search.setTask(this);
		searches.add(search);
	}

	public void add(Asset asset) {
		if (getSession() != null) {
			asset.setSession(getSession());
		}
		asset.setTask(this);
		assets.add(asset);
	}
	
	public void execute() throws BuildException {
		
		try {

			super.execute();
			
			RAMAsset newAsset;
			
			// get assets from searches
			for (Iterator it = searches.iterator(); it.hasNext();) {
				Search s = (Search)it.next();			
				RAMAsset[] seachedAssets = s.getAssets();
				
				for (int i = 0; i < seachedAssets.length; i++) {
					seachedAssets[i].setAction(RAMAction.DELETE);					
					// Searched assets are only queued here; nothing is deleted until putAssets
					// runs once after both loops.
					getSession().queueAssetForPut(seachedAssets[i]);
				}				
			}
			
			// get direct asset declarations
			for (Iterator it = assets.iterator(); it.hasNext();) {
				Asset a = (Asset) it.next();
				
				newAsset = a.getAsset();
				if (newAsset == null) {
					LoggingUtil.error(this, "Asset not found: " + a.getName() + " [" + a.getVersion() + "]");
					// With failOnError false the missing asset is only logged, and the others are
					// still deleted.
					continue;
				}
				newAsset.setAction(RAMAction.DELETE);
				getSession().queueAssetForPut(newAsset);
			}
			
			try {
				/*
				 * Put assets.
				 */
				getSession().putAssets(new NullProgressMonitor());
			} catch (RAMRuntimeException e) {
				LoggingUtil.error(this, e);
			} catch (IOException e) {
				LoggingUtil.error(this, e);
			}
			
		} catch (Exception e) {
			// All failures are logged rather than rethrown, so the build is not stopped by this
			// task.
			LoggingUtil.error(this, e);
		}

	}

	/**
	 * Searches come first, then assets, each in the order added.
	 */
	public List getChildren() {
		List children = new ArrayList();
		children.addAll(searches);
		children.addAll(assets);
		
		return children;
	}
	
	/**
	 * Sets the session from the server referenced by the given id.
	 * 
	 * @param serverId
	 */
	public void setServer(String serverId) {
		
		/*
		 * Set session as server by ID
		 */
		Object ref = getProject().getReference(serverId);
		if (ref == null
				|| !(ref instanceof Server)) {
			
			LoggingUtil.error(this, 
					MessageFormat.format(
							ClientMessages.getString("Ant.ServerNotDefined"), //$NON-NLS-1$
							serverId));
		}
		
		// When the reference is missing or not a Server, the error is logged and execution
		// continues, so this cast or call then throws.
		setSession(((Server)ref).getSession());
	}

}
