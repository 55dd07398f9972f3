package com.ibm.ram.repository.rest;

import com.ibm.ram.common.data.CommunityInformation;
import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.DeltaAssetFileBuilder;
import com.ibm.ram.common.util.InputStreamInformation;
import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.defaultprofile.DefaultprofileFactory;
import com.ibm.ram.defaultprofile.Description;
import com.ibm.ram.defaultprofile.DescriptorGroup;
import com.ibm.ram.defaultprofile.NodeDescriptor;
import com.ibm.ram.internal.common.util.ActivityTypes;
import com.ibm.ram.internal.jaxb.Action;
import com.ibm.ram.internal.jaxb.Artifact;
import com.ibm.ram.internal.jaxb.ArtifactType;
import com.ibm.ram.internal.jaxb.Asset;
import com.ibm.ram.internal.jaxb.AssetID;
import com.ibm.ram.internal.jaxb.AttributeValue;
import com.ibm.ram.internal.jaxb.Category;
import com.ibm.ram.internal.jaxb.Comment;
import com.ibm.ram.internal.jaxb.Link;
import com.ibm.ram.internal.jaxb.ObjectFactory;
import com.ibm.ram.internal.jaxb.RelationshipLink;
import com.ibm.ram.internal.jaxb.StateHistory;
import com.ibm.ram.internal.jaxb.Vote;
import com.ibm.ram.internal.jaxb.VoteChoice;
import com.ibm.ram.internal.jaxb.atom.EntryType;
import com.ibm.ram.internal.jaxb.util.AssetPropOptions;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;
import com.ibm.ram.internal.jaxb.util.JAXButil;
import com.ibm.ram.internal.jaxb.util.RestUrls;
import com.ibm.ram.internal.jaxb.util.RetireWorkflow;
import com.ibm.ram.internal.rest.RAMRestException;
import com.ibm.ram.internal.rest.Request;
import com.ibm.ram.internal.rest.ResourceCollisionException;
import com.ibm.ram.internal.rest.ResourceNotFoundException;
import com.ibm.ram.internal.rest.Response;
import com.ibm.ram.internal.rest.RestContext.SerializationFormat;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.AssetTag;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.assets.IInternalAsset;
import com.ibm.ram.repository.audit.ActivityManager;
import com.ibm.ram.repository.core.AssetRelationshipManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.review.ReviewManager;
import com.ibm.ram.repository.sdo.Asset_sdo;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.sdo.State;
import com.ibm.ram.repository.security.IUser;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.emf.ecore.util.EcoreUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * An asset version, <code>internal/assets/&lt;guid&gt;/&lt;version&gt;</code>: GET reads it (as
 * XML, JSON or Atom; with .zip or .ras, or Accept application/zip, its zip of manifest and
 * contents), PUT submits or updates it. Its artifacts are at <code>.../artifactDetails</code>
 * (the list, as Atom or JSON) and <code>.../artifactDetails/&lt;path&gt;/&lt;name&gt;</code>, its
 * current state history at <code>.../stateHistories/current</code>.
 */
class AssetRestService extends RepositoryRestService {

	/** the formats of a whole asset's download */
	private static final String[] DOWNLOAD_EXTENSIONS = new String[] { RestUrls.EXTENSION_ZIP, RestUrls.EXTENSION_RAS,
			RestUrls.EXTENSION_COMPACT_RENDERING, RestUrls.EXTENSION_RAM_PERMISSIONS };

	private static final String ARTIFACT_DETAILS = "artifactDetails"; //$NON-NLS-1$

	private static final String ACTIVITIES = "activities"; //$NON-NLS-1$

	/** the activity type of a build's use of an asset, as the client names it */
	private static final String BUILD_ACTIVITY = "AssetBuildActivity"; //$NON-NLS-1$

	private static final String CUSTOM_ACTIVITY = "CustomAssetActivity"; //$NON-NLS-1$

	/** the state a retired asset is in */
	private static final State RETIRED = ReviewManager.getStateNamed("Retired"); //$NON-NLS-1$

	/** the state an archived asset is in */
	private static final State ARCHIVED = ReviewManager.getStateNamed("Archived"); //$NON-NLS-1$

	/** the action that archives an asset, in the legacy workflow */
	private static final String ARCHIVE_HREF = JAXBLinksUtil.ACTIONS_PATH + JAXBLinksUtil.LEGACY_WORKFLOW_ID + "/archive"; //$NON-NLS-1$

