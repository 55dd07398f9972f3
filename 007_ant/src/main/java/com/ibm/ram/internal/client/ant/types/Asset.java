package com.ibm.ram.internal.client.ant.types;

import com.ibm.ram.client.LocalFileArtifact;
import com.ibm.ram.client.LocalFolderArtifact;
import com.ibm.ram.client.RAMAsset;
import com.ibm.ram.client.RAMAssetType;
import com.ibm.ram.client.RAMCommunity;
import com.ibm.ram.client.RAMFolderArtifact;
import com.ibm.ram.common.data.AssetIdentification;
import com.ibm.ram.common.data.SubCategory;
import com.ibm.ram.common.data.exception.RAMRuntimeException;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.internal.client.ant.LoggingUtil;
import com.ibm.ram.internal.client.bundles.ClientMessages;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.types.ArchiveScanner;
import org.apache.tools.ant.types.Resource;

/**
 * Ant data type for one asset in the repository. Nested elements are collected by the add methods
 * and applied to the RAMAsset only when commitModel runs; a reference element delegates every
 * getter to the referenced Asset.
 */
public class Asset extends RAMDataType {

	private String guid;
	private String version;
	private RAMAsset asset;

	private AssetType assetType;
	private Community community;
	private Description description;
	private Name name;
	private ShortDescription shortDescription;
	private Version newVersion;

	private List tags = new ArrayList();
	private List attributes = new ArrayList();
	private List artifacts = new ArrayList();
	private List categories = new ArrayList();
	private List relatedAssets = new ArrayList();
	private List artifactSets = new ArrayList();

	private Artifacts artifactsList;
	private RelatedAssets relatedAssetsList;
	private Categories categoryList;

	private File tmpFolder;

	public Asset() {
		super();
	}

	/**
	 * Single-valued children keep the first element given; later duplicates only log a warning and
	 * are dropped.
	 */
	public void add(Community community) {
		if (this.community != null) {
			LoggingUtil.warnOnlyOneChildAllowed(this, community);
		} else {
			community.setParent(this);
			this.community = community;
		}
	}

	public void add(Attribute attribute) {
		attribute.setParent(this);
		this.attributes.add(attribute);
	}

	public void add(Version version) {
		if (newVersion != null) {
			LoggingUtil.warnOnlyOneChildAllowed(this, version);
		} else {
			this.newVersion = version;
		}
	}

	public void add(Name name) {
		if (this.name != null) {
			LoggingUtil.warnOnlyOneChildAllowed(this, name);
		} else {
			this.name = name;
		}
	}

	public void add(Description description) {
		if (this.description != null) {
			LoggingUtil.warnOnlyOneChildAllowed(this, description);
		} else {
			this.description = description;
		}
	}

	public void add(ShortDescription shortDescription) {
		if (this.shortDescription != null) {
			LoggingUtil.warnOnlyOneChildAllowed(this, shortDescription);
		} else {
			this.shortDescription = shortDescription;
		}
	}

	public void add(AssetType assetType) {
		if (this.assetType != null) {
			LoggingUtil.warnOnlyOneChildAllowed(this, assetType);
		} else {
			assetType.setParent(this);
			this.assetType = assetType;
		}
	}

	public void add(Tag t) {
		tags.add(t);
	}

	/*
	 * Artifact is a single file which will be added to given folder in asset
	 */
	public void add(Artifact artifact) {
		artifact.setParent(this);
		artifacts.add(artifact);
	}

	/*
	 * Artifacts is an artifact container
	 */
	public void add(Artifacts artifacts) {
		artifacts.setParent(this);
		this.artifactsList = artifacts;
	}

	/*
	 * ArtifactSet is an artifact container
	 */
	public void add(ArtifactSet artifactSet) {
		artifactSets.add(artifactSet);
	}

	public void add(Category category) {
		category.setParent(this);
		categories.add(category);
	}

	public void add(Categories categories) {
		categories.setParent(this);
		categoryList = categories;

	}

	public void add(RelatedAsset relatedAsset) {
		relatedAsset.setParent(this);
		relatedAssets.add(relatedAsset);
	}

	public void add(RelatedAssets relatedAssets) {
		relatedAssets.setParent(this);
		relatedAssetsList = relatedAssets;
	}

	/**
	 * Commit related assets
	 */
	protected void commitRelatedAssets() {
		if (relatedAssetsList != null) {
			relatedAssetsList.commitModel();
		}

		// Each RelatedAsset may resolve to several assets, and every one is linked with the same
		// relationship type.
		for (Iterator iter = relatedAssets.iterator(); iter.hasNext();) {
			RelatedAsset rel = (RelatedAsset) iter.next();
			RAMAsset[] assets = rel.getAssets();
			for (int i = 0; i < assets.length; i++) {
				getAsset().addRelatedAsset(assets[i], rel.getRelationshipType());
			}
		}
	}

