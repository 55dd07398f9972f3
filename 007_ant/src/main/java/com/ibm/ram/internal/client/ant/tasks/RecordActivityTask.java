/*
 * Ant task that records one custom activity against a set of repository assets and uploads them in
 * a single batch. Assets come from any number of nested asset, asset list and search elements.
 * execute builds one CustomAssetActivity from the task attributes, records it on every resolved
 * asset, queues each asset on the session and ends with one putAssets call.
 */
package com.ibm.ram.internal.client.ant.tasks;

import com.ibm.ram.client.RAMAsset;
import com.ibm.ram.common.data.CustomAssetActivity;
import com.ibm.ram.common.data.exception.RAMRuntimeException;
import com.ibm.ram.internal.client.ant.LoggingUtil;
import com.ibm.ram.internal.client.ant.types.Asset;
import com.ibm.ram.internal.client.ant.types.AssetList;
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

public class RecordActivityTask extends RAMTask {

	private List assets = new ArrayList();
	private List assetLists = new ArrayList();
	private List searches = new ArrayList();
    private String name;
    private String description;
    /**
     * Numeric attributes that are never set stay 0 and are passed to the activity as 0.
     */
    private long numberData;
	private int activityId;
	
	/**
	 * Children are accepted without limit or duplicate check. The session is copied now if already
	 * known; otherwise setSession reaches the child later through getChildren.
	 */
	public void add(Asset asset){
		if (getSession() != null){
			asset.setSession(getSession());
		}
		asset.setTask(this);
		assets.add(asset);
	}

	public void add(AssetList assetlist){
		if (getSession() != null){
			assetlist.setSession(getSession());
		}
		assetlist.setTask(this);
		assetLists.add(assetlist);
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
    public List getChildren() {
        List children = new ArrayList();
        children.addAll(assetLists);
        children.addAll(assets);
        children.addAll(searches);
        return children;
    }
    
	/**
	 * {@inheritDoc}
	 */
	public void execute() throws BuildException {
		try {
			super.execute();

            // One activity instance is built from the attributes and shared by every asset it is
            // recorded on.
            CustomAssetActivity activity = new CustomAssetActivity();
            activity.setTypeId(getActivityId());
            activity.setLabel(getName());
            activity.setDescription(getDescription());
            activity.setNumberData(getNumberData());
	
			Iterator iter = assets.iterator();
			while (iter.hasNext()){
				Asset ant = (Asset) iter.next();
                //Record a new activity
                RAMAsset asset = ant.getAsset();
				asset.recordActivity(activity);
                // The asset is only queued here; nothing reaches the server until putAssets below.
                getSession().queueAssetForPut(asset);
			}
			
			iter = assetLists.iterator();
			while (iter.hasNext()){
				AssetList ant = (AssetList) iter.next();
				// This local array hides the assets field for the rest of the block.
				RAMAsset[] assets = ant.getAssets();
				for (int i=0;i<assets.length;i++){
                    //Record a new activity
					assets[i].recordActivity(activity);
                    getSession().queueAssetForPut(assets[i]);
				}
			}
			
			iter = searches.iterator();
			while (iter.hasNext()){
				Search ant = (Search) iter.next();
				RAMAsset[] assets = ant.getAssets();
				for (int i=0;i<assets.length;i++){
                    //Record a new activity
					assets[i].recordActivity(activity);
                    getSession().queueAssetForPut(assets[i]);
				}
			}
			
			try {
				// A single batch upload sends every queued asset. Its RAM and I/O failures are
				// logged here, while the outer catch covers errors raised while resolving assets
				// or recording the activity.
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
     * An id that does not name a Server reference is reported before the session is taken and
     * pushed to every child.
     */
    public void setServer(String id){
    	Object obj = getProject().getReference(id);
		if (obj == null || !(obj instanceof Server)){
			LoggingUtil.error(this, MessageFormat.format(
					ClientMessages.getString("Ant.ServerNotDefined"),id)); //$NON-NLS-1$
		}
    	setSession(((Server)obj).getSession());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getNumberData() {
        return numberData;
    }

    public void setNumberData(long numberData) {
        this.numberData = numberData;
    }

	public int getActivityId() {
		return activityId;
	}

	public void setActivityId(int activityId) {
		this.activityId = activityId;
	}
}