	private final String guid;

	private final String version;

	/** the path after the version, e.g. "artifactDetails/docs/a.txt"; null for the asset itself */
	private final String subPath;

	AssetRestService(Request request) {
		super(request);
		// The split is limited to 3 parts, so the sub path keeps its slashes. For example,
		// "g/1.0/artifactDetails/docs/a.txt" gives the GUID g, the version 1.0 and the sub path
		// "artifactDetails/docs/a.txt".
		String path = getPath().substring(JAXBLinksUtil.ASSETS_PATH.length());
		String[] segments = path.split("/", 3); //$NON-NLS-1$
		// The format extension is removed only from the last of the GUID and version. Decoding
		// comes after the split, so an encoded slash in either does not split the path.
		guid = JAXButil.urlDecode(segments.length == 1 ? removeExtension(segments[0]) : segments[0]);
		version = segments.length < 2 ? null : JAXButil.urlDecode(segments.length == 2 ? removeExtension(segments[1])
				: segments[1]);
		subPath = segments.length == 3 ? segments[2] : null;
	}

	/**
	 * @throws BadRequestException if the path names no asset version
	 */
	private void checkNamed() {
		// The version is null when the path gives only a GUID.
		if (guid.length() == 0 || version == null || version.length() == 0) {
			throw new BadRequestException("An asset is named by its GUID and version: " + getPath()); //$NON-NLS-1$
		}
	}

	/**
	 * @return the name without the format's extension (.xml, .json, .zip ...)
	 */
	private static String removeExtension(String name) {
		// The download extensions are tried before the general removal, which may not know them.
		for (String extension : DOWNLOAD_EXTENSIONS) {
			if (name.endsWith(extension)) {
				return name.substring(0, name.length() - extension.length());
			}
		}
		return JAXBLinksUtil.removeExtension(name);
	}

	/**
	 * @return the asset version; its latest version if the path names none
	 */
	private IAsset read(IUser user) {
		// Unlike checkNamed, this allows a missing version, which reads the latest one.
		if (guid.length() == 0) {
			throw new BadRequestException("An asset is named by its GUID: " + getPath()); //$NON-NLS-1$
		}
		try {
			return AssetManager.getInstance().getAsset(user, guid, version, false);
		} catch (IRepositoryAccess.AssetNotFoundException e) {
			throw new ResourceNotFoundException(e.getMessage());
		}
	}

	private static Asset_sdo sdo(IAsset asset) {
		return ((IInternalAsset) asset).getAssetSDO();
	}

	/**
	 * @return the entity tag of the asset's REST form: it changes with each update
	 */
	private static String etag(Asset_sdo stored) {
		// For example, id 42 and revision 7 give "42-7" in double quotes, since HTTP entity tags
		// are quoted.
		return new StringBuilder("\"").append(stored.getId()).append('-').append(stored.getRevision()).append('"').toString(); //$NON-NLS-1$
	}

	public Response doGet() {
		IUser user = getUser();
		IAsset asset = read(user);
		// The named sub paths are checked before the last branch, which treats any other sub path
		// as artifacts.
		if (subPath != null && JAXBLinksUtil.removeExtension(subPath).equals(RestUrls.AVAILABLE_ACTIONS)) {
			return getAvailableActions(user, asset);
		}
		if (subPath != null && JAXBLinksUtil.removeExtension(subPath).equals(RestUrls.STATE_HISTORIES + '/' + RestUrls.CURRENT)) {
			StateHistory history = RestUtils.getCurrentStateHistory(asset, getBase()).getValue();
			return respond(history, new ObjectFactory().createStateHistory(history), null, null);
		}
		if (subPath != null) {
			return getArtifacts(asset);
		}
		Response response = new Response(getContext());
		SerializationFormat format = response.getSerializationFormat();
		if (format == SerializationFormat.ZIP || format == SerializationFormat.RAS) {
			InputStreamInformation content;
			try {
				content = AssetManager.getInstance().downloadAsset(user, asset, getRequest(), false);
			} catch (IOException e) {
				throw new RAMRestException(e);
			} catch (IRepositoryAccess.AssetNotFoundException e) {
				throw new ResourceNotFoundException(e.getMessage());
			}
			// A null download is answered with the status the request gives.
			if (content == null) {
				getRequest().throwStatus(getPath());
			}
			content.setFilename(asset.getName()); // the servlet adds the format's extension
			response.setValue(content);
			response.setEtag(content.getEtag());
			response.setLastModified(content.getLastmodified());
			return response;
		}
		Asset_sdo stored = sdo(asset);
		// The request's preconditions are checked against the stored asset before the body is
		// built.
		if (!getRequest().checkConditions(etag(stored), stored.getLastModified())) {
			getRequest().throwStatus(getPath());
		}
		response = respond(asset);
		response.setEtag(etag(stored));
		response.setLastModified(stored.getLastModified());
		return response;
	}

