/*
 * Models one entry (folder, file, URL or root) in a tree of a solution's artifacts shown in a web
 * view, and builds the display values for it. The root is found by walking parent links, and the
 * manifest accessor, management style and browse mode all come from it, so artifact, label and
 * detail calls need the node to be attached under a RootNode first. The artifact is kept as a path
 * and name and looked up again on each call. Path, escaped forms, type, size, call-out flag, SCM
 * data and dates are computed on first use and cached, so reparenting or renaming a node
 * afterwards leaves them stale.
 */
package com.ibm.ram.repository.web.upload;

import com.ibm.ram.common.emf.ArtifactDetail;
import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.ClosableIterator;
import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.defaultprofile.Artifact;
import com.ibm.ram.defaultprofile.Reference;
import com.ibm.ram.defaultprofile.Solution;
import com.ibm.ram.internal.common.util.Utilities;
import com.ibm.ram.internal.scm.ccvs.CVSReference;
import com.ibm.ram.internal.scm.clearcase.BaseClearCaseReference;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.export.ThumbnailManager;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.scm.SCMException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.eclipse.emf.ecore.EObject;

public abstract class Node {

	/**
	 * Together with internalArtifactName, locates the artifact within its solution; set by
	 * setArtifact and resolved through the root's manifest accessor in getArtifact.
	 */
	protected String internalArtifactPath;
	protected String internalArtifactName;
	protected String name, size, type, label;
	protected String link;
	protected FolderNode parent;
	protected String path, escapedName, escapedPath;
	private String featuredContentEscapedPath;
	protected String filter;
	protected Boolean callOut;
	/**
	 * The four SCM fields stay null until getSCMReference fills all of them in one pass.
	 */
	private Boolean scmFile;
	private Boolean scmDescriptionPresent;
	private String scmDescriptionValue;
	private Properties scmProperties;
	/**
	 * -1 means no user, and getLastUserBrowseDate then skips its query.
	 */
	protected int userId = -1;
	protected Timestamp lastModifiedDate;
	protected Timestamp lastUserBrowseDate;
	
	protected String secondaryLink;
	protected String secondaryLinkImagePath;
	protected String secondaryLinkName;

	private boolean selected = false;
	/**
	 * Size unit labels from byte up to gigabyte, read from the message bundle each time a node is
	 * built.
	 */
	protected String[] units = {
		WebMessages.getString("file_size_b"), WebMessages.getString("file_size_kb"),
		WebMessages.getString("file_size_mb"), WebMessages.getString("file_size_gb") };
	private Long absSize;
	
	public Node(Artifact artifact, FolderNode parent, int userId) {
		this(artifact, userId);
		setParent(parent);
	}

	/**
	 * The artifact's container must be a Solution or an Artifact, otherwise setArtifact fails on
	 * the cast.
	 */
	public Node(Artifact artifact, int userId) {
		this(artifact.getName(), userId);
		setArtifact(artifact);
	}

	public Node(String name, int userId) {
		this.name = name;
		this.userId = userId;
	}

	public Node(String name, FolderNode parent, int userId) {
		this(name, userId);
		setParent(parent);
	}
	
	public boolean isBrowsingArtifacts() {
		return getRootNode().isBrowsingArtifacts();
	}
	
	public ManagementStyle getAssetManagementStyle(){
		return getRootNode().getAssetManagementStyle();
	}

	public boolean isDisplayInfopop(){
		return false;
	}
	
	public String getInfopopContent() {
		return "";
	}
	
	public Timestamp getCreationDate() {
		return null;
	}
	
	/**
	 * Matches when this node's lowercased name, or any ancestor's, contains the filter. The filter
	 * is not lowercased here, so callers must pass it in lower case; for example "src" matches the
	 * node at /src/a.txt through its parent.
	 */
	protected boolean primMatchesFilter(String filter) {
		if (getName().toLowerCase().indexOf(filter) != -1)
			return true;
		if (getParent() != null)
			return getParent().primMatchesFilter(filter);
		return false;
	}
	
