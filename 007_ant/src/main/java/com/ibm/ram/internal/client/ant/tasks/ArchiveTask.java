/*
 * Archives repository assets in one batch. Nested Search and Asset elements are collected as they
 * are added, each getting the task's session if one exists at that moment. execute queues every
 * asset found by each search, then each explicitly listed asset, all with the ARCHIVE action, and
 * sends the queue with a single putAssets call. Failures go to LoggingUtil, so they throw only
 * when the task's fail-on-error flag is set.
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

public class ArchiveTask extends RAMTask {

	private List assets = new ArrayList();
	private List searches = new ArrayList();

	/**
	 * The session is attached only if one is already set; the child always gets a back-reference
	 * to this task.
	 */
	public void add(Asset asset) {
		if (getSession() != null) {
			asset.setSession(getSession());
		}
		asset.setTask(this);
		assets.add(asset);
	}

	public void add(Search search) {
		if (getSession() != null) {
			search.setSession(getSession());
		}
		search.setTask(this);
		searches.add(search);
	}

	public void execute() throws BuildException {

		try {
			super.execute();

			Iterator searches = this.searches.iterator();
			while (searches.hasNext()) {

				Search search = (Search) searches.next();

				// Search results are queued before the explicitly listed assets.
				RAMAsset[] assets = search.getAssets();
				for (int i = 0; i < assets.length; i++) {
					assets[i].setAction(RAMAction.ARCHIVE);
					getSession().queueAssetForPut(assets[i]);
				}

			}

			Iterator assets = this.assets.iterator();
			while (assets.hasNext()) {

				Asset asset = (Asset) assets.next();

				LoggingUtil.verbose(this, MessageFormat.format(ClientMessages.getString("Ant.ArchiveTask.ArchivingAsset"), asset.getName() + " [" + asset.getVersion() + "]"));
			
				// The action is set on the asset object itself before queueing, so putAssets knows
				// to archive it.
				RAMAsset ramAsset = asset.getAsset();
				ramAsset.setAction(RAMAction.ARCHIVE);
				getSession().queueAssetForPut(ramAsset);

			}

			// The inner catches report a failed upload; the outer catch covers failures while
			// searching or queueing.
			try {
				getSession().putAssets(new NullProgressMonitor());
			} catch (RAMRuntimeException e) {
				LoggingUtil.error(this, e);
			} catch (IOException e) {
				LoggingUtil.error(this, e);
			}

		} catch(Exception e) {
			// For a fail-on-error task LoggingUtil throws BuildException from inside this catch,
			// so the build stops.
			LoggingUtil.error(this, e);
		} 

	}

	/**
	 * Only the explicit assets are returned; searches are not children here.
	 */
	public List getChildren() {

		List children = new ArrayList();

		children.addAll(assets);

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