	private Response respond(IAsset asset) {
		Asset pojo = RestUtils.getAsset(asset, getContext().getUser(), AssetPropOptions.FULL, getBase());
		return respond(pojo, new ObjectFactory().createAsset(pojo),
				new EntryType[] { JAXButil.createAtomEntry(pojo, getBase()) }, JAXButil.toString(pojo.getTitle()));
	}

	/**
	 * @return the actions the user may take on the asset (JSON): retiring it, if the user may
	 *         update it and it is not retired
	 */
	private Response getAvailableActions(IUser user, IAsset asset) {
		List<Action> actions = new ArrayList<Action>();
		if (AssetManager.getInstance().canUpdate(user, asset) && asset.getStateId() != RETIRED.getId()) {
			Action retire = new Action();
			retire.setName(RetireWorkflow.PhaseOutAction.NAME);
			retire.setIdentifier(RetireWorkflow.PhaseOutAction.ID);
			retire.setHref(RetireWorkflow.PhaseOutAction.HREF);
			actions.add(retire);
		}
		Response response = new Response(getContext());
		response.setValue(actions);
		return response;
	}

	/**
	 * DELETE deletes the asset version.
	 */
	public Response doDelete() {
		// Deleting under a sub path is left to the super class.
		if (subPath != null) {
			return super.doDelete();
		}
		IUser user = getUser();
		try {
			AssetManager.getInstance().deleteAsset(user, read(user));
		} catch (IRepositoryAccess.AssetNotFoundException e) {
			throw new ResourceNotFoundException(e.getMessage());
		} catch (IRepositoryAccess.AssetBusyException e) {
			throw new ResourceCollisionException(e.getMessage());
		}
		Response response = new Response(getContext());
		response.setStatus(HttpServletResponse.SC_NO_CONTENT);
		return response;
	}

	/**
	 * @return the list of the asset's artifacts (Atom, or JSON), or one artifact
	 */
	private Response getArtifacts(IAsset asset) {
		String named = JAXBLinksUtil.removeExtension(subPath);
		// The list may carry a format extension ("artifactDetails.json"), but one artifact must be
		// under "artifactDetails/".
		if (!named.equals(ARTIFACT_DETAILS) && !subPath.startsWith(ARTIFACT_DETAILS + '/')) {
			throw new ResourceNotFoundException("No such resource: " + getPath()); //$NON-NLS-1$
		}
		Asset pojo = RestUtils.getAsset(asset, getContext().getUser(), AssetPropOptions.FULL, getBase());
		String wanted = named.equals(ARTIFACT_DETAILS) ? null
				: JAXBLinksUtil.getArtifactIdentifier(named);
		List<Artifact> artifacts = new ArrayList<Artifact>();
		List<EntryType> entries = new ArrayList<EntryType>();
		for (Link<Artifact> link : pojo.getArtifacts()) {
			Artifact artifact = link.getValue();
			if (wanted == null || wanted.equals(JAXBLinksUtil.getArtifactIdentifier(artifact))) {
				artifacts.add(artifact);
				entries.add(JAXButil.createAtomEntry(pojo, artifact, getBase(), null));
			}
		}
		if (wanted == null) {
			return respondList(artifacts, entries, JAXButil.toString(pojo.getTitle()));
		}
		// Only the first artifact matching the identifier is answered.
		if (artifacts.isEmpty()) {
			throw new ResourceNotFoundException("The asset has no artifact " + wanted); //$NON-NLS-1$
		}
		return respond(artifacts.get(0), new ObjectFactory().createArtifact(artifacts.get(0)),
				entries.toArray(new EntryType[1]), wanted);
	}

