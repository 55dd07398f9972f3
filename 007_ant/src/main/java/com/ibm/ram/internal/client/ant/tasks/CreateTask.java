/*
 * Makes sure the asset types, attributes, communities and relationship types named by nested
 * elements exist on the repository. Each nested element is collected with the task's session if
 * one is set, and execute processes the groups in that fixed order, looking each item up by its
 * new name, creating it when absent, applying optional settings and storing it right away. The
 * resulting server object is bound back onto its element. All groups run inside one try, so an
 * exception in one group skips the ones after it and is passed to LoggingUtil.
 */
package com.ibm.ram.internal.client.ant.tasks;

import com.ibm.ram.client.RAMAssetAttribute;
import com.ibm.ram.client.RAMAssetType;
import com.ibm.ram.client.RAMCommunity;
import com.ibm.ram.client.RAMRelationshipType;
import com.ibm.ram.internal.client.ant.LoggingUtil;
import com.ibm.ram.internal.client.ant.types.AssetType;
import com.ibm.ram.internal.client.ant.types.Attribute;
import com.ibm.ram.internal.client.ant.types.Community;
import com.ibm.ram.internal.client.ant.types.RelationshipType;
import com.ibm.ram.internal.client.ant.types.Server;
import com.ibm.ram.internal.client.bundles.ClientMessages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.eclipse.core.runtime.NullProgressMonitor;

public class CreateTask extends RAMTask {

	private List communities = new ArrayList();
	private List assetTypes = new ArrayList();
	private List attributes = new ArrayList();
	private List relationshipTypes = new ArrayList();

	public void add(Community community) {

		if (getSession() != null) {
			community.setSession(getSession());
		}
		community.setTask(this);
		communities.add(community);
	}

	public void add(RelationshipType relationshipType) {

		if (getSession() != null) {
			relationshipType.setSession(getSession());
		}
		relationshipType.setTask(this);
		relationshipTypes.add(relationshipType);
	}

	public void add(Attribute attribute) {

		if (getSession() != null) {
			attribute.setSession(getSession());
		}
		attribute.setTask(this);
		attributes.add(attribute);
	}

	public void add(AssetType assetType) {

		if (getSession() != null) {
			assetType.setSession(getSession());
		}
		assetType.setTask(this);
		assetTypes.add(assetType);
	}

	/**
	 * Get-or-create by new name, so reruns reuse existing asset types; the description is
	 * overwritten only when one is given.
	 */
	protected void createAssetTypes() {

		Iterator assetTypes = this.assetTypes.iterator();
		while (assetTypes.hasNext()) {
			
			AssetType at = (AssetType) assetTypes.next();

			RAMAssetType assetType = getSession().getAssetType(at.getNewName());
			if (assetType == null) {
				assetType = getSession().createAssetType(at.getNewName());
			}
			if (at.getDescription() != null) {
				assetType.setDescription(at.getDescription());
			}
			at.setAssetType(assetType);
			getSession().put(assetType, new NullProgressMonitor());

		}
	}

	/**
	 * Same get-or-create pattern for attributes; a null description leaves the existing one
	 * unchanged.
	 */
	protected void createAttributes() {

		Iterator attributes = this.attributes.iterator();
		while (attributes.hasNext()) {
			
			Attribute a = (Attribute) attributes.next();

			RAMAssetAttribute attribute = getSession().getAssetAttribute(a.getNewName());
			if (attribute == null) {
				attribute = getSession().createAssetAttribute(a.getNewName());
			}
			if (a.getNewDescription() != null) {
				attribute.setDescription(a.getNewDescription());
			}
			// The single-select flag is applied only together with a list of valid values; without
			// values neither is changed.
			if (a.getValidValues() != null) {
				attribute.setValidValues(a.getValidValues());
				attribute.setSingleSetting(a.isSingleSelect());
			}
			a.setAttribute(attribute);
			getSession().put(attribute, new NullProgressMonitor());

		}
	}

	/**
	 * Same get-or-create pattern for communities, stored one at a time.
	 */
	protected void createCommunities() {

		Iterator communities = this.communities.iterator();
		while (communities.hasNext()) {
			
			Community c = (Community) communities.next();

			RAMCommunity community = getSession().getCommunity(c.getNewName());
			if (community == null) {
				community = getSession().createCommunity(c.getNewName());
			}
			if (c.getNewDescription() != null) {
				community.setDescription(c.getNewDescription());
			}
			c.setCommunity(community);
			getSession().put(community, new NullProgressMonitor());
		}

	}

	/**
	 * New relationship types are created with their reverse name; an existing type keeps its own.
	 */
	protected void createRelationshipTypes() {

		Iterator relationshipTypes = this.relationshipTypes.iterator();
		while (relationshipTypes.hasNext()) {

			RelationshipType rt = (RelationshipType) relationshipTypes.next();

			RAMRelationshipType relationshipType = getSession().getRelationshipType(rt.getNewName());
			if (relationshipType == null) {
				relationshipType = getSession().createRelationshipType(rt.getNewName(), rt.getNewReverseName());
			} else {
				// A differing reverse name is logged as an error; without fail-on-error the
				// existing type is still bound and stored with its server-side reverse name
				// unchanged.
				if(!relationshipType.getReverseName().equals(rt.getNewReverseName())) {
					LoggingUtil.error(this, MessageFormat.format(ClientMessages.getString("Ant.CreateTask.RelationshipTypeExists"), rt.getName(), rt.getNewReverseName(), relationshipType.getName(), relationshipType.getReverseName()));
				}
			}

			rt.setRelationshipType(relationshipType);
			getSession().put(relationshipType, new NullProgressMonitor());

		}

	}

	/**
	 * Asset types, attributes, communities, then relationship types; an exception in an earlier
	 * group stops the later ones.
	 */
	public void execute() throws BuildException {

		try {
			super.execute();

			createAssetTypes();

			createAttributes();

			createCommunities();

			createRelationshipTypes();

		} catch(Exception e) {
			LoggingUtil.error(this, e);
		} 

	}

	/**
	 * Only communities are returned; the other nested groups are not listed.
	 */
	public List getChildren() {

		List children = new ArrayList();

		children.addAll(communities);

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
