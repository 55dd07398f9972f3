package com.ibm.ram.repository.rest;

import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.DeltaAssetFileBuilder;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.defaultprofile.DefaultprofileFactory;
import com.ibm.ram.internal.jaxb.Community;
import com.ibm.ram.internal.jaxb.Lifecycle;
import com.ibm.ram.internal.jaxb.Link;
import com.ibm.ram.internal.jaxb.ObjectFactory;
import com.ibm.ram.internal.jaxb.UserGroup;
import com.ibm.ram.internal.jaxb.atom.EntryType;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;
import com.ibm.ram.internal.jaxb.util.JAXButil;
import com.ibm.ram.internal.rest.RAMRestException;
import com.ibm.ram.internal.rest.Request;
import com.ibm.ram.internal.rest.RequestStatus;
import com.ibm.ram.internal.rest.ResourceNotFoundException;
import com.ibm.ram.internal.rest.Response;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.assets.RAMAsset;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.lifecycle.LifecycleManager;
import com.ibm.ram.repository.sdo.Asset_sdo;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.IUserGroupInformation;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.storage.StorageAccess;
import com.ibm.ram.repository.util.DataUtilities;
import com.ibm.ram.repository.web.upload.community.CommunityResourcesManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import pagecode.community.CommunityHomePageWidget;
import pagecode.community.WidgetFactory;

/**
 * The communities (<code>internal/communities</code>,
 * <code>internal/communities/&lt;id&gt;</code>), their lifecycles
 * (<code>internal/communities/&lt;id&gt;/lifecycles[/&lt;lifecycle&gt;]</code>) and their user groups
 * (<code>internal/userGroups/&lt;id&gt;</code>), and the viewlets of a community's home page
 * (<code>internal/communities/&lt;id&gt;/viewlets</code>, JSON). Shown to signed-in users, as the community pages
 * are.
 */
class CommunityRestService extends RepositoryRestService {

	private static final String LIFECYCLES = "lifecycles"; //$NON-NLS-1$
	private static final String VIEWLETS = "viewlets"; //$NON-NLS-1$

	/** the page of the community's asset that is its home page (its artifact home.xml) */
	private static final String HOME_PAGE = "home"; //$NON-NLS-1$

	/** what the GUID of a community's own asset starts with; the community's id follows */
	private static final String COMMUNITY_ASSET = "community-"; //$NON-NLS-1$

	/** the home page of a community that has none of its own yet: one column with the assets' viewlet */
	private static final String DEFAULT_PAGE = "<page><column><widget id=\"assets\" type=\"\" title=\"Assets\"/></column></page>"; //$NON-NLS-1$

	CommunityRestService(Request request) {
		super(request);
	}