	/**
	 * Submits the asset (a new version, if the GUID is stored in another version) or updates it;
	 * with a transaction, when the transaction is committed. The body is the asset: its name
	 * (title), short description (subject), description, version, type, community, categories,
	 * related assets, attribute values (each attribute named), the user's tags and artifacts are
	 * taken (those it does not give stay as they were). The
	 * artifacts are kept as they are when the body lists none; otherwise the asset gets those
	 * listed, each keeping what it had before, and the contents of new files come from the
	 * transaction.
	 */
	public Response doPut() {
		if (subPath != null) {
			return super.doPut();
		}
		final IUser user = getUser();
		final Asset pojo = readBody(Asset.class);
		// A body without a GUID is taken as the asset of the path.
		if (pojo.getId() != null && pojo.getId().getGUID() != null && !guid.equals(pojo.getId().getGUID())) {
			throw new BadRequestException("The body is not the asset " + guid); //$NON-NLS-1$
		}
		IAsset stored = find(user);
		// The preconditions are checked against the asset as it is now. With a transaction, put
		// finds the asset again only when the change is applied.
		if (stored != null && !getRequest().checkConditions(etag(sdo(stored)), sdo(stored).getLastModified())) {
			getRequest().throwStatus(getPath());
		}
		RestTransaction transaction = RestTransaction.get(getRequest(), user);
		Response response;
		if (transaction == null) {
			// The answer is 201 Created when no version was stored at the time of the request.
			response = respondPut(put(user, pojo, null), stored == null);
		} else {
			// The array is a holder the anonymous change can write to; it is filled only when the
			// transaction applies the change.
			final IAsset[] put = new IAsset[1];
			transaction.add(new RestTransaction.Change() {
				public void apply(RestTransaction t) {
					put[0] = put(user, pojo, t.getDelta());
				}
			});
			// Without a commit the change is only queued. The answer is 202 Accepted with the
			// transaction id, so a later request can add to it or commit it.
			if (RestTransaction.isCommit(getRequest())) {
				transaction.commit();
				response = respondPut(put[0], stored == null);
			} else {
				response = new Response(getContext());
				response.setStatus(HttpServletResponse.SC_ACCEPTED);
			}
			response.setHeader(RestUrls.HEADER_TRANS_ID, transaction.getId());
		}
		return response;
	}