	/**
	 * Commit attributes
	 */
	protected void commitAttributes() {
		for (Iterator iter = attributes.iterator(); iter.hasNext();) {
			Attribute attribute = (Attribute) iter.next();
			// The asset must be set before commitModel, because Attribute.commitModel looks the
			// attribute up on that asset.
			attribute.setAsset(getAsset());
			attribute.commitModel();
		}
	}

	/*
	 * commitArtifacts is called to set values in the model
	 */
	protected void commitArtifacts() {
		/*
		 * This is a little sneaky. Set the Asset for the artifacts in the
		 * artifactList, call commitModel and let the logic in Artifact do the
		 * work.
		 */
		if (artifactsList != null) {
			artifactsList.setAsset(getAsset());
			artifactsList.commitModel();
		}

		for (Iterator iter = artifactSets.iterator(); iter.hasNext();) {
			ArtifactSet set = (ArtifactSet) iter.next();
			DirectoryScanner scanner = set.getDirectoryScanner(getProject());

			// Archive scanners give resources rather than real files, so each entry is copied to a
			// temp file to have a File to attach.
			boolean createTempFile = scanner instanceof ArchiveScanner;
			File setTempFolder = createTempFile ? createSetTempFolder() : null;

			String[] files = scanner.getIncludedFiles();
			File basedir = set.getDir(getProject());
			// Gives a slash-led path with no trailing slash, e.g. "docs\\" becomes "/docs" and a
			// null path becomes "".
			String basepath = normalize(set.getPath(), null);

			for (int i = 0; i < files.length; i++) {
				String path = normalize(basepath, files[i]);
				// don't include manifest files that are part of the asset
				if ("/manifest.rmd".equals(path)) //$NON-NLS-1$
					continue;

				/*
				 * We have to know if we need to make a temp copy. If we're
				 * dealing with an archive we must make a copy of the resource
				 * because we won't have a single file to point to
				 */
				File file;
				if (createTempFile) {
					Resource resource = scanner.getResource(files[i]);
					// The temp copy mirrors the entry's relative path under a folder of its own
					// for this set, so entries with equal paths from different sets stay apart.
					file = new File(setTempFolder, normalize(files[i], null));
					/* mkdirs needs to be called on the file.getParentFile() */
					file.getParentFile().mkdirs();
					// A failed copy is only logged; the artifact is still created from whatever
					// file exists at that path.
					try {
						UtilitiesCommon.copyStreams(resource.getInputStream(), new FileOutputStream(file), null, true,
								true);
					} catch (FileNotFoundException e) {
						LoggingUtil.error(this, e);
					} catch (IOException e) {
						LoggingUtil.error(this, e);
					}
				} else {
					file = new File(basedir, normalize(files[i], null));
				}
				/*
				 * Strip off the filename.
				 */
				if (!file.isDirectory()) {
					int index = path.lastIndexOf('/');
					if (index != -1) {
						path = path.substring(0, index);
					}
					if (path.startsWith("/")) { //$NON-NLS-1$
						path = path.substring(1);
					}
				}
				createFileArtifact(path, file, set.getReference());
				if (createTempFile) {
					// Temp copies stay on disk until the JVM exits, since the artifact still
					// points at them.
					file.deleteOnExit();
				}
			}
		}
		for (Iterator iter = artifacts.iterator(); iter.hasNext();) {
			Artifact artifact = (Artifact) iter.next();
			artifact.setAsset(getAsset());
			artifact.commitModel();
		}
	}

	/**
	 * Create a new artifact
	 */
	protected void createFileArtifact(String path, File file, Reference ref) {
		com.ibm.ram.common.data.Artifact artifact = null;
		if (file.isDirectory()) {
			artifact = new LocalFolderArtifact(file);

		} else {
			artifact = new LocalFileArtifact(file);
		}

		/*
		 * Update the reference artifact, if one exists, before adding the
		 * artifact.
		 */
		if (ref != null) {
			ref.setArtifact(artifact);
			ref.commitModel();
		}
		try {
			((RAMFolderArtifact) getAsset().getArtifactsRoot()).addArtifact(path, artifact);
		} catch (RAMRuntimeException e) {
			LoggingUtil.error(this,
					MessageFormat.format(ClientMessages.getString("Ant.ErrorAddingArtifact"), artifact.getPath()
							+ artifact.getName()), e);
		}
	}