	/**
	 * A null or empty filter matches everything; otherwise a node also matches when any descendant
	 * does. That keeps folders leading to a hit visible.
	 */
	protected boolean matchesFilter(String filter) {
		if (filter == null || filter.length() == 0)
			return true;

		if (primMatchesFilter(filter))
			return true;
		
		// now recurse!
		if (isFolder()) {
			FolderNode folder = (FolderNode)this;
			Iterator children = folder.getChildren().iterator();
			while (children.hasNext()) {
				Node child = (Node)children.next();
				if (child.matchesFilter(filter))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Built root first by inserting at the front while climbing; for the node at /a/b with
	 * includeSelf true the result is [root, a, b].
	 */
	public Node[] getAncestry(boolean includeSelf) {
		List list = new ArrayList();
		Node curr = includeSelf ? this : getParent(); 
		while(curr != null) {
			list.add(0, curr);
			curr = curr.getParent();
		}
		return (Node[])list.toArray(new Node[list.size()]);
	}
	
	protected ArtifactDetail getArtifactDetail() {
		RootNode root = getRootNode();
		return root.getManifestAccessor().getArtifactAdapter().getArtifactDetail(getArtifact());
	}
		
	public String getLink() {
		return link;
	}
	
	public void setLink(String link) {
		this.link = link;
	}

	public String getEscapedName() {
		if (escapedName == null)
			escapedName = escape(getName());
		return escapedName;
	}
	
	/**
	 * For a ".." entry the last two segments are dropped, so "/a/b/.." gives "/a/", the folder
	 * above b; a ".." directly under the root gives "". The result is cached after the first call.
	 */
	public String getEscapedPath() {
		if (escapedPath == null) {
			String path = getPath();
			if (getName().equals("..")) {
				int i = path.lastIndexOf('/');
				i = path.lastIndexOf('/', i - 1);
				path = path.substring(0, i + 1);
			}
			escapedPath = escape(path);
		}
		return escapedPath;
	}
	
	/**
	 * Same ".." handling as getEscapedPath, but it only puts a backslash before single and double
	 * quotes, so "/it's" becomes "/it\'s". If the path is empty the field stays null, and the
	 * method returns null and recomputes on every call.
	 */
	public String getFeaturedContentEscapedPath() {
		if (featuredContentEscapedPath == null) {
			String path = getPath();
			if (getName().equals("..")) {
				int i = path.lastIndexOf('/');
				i = path.lastIndexOf('/', i - 1);
				path = path.substring(0, i + 1);
			}
		
			if (path != null && path.length() > 0) {
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < path.length(); i++) {
					char c = path.charAt(i);	
					if ( (c == '\'')||(c == '"')){
						buffer.append("\\");
					}						
					buffer.append(c);
				}
				featuredContentEscapedPath = buffer.toString();
			
			}
		}
		return featuredContentEscapedPath;	
	}
	
	public void setFeaturedContentEscapedPath(String featuredContentEscapedPath) {
				
	}
	
	
	/**
	 * URLEncoder encodes spaces as '+', which are turned into %20. A literal '+' is already %2B
	 * and stays unaffected, so "a b+c" becomes "a%20b%2Bc". The raw value is returned if the
	 * encoding fails.
	 */
	private String escape(String value) {
		String temp = value;
		try {
			temp = URLEncoder.encode(temp, "UTF-8");
			temp = temp.replaceAll("\\+","%20");
			return temp;
		} catch (UnsupportedEncodingException e) {
		}
		return value;		
	}

	public String getName() {
		return name;
	}

	public String getType() {
		if (type == null)
			type = calculateTypeString();
		return type;
	}

	protected String calculateTypeString() {
		return "";
	}
	
	public String getLabel() {
		return getManifestAccessor().getLabel(getArtifact());
	}
	
	/**
	 * Labels can only be written when the root's accessor is a ManifestBuilder; otherwise the call
	 * does nothing.
	 */
	public void setLabel(String label) {
		ManifestAccessor accessor = getManifestAccessor();
		if (accessor instanceof ManifestBuilder) {
			ManifestBuilder bldr = (ManifestBuilder)accessor;
			bldr.setLabel(label, getArtifact());
		}
	}

	public ManifestAccessor getManifestAccessor() {
		return getRootNode().getManifestAccessor();
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public FolderNode getParent() {
		return parent;
	}

	public boolean isFolder() {
		return this instanceof FolderNode;
	}

	public boolean isRoot() {
		return this instanceof RootNode;
	}

	public boolean isFile() {
		return this instanceof FileNode;
	}

	public boolean isUrl() {
		return this instanceof UrlNode;
	}

	public String toString() {
		return getPath();
	}

	public void setParent(FolderNode parent) {
		this.parent = parent;
	}

	public abstract String getIconPath();

	public abstract String getIconAlt();

	/**
	 * Climbs to the root, putting each name and a separator in front; the root's own name is never
	 * included. A file x.jar under folder lib gives "/lib/x.jar", and the root itself gives "/".
	 */
	public String getPath() {
		if (path == null) {
			StringBuffer sb = new StringBuffer();
			Node current = this;
			while (current.getParent() != null) {
				sb.insert(0, current.getName());
				current = current.getParent();
				if (current.getParent() != null)
					sb.insert(0, "/");
			}
			sb.insert(0, "/"); //$NON-NLS-1$
			path = sb.toString();
		}
		return path;
	}

	protected void setPath(String path) {
		this.path = path;
	}

	/**
	 * Returns the topmost ancestor only when it is a RootNode, else null; callers here dereference
	 * the result directly.
	 */
	protected RootNode getRootNode() {
		Node current = this;
		Node parent = getParent();
		while (parent != null) {
			current = parent;
			parent = parent.getParent();
		}
		return current.isRoot() ? (RootNode)current : null;
	}

	public String getSize() {
		if (size == null)
			size = calculateSizeString();
		return size;
	}

	/**
	 * calculateAbsoluteSize returns null by default, so the cache never fills and each call
	 * recomputes.
	 */
	public Long getAbsoluteSize() {
		if (absSize == null)
			absSize = calculateAbsoluteSize();
		return absSize;
	}
	
	protected String calculateSizeString() {
		return "";
	}

	protected Long calculateAbsoluteSize() {
		return null;
	}
	
	public Artifact getArtifact() {
		return getRootNode().getManifestAccessor().getArtifact(internalArtifactPath, internalArtifactName);
	}
	
	/**
	 * Top-level artifacts sit directly in the Solution and get path "/"; nested ones take the path
	 * of their parent artifact, joined with "/".
	 */
	public void setArtifact(Artifact artifact) {
		this.internalArtifactName = artifact.getName();
		EObject container = artifact.eContainer();
		if (container instanceof Solution)
			internalArtifactPath = "/";
		else
			internalArtifactPath = ((Artifact)container).computePathInSolution("/");
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public abstract boolean isCanSelect();

	/**
	 * Calls getSCMReference when the flag is unset, which also caches the description flag,
	 * description value and properties.
	 */
	protected boolean isScmFile() {
		if (scmFile == null)
			scmFile = (getSCMReference() != null);
		return scmFile;
	}
	
	protected void setScmFile(Boolean scmFile) {
		this.scmFile = scmFile;
	}
	
	/**
	 * Relies on getSCMReference always setting the flag, since the Boolean is unboxed on return.
	 */
	protected boolean isScmDescriptionPresent() {
		if (scmDescriptionPresent == null)
			getSCMReference();
		return scmDescriptionPresent;
	}
	
	protected void setScmDescriptionPresent(boolean scmDescriptionPresent) {
		this.scmDescriptionPresent = scmDescriptionPresent;
	}
	
	protected String getScmDescriptionValue() {
		if (scmDescriptionValue == null)
			getSCMReference();
		return scmDescriptionValue;
	}
	
	protected void setScmDescriptionValue(String scmDescriptionValue) {
		this.scmDescriptionValue = scmDescriptionValue;
	}

	protected Properties getScmProperties() {
		if (scmProperties == null) 
			getSCMReference();
		return scmProperties;
	}

	protected void setScmProperties(Properties scmProperties) {
		this.scmProperties = scmProperties;
	}

	/**
	 * Each call repeats the lookup and overwrites all four cached SCM fields. A reference counts
	 * only if it has a kind. Any failure while resolving the artifact, including a missing root,
	 * is treated as "not under SCM". If the properties cannot be read, an empty set is used
	 * instead.
	 */
	protected Reference getSCMReference() {
		boolean scmFile = false;
		boolean scmDescriptionPresent = false;
		String scmDescriptionValue = "";
		Properties scmProperties = new Properties();
		Reference scmReference = null;

		try {
			Artifact ramArtifact = getArtifact();
			Reference artifactReference = ramArtifact.getReference();
			if ((artifactReference != null) && (artifactReference.getReferenceKind() != null)) {
				scmReference = artifactReference;
			}
		} catch (Throwable e) {
			// ignore exception
			scmReference =  null;
		}

		scmFile = (scmReference != null);
		if (scmFile) {
			scmDescriptionPresent = (scmReference.getDescription() != null);
			if (scmDescriptionPresent) {
				try {
					scmProperties = getDisplayProperties(scmReference);
				} catch (IOException e) {
					scmProperties = new Properties();
				}
				scmDescriptionValue = scmReference.getDescription().getValue();
			}
		}

		this.setScmFile(scmFile);
		this.setScmDescriptionPresent(scmDescriptionPresent);
		this.setScmDescriptionValue(scmDescriptionValue);
		this.setScmProperties(scmProperties);
		return scmReference;
	}

	/**
	 * Adds a heading span and, when a description exists, a two-column table of SCM properties.
	 * Any failure while building it appends an "unavailable" note, possibly after part of the
	 * table was written.
	 */
	protected void appendSCMContent(StringBuffer content) {
		if (isScmFile()) {
			content.append("<span>" + WebMessages.getString("Artifacts_InfopopSpanSCMProps") + "</span>");
			try {
				Properties p = null;
				if (isScmDescriptionPresent()) {
					p = getScmProperties();
					if (p==null) p = new Properties();
					content.append("<table border=\"0\" style=\"overflow:hidden\">");
					Enumeration keys = p.keys();
					while (keys.hasMoreElements()) {
						String prop = (String) keys.nextElement();
						String value = p.getProperty(prop);
						// Escape back slashes by doubling them.
						value = value.replaceAll("\\\\", "\\\\\\\\");
						content.append("<tr>");
						// Underscores in property names are shown as spaces, so "CVS_ROOT"
						// displays as "CVS ROOT".
						content.append("<td><b>" + escapeHtml(prop.replace('_', ' ')) + "</b>:</td>");
						if( !value.startsWith("<a ")){					
							String text = escapeHtml(value);
							content.append("<td><div title=\"" + text + "\">" + Utilities.addWordBreakTags(text)  + "</div></td>");
						} else {
							// links are written out as given
							content.append("<td><b>" + value + "</b></td>");
						}
						content.append("</tr>");
					}
					content.append("</table>");
				}
			} catch (Throwable e) {
				content.append("<br><i>" + WebMessages.getString("Artifacts_InfopopSCMCurrentlyUnavailable") + "</i>");
			}
		}
	}
	
	
	/**
	 * Replaces the five HTML-special characters with entities, so 'a<b' becomes 'a&lt;b'; other
	 * characters pass through unchanged.
	 */
	private static String escapeHtml(String value) {
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private Properties getDisplayProperties(Reference ref) throws IOException {
		// Parses the properties stored in the reference's description. This may be null or empty,
		// which the checks below handle.
		Properties p = com.ibm.ram.internal.scm.Utilities.deSerializeProperties(ref.getDescription().getValue());
		// re-generate the properties from the reference value when the description does not hold them
		if ("cvs".equals(ref.getReferenceKind().getName()) && (p==null||p.size()<1)) {
			try {
				CVSReference cvsRef  = CVSReference.parseReferenceValue(ref);
				p = cvsRef.getDisplayProperties();
			} catch (SCMException e) {
			}
		} else 	if ("clearcase".equals(ref.getReferenceKind().getName()) && p != null && !p.containsKey("LABEL")) {
			try {
				BaseClearCaseReference ccRef  = BaseClearCaseReference.parseReferenceValue(ref, false);
				p = ccRef.getDisplayProperties();
			} catch (SCMException e) {
			}
		}
		return p;
	}
	
	/**
	 * True only when the subclass says the node may have a call-out and the thumbnail manager has
	 * a thumbnail for its artifact; the answer is cached.
	 */
	public boolean isCallOut() {
		if (callOut == null) {
			if (isValidCallOutNode())
				callOut = (ThumbnailManager.getInstance().getThumbnail(getRootNode().getManifestAccessor(), getArtifact()) != null);
			else
				callOut = false;
		}

		return callOut;
	}
	
	public void setCallOut(boolean isCallOut) {
		this.callOut = isCallOut;
	}
	
	public abstract boolean isValidCallOutNode();

	/**
	 * Not cached: each call fetches the artifact detail again, unlike getLastModifiedDate.
	 */
	public Timestamp getLastModified() {
		ArtifactDetail detail = getArtifactDetail();
		return detail.getLastModifiedDate();
	}
	
	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}
	
	/**
	 * Cached after the first non-null result; the first call fetches the artifact detail twice.
	 */
	public Timestamp getLastModifiedDate(){
		if (lastModifiedDate == null && getArtifactDetail() != null) {
			lastModifiedDate = getArtifactDetail().getLastModifiedDate();
		}
		
		return lastModifiedDate;
		
	}
	
	public abstract Boolean getShowUpdatedVersionAnnotation();
	
	public abstract String getUpdatedVersionAnnotationMessage();
	
	/**
	 * Runs the metrics query only with a real user and a nonzero asset database id from the root.
	 * Only the first result is used. When no row comes back the field stays null and the query
	 * runs again on the next call.
	 */
	public Timestamp getLastUserBrowseDate(){
		
		if (lastUserBrowseDate == null && getUserId() != -1) {
			
			int dbId = getRootNode().getAssetDbId();
			if (dbId != 0) {
				String path = getPath();
				
				// A single-segment path loses its leading slash ("/readme.txt" becomes
				// "readme.txt"), while deeper paths such as "/lib/x.jar" are queried unchanged.
				if (path.length() > 1 && path.indexOf('/') == 0 && path.indexOf('/', 1) == -1) {
					path = path.substring(1);
				}
				
				ClosableIterator<IRepositoryAccess.MetricsQueryResult> iter = null;
				
				try {
					// 650: metric id queried for the user's last browse of this path
					iter = (IRepositoryAccess.FACTORY.getInstance()).getMetricsQueryIterator(getUserId(), null, null, dbId, 650, path);
					
					Iterator i = iter.iterator();
					if (i.hasNext()){
						IRepositoryAccess.MetricsQueryResult result = (IRepositoryAccess.MetricsQueryResult)i.next();
						lastUserBrowseDate = result.getTimestamp();
					}
				} finally {
					// Closes the query iterator even when reading it throws.
					if (iter != null) iter.close();
				}
			}
		}
		
		return lastUserBrowseDate;
		
	}

	public String getSecondaryLink() {
		return secondaryLink;
	}
	
	public void setSecondaryLink(String secondaryLink) {
		this.secondaryLink = secondaryLink;
	}

	public String getSecondaryLinkImagePath() {
		return secondaryLinkImagePath;
	}
	
	public void setSecondaryLinkImagePath(String secondaryLinkImagePath) {
		this.secondaryLinkImagePath = secondaryLinkImagePath;
	}

	public String getSecondaryLinkName() {
		return secondaryLinkName;
	}
	
	public void setSecondaryLinkName(String secondaryLinkName) {
		this.secondaryLinkName = secondaryLinkName;
	}
	
}
