package com.ibm.ram.repository.rest;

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
import com.ibm.ram.internal.rest.ResourceNotFoundException;
import com.ibm.ram.internal.rest.Response;
import com.ibm.ram.internal.rest.RestContext.SerializationFormat;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.lifecycle.LifecycleManager;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.IUserGroupInformation;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.storage.StorageAccess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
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
			CommunityHomePageWidget[][] columns = WidgetFactory.createWidgets(null, null, readPage(community), null);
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
			Response response = new Response(getContext());
			response.setSerializationFormat(SerializationFormat.JSON);
			response.setValue(viewlets);
			return response;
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
	 * PUT on <code>internal/communities/&lt;id&gt;/viewlets</code> changes the title and content of
	 * the page's viewlets that the body (a JSON array) names; each keeps its place on the page.
	 * 
	 * @throws BadRequestException if the page has no viewlet of an id
	 */
	private Response putViewlets(String id) {
		getSignedInUser();
		Community community = getCommunity(getGroup(JAXButil.urlDecode(id)));
		Viewlet[] body = readBody(Viewlet[].class);
		File page = getPageFile(community);
		page.getParentFile().mkdirs();
		for (Viewlet viewlet : body) {
			CommunityHomePageWidget widget = new CommunityHomePageWidget();
			widget.setId(viewlet.id);
			widget.setTitle(viewlet.title);
			widget.setContent(viewlet.content);
			try {
				// the page is read whole before it is written over
				WidgetFactory.updateWidgetInFile(new ByteArrayInputStream(readAll(readPage(community))), null, widget, page);
			} catch (IOException e) {
				throw new BadRequestException(e.getMessage());
			}
		}
		return doGet();
	}

	/**
	 * @return the file of the community's home page (it may not exist yet)
	 */
	private static File getPageFile(Community community) {
		return new File(StorageAccess.getTempDirectory().getParentFile(), "communities/" + community.getIdentifier() + "/home.xml"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the community's home page, or the default page if it has none yet
	 */
	private static InputStream readPage(Community community) {
		File page = getPageFile(community);
		try {
			if (page.isFile()) {
				return new FileInputStream(page);
			}
			return new ByteArrayInputStream(DEFAULT_PAGE.getBytes("UTF-8")); //$NON-NLS-1$
		} catch (IOException e) {
			throw new RAMRestException(e);
		}
	}

	private static byte[] readAll(InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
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