	/**
	 * Get the temporary folder. Creating it if it doesnt already exist
	 * 
	 * @return folder for the temporary files extracted from the archive
	 */
	private File getTempFolder() {
		if (tmpFolder == null) {
			// One fixed folder under java.io.tmpdir, shared by every run in this JVM and created
			// once on first use.
			tmpFolder = new File(System.getProperty("java.io.tmpdir"), "com.ibm.ram.ant"); //$NON-NLS-1$ //$NON-NLS-2$
			tmpFolder.mkdirs();
		}
		return tmpFolder;
	}

	/**
	 * Create a folder of its own under the temporary folder for one artifact set.
	 * 
	 * @return folder for the temporary files of one set
	 */
	private File createSetTempFolder() {
		try {
			File folder = File.createTempFile("set", null, getTempFolder()); //$NON-NLS-1$
			folder.delete();
			folder.mkdirs();
			folder.deleteOnExit();
			return folder;
		} catch (IOException e) {
			LoggingUtil.error(this, e);
			return getTempFolder();
		}
	}

	/**
	 * Normalize path
	 * 
	 * @param basepath
	 * @param subpath
	 * @return path
	 */
	protected String normalize(String basepath, String subpath) {
		if (basepath == null) {
			basepath = ""; //$NON-NLS-1$
		}
		/* Make the path given on the file forward slashed */
		basepath = basepath.replace('\\', '/'); //$NON-NLS-1$
		/* make sure the path starts with a forward slash */
		if (basepath.length() == 0 || basepath.charAt(0) != '/') { //$NON-NLS-1$
			basepath = '/' + basepath; //$NON-NLS-1$
		}
		/* Strip trailing forward slash */
		if (basepath.charAt(basepath.length() - 1) == '/') { //$NON-NLS-1$
			basepath = basepath.substring(0, basepath.length() - 1);
		}
		if (subpath == null || subpath.length() == 0) {
			return basepath;
		}

		/* Make the path given on the file forward slashed */
		subpath = subpath.replace('\\', '/'); //$NON-NLS-1$
		/* make sure the path starts with a forward slash */
		if (subpath.length() == 0 || subpath.charAt(0) != '/') { //$NON-NLS-1$
			subpath = '/' + subpath; //$NON-NLS-1$
		}
		/* Strip trailing forward slash */
		if (subpath.charAt(subpath.length() - 1) == '/') { //$NON-NLS-1$
			subpath = subpath.substring(0, subpath.length() - 1);
		}
		return basepath + subpath;
	}

	/*
	 * The RAM object linked with this DataType.
	 * 
	 * @see
	 * com.ibm.ram.internal.client.ant.types.RAMDataType#getModel
	 * ()
	 */
	public Object getModel() {
		return getAsset();
	}

	/*
	 * Get the Asset referenced by this Asset
	 * 
	 * @return referenced Asset
	 */
	protected Asset getRef() {
		return (Asset) getCheckedRef(Asset.class, Asset.class.getName());
	}

	/**
	 * Commit tags
	 */
	protected void commitTags() {
		for (Iterator iter = tags.iterator(); iter.hasNext();) {
			Tag tag = (Tag) iter.next();
			getAsset().addTags(tag.getValue());
		}
	}

	/*
	 * commitModel is called to set values in the model.
	 */
	public void commitModel() {

		if (community != null) {
			getAsset().setCommunity(getCommunity());
		}

		if (assetType != null) {
			getAsset().setAssetType(getType());
		}

		if (description != null) {
			getAsset().setDescription(description.getValue());
		}

		if (name != null) {
			getAsset().setName(name.getValue());
		}
		if (shortDescription != null) {
			getAsset().setShortDescription(shortDescription.getValue());
		}

		commitArtifacts();

		commitAttributes();

		commitRelatedAssets();

		commitCategories();

		commitTags();

	}

	/**
	 * Commit categories
	 */
	protected void commitCategories() {
		if (categoryList != null) {
			categoryList.commitModel();
		}
		for (Iterator iter = categories.iterator(); iter.hasNext();) {
			Category category = (Category) iter.next();
			SubCategory subCategory = category.getSubCategory();
			// A category whose path does not resolve is skipped with a warning instead of failing
			// the build.
			if (subCategory == null) {
				String message = MessageFormat.format(ClientMessages.getString("Ant.CategoryNotDefined"),
						category.getFullPath());
				LoggingUtil.warn(category, message);
			} else {
				getAsset().categorize(subCategory);
			}
		}
	}