	public Response doGet() {
		getSignedInUser();
		String path = JAXBLinksUtil.removeExtension(getPath());
		if (path.startsWith(JAXBLinksUtil.USER_GROUP_PATH)) {
			return getUserGroup(JAXBLinksUtil.getUserGroupIdentifier(path));
		}
		if (!path.startsWith(JAXBLinksUtil.COMMUNITIES_PATH)) {
			List<Community> communities = new ArrayList<Community>();
			List<EntryType> entries = new ArrayList<EntryType>();
			for (ResourceGroup group : IRepositoryAccess.FACTORY.getInstance().getResourceGroups()) {
				Community community = getCommunity(group);
				communities.add(community);
				entries.add(JAXButil.createAtomEntry(community, getBase()));
			}
			return respondList(communities, entries, "Communities"); //$NON-NLS-1$
		}
		String[] segments = path.substring(JAXBLinksUtil.COMMUNITIES_PATH.length()).split("/", 3); //$NON-NLS-1$
		Community community = getCommunity(getGroup(JAXButil.urlDecode(segments[0])));
		if (segments.length == 1) {
			return respond(community, new ObjectFactory().createCommunity(community),
					new EntryType[] { JAXButil.createAtomEntry(community, getBase()) }, community.getName());
		}
		if (segments.length == 2 && segments[1].equals(VIEWLETS)) {
			List<Viewlet> viewlets = new ArrayList<Viewlet>();
			IAsset asset = getCommunityAsset(getGroup(community.getIdentifier()));
			CommunityHomePageWidget[][] columns = WidgetFactory.createWidgets(null, asset, readPage(asset), null);
			for (int i = 0; i < columns.length; i++) {
				for (CommunityHomePageWidget widget : columns[i]) {
					Viewlet viewlet = new Viewlet();
					viewlet.id = widget.getId();
					viewlet.title = widget.getTitle();
					viewlet.column = i + 1;
					viewlet.content = widget.getContent();
					viewlets.add(viewlet);
				}
			}
			return respondJson(viewlets);
		}
		if (!segments[1].equals(LIFECYCLES)) {
			throw new ResourceNotFoundException("No such resource: " + getPath()); //$NON-NLS-1$
		}
		Link<Community> communityRef = JAXBLinksUtil.getLink(community);
		List<Lifecycle> lifecycles = new ArrayList<Lifecycle>();
		List<EntryType> entries = new ArrayList<EntryType>();
		for (Lifecycle lifecycle : new LifecycleManager().getLifecycles()) {
			if (lifecycle.getCommunity() != null
					&& community.getIdentifier().equals(JAXBLinksUtil.getCommunityIdentifier(lifecycle.getCommunity()))
					&& (segments.length == 2 || lifecycle.getIdentifier().equals(JAXButil.urlDecode(segments[2])))) {
				lifecycles.add(lifecycle);
				entries.add(JAXButil.createAtomEntry(JAXBLinksUtil.getLink(communityRef, lifecycle), getBase()));
			}
		}
		if (segments.length == 2) {
			return respondList(lifecycles, entries, community.getName());
		}
		if (lifecycles.isEmpty()) {
			throw new ResourceNotFoundException("The community " + community.getName() + " has no lifecycle " + segments[2]); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return respond(lifecycles.get(0), new ObjectFactory().createLifecyle(lifecycles.get(0)),
				entries.toArray(new EntryType[1]), lifecycles.get(0).getName());
	}

	/**
	 * POST on <code>internal/communities</code> creates the community the body gives (its name and
	 * description; the user administers it) and answers it with its identifier.
	 */
	public Response doPost() {
		if (!JAXBLinksUtil.removeExtension(getPath()).equals(collection())) {
			return super.doPost();
		}
		IUser user = getSignedInUser();
		Community body = readBody(Community.class);
		try {
			Community community = getCommunity(SecurityManager.getManager().createGroup(user, body.getName(),
					body.getDescription(), new String[] { user.getUid() }));
			Response response = respond(community, new ObjectFactory().createCommunity(community), null, null);
			response.setStatus(HttpServletResponse.SC_CREATED);
			return response;
		} catch (SecurityManager.InvalidCommunityParameters e) {
			throw new BadRequestException(e.getMessage());
		}
	}

	/**
	 * PUT on <code>internal/communities/&lt;id&gt;</code> changes the community's name and
	 * description to the body's and answers the community.
	 */
	public Response doPut() {
		String path = JAXBLinksUtil.removeExtension(getPath());
		if (path.startsWith(JAXBLinksUtil.COMMUNITIES_PATH) && path.endsWith('/' + VIEWLETS)) {
			return putViewlets(path.substring(JAXBLinksUtil.COMMUNITIES_PATH.length(), path.length() - VIEWLETS.length() - 1));
		}
		if (!path.startsWith(JAXBLinksUtil.COMMUNITIES_PATH) || path.indexOf('/', JAXBLinksUtil.COMMUNITIES_PATH.length()) >= 0) {
			return super.doPut();
		}
		IUser user = getSignedInUser();
		ResourceGroup group = getGroup(JAXButil.urlDecode(path.substring(JAXBLinksUtil.COMMUNITIES_PATH.length())));
		Community body = readBody(Community.class);
		if (body.getName() != null) {
			group.setName(body.getName());
		}
		if (body.getDescription() != null) {
			group.setDescription(body.getDescription());
		}
		try {
			SecurityManager.getManager().modifyGroup(user, group);
		} catch (SecurityManager.InvalidCommunityParameters e) {
			throw new BadRequestException(e.getMessage());
		} catch (IRepositoryAccess.ResourceGroupNotFoundException e) {
			throw new ResourceNotFoundException(e.getMessage());
		}
		Community community = getCommunity(group);
		return respond(community, new ObjectFactory().createCommunity(community), null, null);
	}

	/**
	 * PUT on <code>internal/communities/&lt;id&gt;/viewlets</code> makes the page's viewlets those of the
	 * body (a JSON array), through the community's asset (see {@link CommunityResourcesManager}): a
	 * viewlet without an id is added to its column, one with an id changes its title and content and
	 * keeps its place, and the page's viewlets the body leaves out are removed.
	 * 
	 * @throws BadRequestException if the page has no viewlet of an id
	 */
	private Response putViewlets(String id) {
		IUser user = getSignedInUser();
		ResourceGroup group = getGroup(JAXButil.urlDecode(id));
		Viewlet[] body = readBody(Viewlet[].class);
		CommunityResourcesManager manager = new CommunityResourcesManager(getCommunityAsset(user, group), user);
		List<String> removed = new ArrayList<String>();
		for (CommunityHomePageWidget[] column : manager.getUpdateableWidgets(HOME_PAGE)) {
			for (CommunityHomePageWidget widget : column) {
				removed.add(widget.getId());
			}
		}
		for (Viewlet viewlet : body) {
			if (viewlet.id != null && !removed.contains(viewlet.id)) {
				manager.getDeltaAssetBuilder().close();
				throw new BadRequestException("The page has no viewlet " + viewlet.id); //$NON-NLS-1$
			}
		}
		for (Viewlet viewlet : body) {
			CommunityHomePageWidget widget = new CommunityHomePageWidget();
			widget.setId(viewlet.id);
			widget.setTitle(viewlet.title);
			widget.setContent(viewlet.content);
			if (viewlet.id == null) {
				manager.createWidgetInWorkingArea(HOME_PAGE, widget, viewlet.column - 1);
			} else {
				removed.remove(viewlet.id);
				manager.updateWidgetInWorkingArea(HOME_PAGE, widget);
			}
		}
		manager.removeWidgetFromWorkingArea(HOME_PAGE, removed.toArray(new String[removed.size()]));
		if (!manager.finish()) {
			throw new RAMRestException(new IllegalStateException("The page of the community " + group.getName() + " was not saved")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return doGet();
	}

	/**
	 * @return the community's own asset, which holds its home page (the artifact home.xml), or null if
	 *         it has none yet
	 */
	private static IAsset getCommunityAsset(ResourceGroup group) {
		List<Asset_sdo> versions = IRepositoryAccess.FACTORY.getInstance().getAssetVersions(COMMUNITY_ASSET + group.getId())
				.getAssets();
		return versions.isEmpty() ? null : new RAMAsset(versions.get(versions.size() - 1));
	}

	/**
	 * @return the community's own asset; if it has none yet, an administrator of the community makes
	 *         it (and owns it), with the default home page
	 */
	private static IAsset getCommunityAsset(IUser user, ResourceGroup group) {
		IAsset asset = getCommunityAsset(group);
		if (asset != null) {
			return asset;
		}
		user.assertEntitled(group, Entitlement.ADMIN_LITERAL);
		ManifestBuilder builder = new ManifestBuilder(DefaultprofileFactory.eINSTANCE.createAsset());
		builder.getManifest().setId(COMMUNITY_ASSET + group.getId());
		builder.setName(group.getName());
		builder.setVersion("1.0"); //$NON-NLS-1$
		builder.setCommunity(DataUtilities.copy(group));
		DeltaAssetFileBuilder delta = new DeltaAssetFileBuilder(StorageAccess.getTempDirectory(), false);
		try {
			File page = delta.createArtifactFile("/", HOME_PAGE + ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
			UtilitiesCommon.copyStreams(new ByteArrayInputStream(DEFAULT_PAGE.getBytes("UTF-8")), new FileOutputStream(page), //$NON-NLS-1$
					null, true, true);
			delta.addFileToDelta(page);
			builder.addArtifact(null, page.getName(), null, page.length(), new Timestamp(page.lastModified()));
			return AssetManager.getInstance().submitAssetAsDraft(user, builder, ManagementStyle.COMMUNITY_LITERAL, delta, null);
		} catch (Exception e) {
			throw new RAMRestException(e);
		} finally {
			delta.close();
		}
	}

	/**
	 * @return the home page of the community's asset, or the default page if it has none yet
	 */
	private InputStream readPage(IAsset asset) {
		try {
			if (asset != null) {
				return AssetManager.getInstance().downloadArtifact(getUser(), asset, "/", HOME_PAGE + ".xml", //$NON-NLS-1$ //$NON-NLS-2$
						RequestStatus.ALWAYS_RETURN_STATUS, false).getIs();
			}
			return new ByteArrayInputStream(DEFAULT_PAGE.getBytes("UTF-8")); //$NON-NLS-1$
		} catch (Exception e) {
			throw new RAMRestException(e);
		}
	}

	/**
	 * A viewlet of a community's home page as the JSON of <code>internal/communities/&lt;id&gt;/viewlets</code>
	 * gives it; the column is counted from 1.
	 */
	static class Viewlet {
		String id;
		String title;
		int column;
		String colspan;
		String content;
	}

	/**
	 * @return the path of the collection of communities
	 */
	private static String collection() {
		return JAXBLinksUtil.COMMUNITIES_PATH.substring(0, JAXBLinksUtil.COMMUNITIES_PATH.length() - 1);
	}

	/**
	 * @param id the community's number
	 */
	private static ResourceGroup getGroup(String id) {
		try {
			return IRepositoryAccess.FACTORY.getInstance().getResourceGroup(Integer.parseInt(id)).getResourceGroups().get(0);
		} catch (NumberFormatException e) {
			throw new ResourceNotFoundException("No community " + id); //$NON-NLS-1$
		} catch (IRepositoryAccess.ResourceGroupNotFoundException e) {
			throw new ResourceNotFoundException(e.getMessage());
		}
	}

	private static Community getCommunity(ResourceGroup group) {
		Community community = new Community();
		community.setDbid(group.getId());
		community.setIdentifier(Integer.toString(group.getId()));
		community.setName(group.getName());
		community.setDescription(group.getDescription());
		// the repository keeps no time of change: now, as JAXBLinksUtil gives a community's link
		community.setLastModified(JAXButil.getXMLCalendar(new Date()));
		JAXBLinksUtil.getLink(community);
		return community;
	}

	/**
	 * @param id the user group's number
	 */
	private Response getUserGroup(String id) {
		IUserGroupInformation information;
		try {
			information = SecurityManager.getManager().getUserGroupInfo(Integer.parseInt(id));
		} catch (NumberFormatException e) {
			throw new ResourceNotFoundException("No user group " + id); //$NON-NLS-1$
		} catch (IRepositoryAccess.UserGroupNotFoundException e) {
			throw new ResourceNotFoundException(e.getMessage());
		}
		UserGroup userGroup = new UserGroup();
		userGroup.setIdentifier(Integer.toString(information.getUserGroupId()));
		userGroup.setName(information.getName());
		userGroup.setCommunity(JAXBLinksUtil.getLink(getCommunity(getGroup(Integer.toString(information.getCommunityId())))));
		JAXBLinksUtil.getLink(userGroup);
		return respond(userGroup, new ObjectFactory().createUserGroup(userGroup),
				new EntryType[] { JAXButil.createAtomEntry(userGroup, getBase()) }, userGroup.getName());
	}
}