	/**
	 * POST on <code>.../stateHistories/current</code> casts the votes the body (a state history)
	 * holds on the asset under review, as the user (see
	 * {@link ReviewManager#castVote(IUser, IAsset, boolean, String)}), then keeps the comments of the
	 * body with the asset's current state history as the user's. It answers the asset as it is then.
	 */
	public Response doPost() {
		if (subPath != null && JAXBLinksUtil.removeExtension(subPath).equals(ACTIVITIES)) {
			return recordActivities();
		}
		if (subPath == null
				|| !JAXBLinksUtil.removeExtension(subPath).equals(RestUrls.STATE_HISTORIES + '/' + RestUrls.CURRENT)) {
			return super.doPost();
		}
		IUser user = getUser();
		IAsset asset = read(user);
		StateHistory history = readBody(StateHistory.class);
		for (Vote vote : history.getVotes()) {
			// A vote with no choice is refused like any other choice that is neither approve nor
			// reject.
			String choice = vote.getChoice() == null ? null : vote.getChoice().getValue();
			if (!VoteChoice.APPROVE.equals(choice) && !VoteChoice.REJECT.equals(choice)) {
				throw new BadRequestException("A vote is " + VoteChoice.APPROVE + " or " + VoteChoice.REJECT + ": " + choice); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			String comment = vote.getComment() == null || vote.getComment().getValue() == null ? null : vote.getComment()
					.getValue().getBody();
			try {
				// The asset returned by each vote is used for the next vote and for the comments.
				asset = ReviewManager.getInstance().castVote(user, asset, VoteChoice.APPROVE.equals(choice), comment);
			} catch (IllegalStateException e) {
				throw new ResourceCollisionException(e.getMessage());
			} catch (IRepositoryAccess.AssetLockedException e) {
				throw new ResourceNotFoundException(e.getMessage());
			}
		}
		for (Link<Comment> comment : history.getComments()) {
			// Comments without a body are skipped.
			if (comment.getValue() != null && comment.getValue().getBody() != null) {
				ReviewManager.getInstance().addComment(user, asset, comment.getValue().getBody());
			}
		}
		return respond(asset);
	}

	/**
	 * POST on <code>.../activities</code> records the activities the body (a JSON array) lists on
	 * the asset, as the user's: a build's use of the asset (activityType AssetBuildActivity, with
	 * its label and the artifact used), described by the label and artifact, or a tool's own
	 * activity (CustomAssetActivity, with its type number, label and description).
	 */
	private Response recordActivities() {
		IUser user = getSignedInUser();
		IAsset asset = read(user);
		JsonArray activities = readBody(JsonArray.class);
		// Each activity is recorded as it is read, so those before a bad element stay recorded. An
		// element that is not a JSON object throws from getAsJsonObject.
		for (JsonElement element : activities) {
			JsonObject activity = element.getAsJsonObject();
			// A missing activityType gives null, which is refused below.
			String type = activity.has("activityType") ? activity.get("activityType").getAsString() : null; //$NON-NLS-1$ //$NON-NLS-2$
			if (CUSTOM_ACTIVITY.equals(type)) {
				// a tool's own activity: its type number, described by its label and description
				String label = activity.has("label") ? activity.get("label").getAsString() : ""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				String text = activity.has("description") ? activity.get("description").getAsString() : ""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// A missing typeId gives 0. The label "scan" with the description "ok" gives
				// "scan: ok"; with no description it gives just "scan".
				ActivityManager.getInstance().recordAssetActivity(activity.has("typeId") ? activity.get("typeId").getAsInt() : 0, //$NON-NLS-1$ //$NON-NLS-2$
						user, sdo(asset), text.length() == 0 ? label : label + ": " + text); //$NON-NLS-1$
				continue;
			}
			if (!BUILD_ACTIVITY.equals(type)) {
				throw new BadRequestException("No such activity type: " + type); //$NON-NLS-1$
			}
			// The label "nightly" with the artifact "a.jar" gives "nightly (a.jar)".
			String description = activity.has("label") ? activity.get("label").getAsString() : ""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (activity.has("artifact")) { //$NON-NLS-1$
				description += " (" + activity.get("artifact").getAsString() + ')'; //$NON-NLS-1$ //$NON-NLS-2$
			}
			ActivityManager.getInstance().recordAssetActivity(ActivityTypes.METRIC_TYPE_ASSET_BUILDLINK, user, sdo(asset),
					description);
		}
		Response response = new Response(getContext());
		response.setStatus(HttpServletResponse.SC_NO_CONTENT);
		return response;
	}

	private Response respondPut(IAsset asset, boolean created) {
		Response response = respond(asset);
		response.setEtag(etag(sdo(asset)));
		response.setLastModified(sdo(asset).getLastModified());
		if (created) {
			response.setStatus(HttpServletResponse.SC_CREATED);
			response.setHeader(RestUrls.HEADER_LOCATION, getBase() + JAXBLinksUtil.getAssetHref(
					new com.ibm.ram.internal.jaxb.AssetID(asset.getId(), asset.getVersion())));
		}
		return response;
	}

	/**
	 * @return the stored asset version, or null if there is none
	 */
	private IAsset find(IUser user) {
		checkNamed();
		try {
			return AssetManager.getInstance().getAsset(user, guid, version, false);
		} catch (IRepositoryAccess.AssetNotFoundException e) {
			return null;
		}
	}

	/**
	 * @param delta the contents of new files, or null
	 * @return the asset as stored
	 */
	private IAsset put(IUser user, Asset pojo, DeltaAssetFileBuilder delta) {
		AssetManager manager = AssetManager.getInstance();
		IAsset stored = find(user);
		try {
			if (stored != null) {
				// The body's etag is the bare revision number, for example "7", not the quoted
				// HTTP entity tag.
				if (pojo.getEtag() != null && !pojo.getEtag().equals(Integer.toString(sdo(stored).getRevision()))) {
					throw new ResourceCollisionException("The asset " + guid + ' ' + version + " was changed since revision " //$NON-NLS-1$ //$NON-NLS-2$
							+ pojo.getEtag());
				}
				ManifestBuilder builder = stored.getManifestBuilder(0);
				copy(user, pojo, builder, stored.getManifestAccessor(), getBase());
				// The tags are set after the update, so they go on the asset as stored.
				IAsset updated = tag(user, pojo, manager.updateAsset(user, stored, builder, true, delta, 274, null, null));
				String action = pojo.getAction() == null ? null : JAXBLinksUtil.getNormalizedLinkRef(pojo.getAction(), getBase());
				// The retire or archive action of the body is taken after the update.
				if (RetireWorkflow.PhaseOutAction.HREF.equals(action) || ARCHIVE_HREF.equals(action)) {
					// the action link of the body: retire or archive the asset
					manager.forceStateChange(user, updated, ARCHIVE_HREF.equals(action) ? ARCHIVED : RETIRED);
					// The asset is read again, since the one the update returned predates the
					// state change.
					updated = manager.getAsset(user, guid, version, false);
				}
				return updated;
			}
			// The GUID is stored in other versions, so a draft of the new version is made from the
			// latest one.
			if (manager.getAssetVersions(guid, user).length > 0) {
				IAsset latest = manager.getAsset(user, guid, null, false);
				ManifestBuilder builder = latest.getManifestBuilder(2);
				builder.setVersion(version);
				// copy may set the version again if the body's id gives one.
				copy(user, pojo, builder, latest.getManifestAccessor(), getBase());
				return tag(user, pojo, manager.createNewVersionAssetAsDraft(user, builder, ManagementStyle.STANDARD_LITERAL, delta, null, latest));
			}
			// in the repository's resource set, against which categories and attributes resolve
			ManifestBuilder builder = new ManifestBuilder(IRepositoryAccess.FACTORY.getInstance().getResourceSet(), false, null);
			builder.getManifest().setId(guid);
			builder.setVersion(version);
			copy(user, pojo, builder, null, getBase());
			return tag(user, pojo, manager.submitAssetAsDraft(user, builder, ManagementStyle.STANDARD_LITERAL, delta, null));
		} catch (IRepositoryAccess.AssetAlreadyExistsException e) {
			throw new ResourceCollisionException(e.getMessage());
		} catch (IRepositoryAccess.CollisionDetectedException e) {
			throw new ResourceCollisionException(e.getMessage());
		} catch (IRepositoryAccess.AssetNotFoundException e) {
			throw new ResourceNotFoundException(e.getMessage());
		} catch (AssetManager.ValidationException e) {
			throw new BadRequestException(e.getMessage());
		} catch (IOException e) {
			throw new RAMRestException(e);
		} catch (IRepositoryAccess.RepositoryException e) {
			throw new RAMRestException(e);
		} catch (IRepositoryAccess.AssetLockedException e) {
			throw new ResourceCollisionException(e.getMessage());
		}
	}

	/**
	 * Gives the asset the tags the body lists as the user's, in place of those he or she gave it
	 * before; they stay if it lists none.
	 * 
	 * @return the asset
	 */
	private static IAsset tag(IUser user, Asset pojo, IAsset asset) throws IRepositoryAccess.AssetNotFoundException {
		// An empty tag list keeps the user's tags as they were.
		if (!pojo.getTags().isEmpty()) {
			List<AssetTag> tags = new ArrayList<AssetTag>();
			for (Link<?> tag : pojo.getTags()) {
				tags.add(new AssetTag(JAXButil.toString(tag.getTitle())));
			}
			AssetManager.getInstance().setAssetTagsByUser(user, asset, tags.toArray(new AssetTag[tags.size()]));
		}
		return asset;
	}

	/**
	 * Copies what the body gives into the manifest: the categories, related assets and the values
	 * of the attributes it lists, as the asset wizard keeps them.
	 * 
	 * @param user the user who may read the related assets
	 * @param old the manifest the asset had, or null for a new asset
	 * @param base the base URI the body's links may be given under
	 * @throws BadRequestException if the body names a category, related asset, relationship type
	 *             or attribute the repository does not have
	 */
	private static void copy(IUser user, Asset pojo, ManifestBuilder builder, ManifestAccessor old, String base) {
		if (pojo.getTitle() != null) {
			builder.setName(JAXButil.toString(pojo.getTitle()));
		}
		if (pojo.getId() != null && pojo.getId().getVersion() != null) {
			builder.setVersion(pojo.getId().getVersion());
		}
		if (pojo.getSubject() != null) {
			builder.getManifest().setShortDescription(JAXButil.toString(pojo.getSubject()));
		}
		if (pojo.getDescription() != null) {
			Description description = DefaultprofileFactory.eINSTANCE.createDescription();
			description.setValue(JAXButil.toString(pojo.getDescription()));
			builder.getManifest().setDescription(description);
		}
		if (pojo.getType() != null) {
			builder.setAssetTypeLocalized(pojo.getType().isValueSet() ? pojo.getType().getValue().getIdentifier()
					: JAXBLinksUtil.getAssetTypeIdentifier(JAXBLinksUtil.getNormalizedLinkRef(pojo.getType(), base)));
		}
		if (pojo.getCommunity() != null) {
			String id = pojo.getCommunity().isValueSet() ? pojo.getCommunity().getValue().getIdentifier()
					: JAXBLinksUtil.getCommunityIdentifier(JAXBLinksUtil.getNormalizedLinkRef(pojo.getCommunity(), base));
			try {
				ResourceGroup group = IRepositoryAccess.FACTORY.getInstance().getResourceGroup(Integer.parseInt(id))
						.getResourceGroups().get(0);
				CommunityInformation community = new CommunityInformation();
				community.setId(group.getId());
				community.setName(group.getName());
				builder.setCommunity(community);
			} catch (NumberFormatException e) {
				throw new BadRequestException("No community " + id); //$NON-NLS-1$
			} catch (IRepositoryAccess.ResourceGroupNotFoundException e) {
				throw new BadRequestException(e.getMessage());
			}
		}
		// The existing category groups are dropped only when the body lists categories. Groups
		// with a single classification schema and a non-standard name are removed; the standard
		// groups stay.
		if (!pojo.getCategories().isEmpty() && builder.getManifest().getClassification() != null) {
			// the categories listed take the place of those the asset had
			for (Iterator<DescriptorGroup> i = builder.getManifest().getClassification().getDescriptorGroup().iterator(); i.hasNext();) {
				DescriptorGroup group = i.next();
				if (group.getClassificationSchema().size() == 1 && !ManifestAccessor.isStandardDescriptorGroup(group.getName())) {
					i.remove();
				}
			}
		}
		for (Link<Category> link : pojo.getCategories()) {
			String id = link.isValueSet() && link.getValue().getIdentifier() != null ? link.getValue().getIdentifier()
					: JAXBLinksUtil.getCategoryIdentifier(JAXBLinksUtil.getNormalizedLinkRef(link, base));
			NodeDescriptor node = LibraryRestService.getNode(id);
			if (node == null) {
				throw new BadRequestException("No category " + id); //$NON-NLS-1$
			}
			builder.addNodeDescriptorToManifest(node);
		}
		// The related assets are replaced only when the body lists some.
		if (!pojo.getRelationships().isEmpty()) {
			builder.getManifest().getRelatedAsset().clear();
		}
		for (RelationshipLink link : pojo.getRelationships()) {
			String type = AssetRelationshipManager.getInstance().getLookupTables().getNameFromDisplayName(
					JAXButil.toString(link.getTitle()));
			// The relationship type is looked up by the display name in the link's title.
			if (type == null) {
				throw new BadRequestException("No relationship type " + JAXButil.toString(link.getTitle())); //$NON-NLS-1$
			}
			AssetID id = link.getRelationship().getAssetId();
			try {
				IAsset related = AssetManager.getInstance().getAsset(user, id.getGUID(), id.getVersion(), false);
				builder.addRelatedAsset(related.getName(), related.getId(), related.getVersion(), type);
			} catch (IRepositoryAccess.AssetNotFoundException e) {
				throw new BadRequestException(e.getMessage());
			}
		}
		Map<String, ManifestBuilder.CustomAttributeUpdate> attributes = builder.initializeCustomAttributes(true, null, false);
		for (AttributeValue value : pojo.getAttributeValues()) {
			ManifestBuilder.CustomAttributeUpdate attribute = null;
			// There is no break, so if two attributes share a name the last one wins.
			for (ManifestBuilder.CustomAttributeUpdate defined : attributes.values()) {
				attribute = defined.getName().equals(value.getName()) ? defined : attribute;
			}
			if (attribute == null) {
				throw new BadRequestException("No attribute " + value.getName()); //$NON-NLS-1$
			}
			if (attribute.isRestrictedValues()) {
				// the settings named
				List<NodeDescriptor> settings = new ArrayList<NodeDescriptor>();
				for (NodeDescriptor setting : attribute.getRestrictedValidAttributeValues()) {
					// Values that name no setting of the attribute are dropped silently.
					if (value.getValues().contains(setting.getName())) {
						settings.add(setting);
					}
				}
				attribute.setRestrictedAttributeValues(settings.toArray(new NodeDescriptor[settings.size()]));
			} else {
				attribute.getUnrestrictedAttributeValues().clear();
				attribute.getUnrestrictedAttributeValues().addAll(value.getValues());
			}
		}
		// A body without artifacts keeps the asset's artifacts. Otherwise they are rebuilt from
		// the list alone.
		if (!pojo.getArtifacts().isEmpty()) {
			if (builder.getSolution() != null) {
				builder.getSolution().getArtifact().clear();
			}
			for (Link<Artifact> link : pojo.getArtifacts()) {
				addArtifact(builder, old, link);
			}
		}
	}

	/**
	 * Adds an artifact the body lists, in its folder (made if it is not there yet): as it was, if
	 * the asset had it, else as the body describes it (a file if the body does not say).
	 */
	private static void addArtifact(ManifestBuilder builder, ManifestAccessor old, Link<Artifact> link) {
		Artifact pojo = link.getValue();
		String path;
		String name;
		if (pojo != null && pojo.getName() != null) {
			path = pojo.getPath() == null ? "" : pojo.getPath(); //$NON-NLS-1$
			name = pojo.getName();
		} else if (link.getHref() != null) {
			path = JAXBLinksUtil.getArtifactPath(link.getHref());
			name = JAXBLinksUtil.getArtifactName(link.getHref());
		} else {
			throw new BadRequestException("An artifact of the body has neither a name nor an href"); //$NON-NLS-1$
		}
		com.ibm.ram.defaultprofile.Artifact folder = null;
		// "docs/img" gives the folder docs, then img inside it, each made if missing. Empty
		// segments from leading, trailing or doubled slashes are skipped.
		for (String segment : path.split("/")) { //$NON-NLS-1$
			if (segment.length() > 0) {
				com.ibm.ram.defaultprofile.Artifact child = find(builder, folder, segment);
				folder = child != null ? child : builder.addArtifactFolder(folder, segment);
			}
		}
		if (find(builder, folder, name) != null) {
			return; // listed twice, or a folder already made for the artifacts in it
		}
		com.ibm.ram.defaultprofile.Artifact before = old == null ? null : old.getArtifact(path, name);
		if (before != null) {
			// The copy is taken without its children; artifacts inside it come back only if the
			// body lists them.
			com.ibm.ram.defaultprofile.Artifact copy = EcoreUtil.copy(before);
			copy.getArtifact().clear();
			if (folder != null) {
				folder.getArtifact().add(copy);
			} else {
				builder.getSolution().getArtifact().add(copy);
			}
		} else if (pojo != null && pojo.getType() == ArtifactType.FOLDER) {
			builder.addArtifactFolder(folder, name);
		} else if (pojo != null && pojo.getType() == ArtifactType.URL) {
			builder.addArtifactUrl(folder, name, pojo.getReference() == null ? null : pojo.getReference().getValue());
		} else {
			// Without an artifact description in the body, the file gets size 0; its time is
			// always now.
			builder.addArtifact(folder, name, pojo == null ? null : pojo.getDescription(), pojo == null ? 0 : pojo.getSize(),
					new Timestamp(System.currentTimeMillis()));
		}
	}

	/**
	 * @param folder the folder, or null for the top level
	 * @return the artifact of the name in the folder, or null
	 */
	private static com.ibm.ram.defaultprofile.Artifact find(ManifestBuilder builder, com.ibm.ram.defaultprofile.Artifact folder,
			String name) {
		// A null folder means the top level. With no solution there are no artifacts, so the
		// method returns null.
		List<com.ibm.ram.defaultprofile.Artifact> artifacts = folder != null ? folder.getArtifact()
				: builder.getSolution() != null ? builder.getSolution().getArtifact() : null;
		if (artifacts != null) {
			for (com.ibm.ram.defaultprofile.Artifact artifact : artifacts) {
				if (name.equals(artifact.getName())) {
					return artifact;
				}
			}
		}
		return null;
	}
}