	/*
	 * Get the asset object for the task. If the guid and optionally the version
	 * is set the asset will be retrieved from the repository.
	 */
	public RAMAsset getAsset() {
		if (isReference()) {
			return getRef().getAsset();
		}
		if (asset != null)
			return asset;

		if (guid != null && version != null) {
			try {
				asset = getSession().getAsset(new AssetIdentification(guid, version));
			} catch (RAMRuntimeException e) {
				LoggingUtil.error(getProject(), MessageFormat.format(ClientMessages.getString("Ant.ErrorGettingAsset"),
						guid + " [" + version + "]"), e);
			}
		} else if (guid != null) {
			try {
				asset = getSession().getAsset(new AssetIdentification(guid, "*"));
			} catch (RAMRuntimeException e) {
				LoggingUtil.error(getProject(),
						MessageFormat.format(ClientMessages.getString("Ant.ErrorGettingAsset"), guid), e);
			}
		}
		return asset;
	}

	public String getGuid() {
		if (isReference()) {
			return getRef().getGuid();
		}
		if (guid != null)
			return guid;
		try {
			return getAsset().getIdentification().getGUID();
		} catch (RAMRuntimeException e) {
			LoggingUtil.error(this,
					MessageFormat.format(ClientMessages.getString("Ant.ErrorGettingGuid"), getAsset().getName() + " ["
							+ getAsset().getIdentification().getVersion() + "]"), e);
		}
		return null;
	}

	/*
	 * Set the GUID so that the Asset can be retrieved when needed.
	 */
	public void setGuid(String guid) {
		if (isReference()) {
			throw tooManyAttributes();
		}
		this.guid = guid;
	}

	public String getVersion() {
		if (isReference()) {
			return getRef().getVersion();
		}
		if (version != null)
			return version;
		if (getAsset() != null) {
			return getAsset().getIdentification().getVersion();
		}
		return null;
	}

	public String getNewVersion() {
		if (isReference()) {
			return getRef().getNewVersion();
		}
		if (newVersion != null) {
			return newVersion.getValue();
		}
		return null;
	}

	/*
	 * Set the version of the asset.
	 */
	public void setVersion(String version) {
		if (isReference()) {
			throw tooManyAttributes();
		}
		this.version = version;
	}

	/*
	 * Set the server to use to connect to the repository. The server id is used
	 * to lookup a reference, a server reference.
	 */
	public void setServer(String serverId) {
		if (isReference()) {
			throw tooManyAttributes();
		}
		Object ref = getProject().getReference(serverId);
		// The error is only logged; a missing or wrong-type reference still reaches the cast
		// below.
		if (ref == null || !(ref instanceof Server))
			LoggingUtil.error(this, MessageFormat.format(ClientMessages.getString("Ant.ServerNotDefined"), serverId));
		setSession(((Server) ref).getSession());
	}

	/*
	 * Set the Asset object for this object.
	 */
	public void setAsset(RAMAsset asset) {
		this.asset = asset;
	}

	/*
	 * @see com.ibm.ram.internal.client.ant.types.RAMDataType#getChildren()
	 */
	public List getChildren() {
		List children = new ArrayList();
		children.addAll(artifacts);
		children.add(this.artifactsList);
		children.addAll(artifactSets);
		children.add(this.assetType);
		children.addAll(attributes);
		children.add(this.categoryList);
		children.addAll(categories);
		children.add(this.community);
		children.addAll(relatedAssets);
		children.add(this.relatedAssetsList);
		return children;
	}

	public String getName() {
		if (isReference()) {
			return getRef().getName();
		}
		if (name != null)
			return name.getValue();

		RAMAsset asset = getAsset();
		if (asset != null) {
			return asset.getName();
		}
		return null;
	}

	public String getDescription() {
		if (isReference()) {
			return getRef().getDescription();
		}
		if (description != null)
			return description.getValue();

		return getAsset().getDescription();
	}

	public RAMCommunity getCommunity() {
		if (isReference()) {
			return getRef().getCommunity();
		}
		if (community != null) {
			community.setParent(this);
			return community.getCommunity();
		}

		return (RAMCommunity) getAsset().getCommunity();
	}

	public RAMAssetType getType() {
		if (isReference()) {
			return getRef().getType();
		}
		if (assetType != null) {
			assetType.setParent(this);
			return assetType.getAssetType();
		}

		return (RAMAssetType) getAsset().getAssetType();
	}

	public String getShortDescription() {
		if (isReference()) {
			return getRef().getShortDescription();
		}
		if (shortDescription != null)
			return shortDescription.getValue();

		return getAsset().getShortDescription();
	}
}
