/*
 * Rewrites or removes one homepage viewlet of a community through an Ant task. execute finds the
 * viewlet by community name and id through the session. If remove is set, it drops the viewlet
 * from the community's viewlet list and puts the community. Otherwise it sets the column, the HTML
 * content and, when given, the title and colspan, then puts the community. The content is an HTML
 * table built from the assets of the nested Search, one row per asset, with template tokens
 * replaced by escaped asset values. This means a Search must be added before execute.
 */
package com.ibm.ram.internal.client.ant.tasks;

import com.ibm.ram.client.RAMAsset;
import com.ibm.ram.client.RAMCommunity;
import com.ibm.ram.client.RAMFolderArtifact;
import com.ibm.ram.client.RAMHomepageViewlet;
import com.ibm.ram.client.RAMURLArtifact;
import com.ibm.ram.common.data.Artifact;
import com.ibm.ram.common.data.Asset;
import com.ibm.ram.common.data.AssetAttribute;
import com.ibm.ram.internal.client.ant.LoggingUtil;
import com.ibm.ram.internal.client.ant.types.Search;
import com.ibm.ram.internal.client.ant.types.Server;
import com.ibm.ram.internal.client.bundles.ClientMessages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.eclipse.core.runtime.NullProgressMonitor;

public class UpdateViewletTask extends RAMTask {

	/**
	 * One cell linking to the asset, showing its name and version; it also serves as the fallback
	 * whenever the template is null or empty.
	 */
	private static final String DEFAULT_TEMPLATE = "<td><a href=\"@asset.url@\">@asset.name@ [@asset.version@]</a></td>";
	private Search search;
	private String id;
	private String title;
	private int column = 2;
	private String template = DEFAULT_TEMPLATE;
	private String header;
	private String footer;
	/**
	 * Kept as a string and read by Boolean.valueOf, so only "true" in any letter case means
	 * removal; any other value, including null, does not.
	 */
	private String remove = Boolean.FALSE.toString();
	private String tableClass;
	private String[] rowClasses;
	private String community;
	private String colspan;

	/**
	 * Each call replaces the previous search. The session is passed on only if one is already set.
	 */
	public void add(Search search) {
		if (getSession() != null) {
			search.setSession( getSession() );
		}
		search.setTask(this);
		this.search = search;
	}
	
	public List getChildren() {
		List al = new ArrayList();
		al.add(this.search);
		return al;
	}

	public String getCommunity() {
		return this.community;
	}

	public void setCommunity(String community) {
		this.community = community;
	}
	
	/**
	 * Looks up the community by name, then the viewlet by id within it.
	 */
	private RAMHomepageViewlet getHomepageViewlet() {
		RAMCommunity comm = getSession().getCommunity( getCommunity() );
		return comm.getHomepageViewlet(getId());
	}

	public void execute() throws BuildException {

		try {
			super.execute();
	
			RAMHomepageViewlet viewlet = getHomepageViewlet();
			
			if (viewlet == null) {
				LoggingUtil.error(this, MessageFormat.format(ClientMessages.getString("Ant.WidgetTask.WidgetIdNotFound"), getId()));
			}
			
			if (isRemove()) {
				// left out of the page's viewlets that are put, the viewlet is removed from the page
				RAMCommunity comm = getSession().getCommunity( getCommunity() );
				comm.getHomepageViewlets().remove(viewlet);
				getSession().put( comm, new NullProgressMonitor() );
				return;
			}

			if (getTitle() != null) {
				viewlet.setTitle(getTitle());
			}
			
			// The column is always written, defaulting to 2; the title and colspan are written
			// only when given.
			viewlet.setColumn( getColumn() );
			viewlet.setContent( getViewletContent() );
			
			if (getColspan() != null) {
				viewlet.setColspan(getColspan());
			}
			
			// The community is looked up again and put with a no-op progress monitor.
			RAMCommunity comm = getSession().getCommunity( getCommunity() );	
			getSession().put( comm, new NullProgressMonitor() );
		} catch (Exception e) {
			LoggingUtil.error(this, e);
		}
	
	}

	public boolean isRemove() {
		return Boolean.valueOf(remove).booleanValue();
	}

	/**
	 * Cycles through the classes by row index. With classes "odd, even", row 0 gets "odd", row 1
	 * gets "even" and row 2 gets "odd" again; trim removes the space left after each comma.
	 */
	private String getRowClass( int n ) {
		if (rowClasses == null) {
			return null;
		}
		n = n % rowClasses.length;
		return rowClasses[n].trim();
	}

	/**
	 * Builds the table in this order: an optional class, an optional head, one row per asset in
	 * the body, then an optional foot.
	 */
	protected String getViewletContent() {

			StringBuffer str = new StringBuffer();

			str.append("<table width=\"100%\"");
			if (tableClass != null) {
				str.append(" class=\"" + tableClass + "\"");
			}
			str.append(">");
			
			if (this.header != null) {
				str.append("<thead>");
				str.append(header);
				str.append("</thead>");
			}
			
			str.append("<tbody>");

			Asset[] assets = search.getAssets();

			for (int i = 0; i < assets.length; i++) {
				
				// create row
				
				str.append("<tr");
				
				String row = getRowClass(i);
				if (row != null) {
					str.append(" class=\"" + row + "\"");					
				}
				
				str.append(">");
				
				// The template is re-read for each row, and a null or empty one is replaced by the
				// default.
				String tpl = getTempate();
				if (tpl == null || tpl.length() == 0) {
					tpl = DEFAULT_TEMPLATE;
				}
				
				// The fixed tokens are replaced first, then attribute tokens, then URL artifact
				// tokens; each value passes through escapeHtml.
				tpl = tpl.replace("@asset.name@", escapeHtml(assets[i].getName()));
				tpl = tpl.replace("@asset.version@", escapeHtml(assets[i].getIdentification().getVersion()));
				// The URL joins its two query parameters with "&amp;" because it sits inside an
				// HTML attribute.
				tpl = tpl.replace("@asset.url@", "../assetDetail/generalDetails.faces?guid=" + escapeHtml(assets[i].getIdentification().getGUID()) + "&amp;v=" + escapeHtml(assets[i].getIdentification().getVersion()));
				// The artifacts token becomes a relative path of the form
				// ../artifact/guid/version.
				tpl = tpl.replace("@asset.artifacts@", "../artifact/" + escapeHtml(assets[i].getIdentification().getGUID()) + "/" + escapeHtml(assets[i].getIdentification().getVersion()));
				tpl = replaceAttributes(assets[i], tpl);
				tpl = replaceUrlArtifacts(assets[i], tpl);
				
				str.append(tpl);
				// The template holds whole cells, as the default one does, so only the row is
				// closed here.
				str.append("</tr>");
			}
			
			str.append("</tbody>");
			
			// The footer follows the body, outside it.
			if (this.footer != null) {
				str.append("<tfoot>");
				str.append(footer);
				str.append("</tfoot>");
			}
			
			str.append("</table>");
		
		return str.toString();
	}

	private String replaceUrlArtifacts(Asset asset, String template) {
		String match = "@asset.urlartifact.";
		int n = template.indexOf(match);
		while (n != -1) {
			int n2 = template.indexOf("@", n + 1);
			if (n2 != -1) {
				// found url artifact pattern
				String property = template.substring(n + match.length(), n2);
				if (property.startsWith("/")) {
					property = property.substring(1);
				}
				
				RAMAsset ramAsset = (RAMAsset) asset;
				RAMFolderArtifact root = (RAMFolderArtifact) ramAsset.getArtifactsRoot();
				Artifact artifact = root.getChild(property);
				if (artifact != null && artifact instanceof RAMURLArtifact) {
					RAMURLArtifact urlArtifact = (RAMURLArtifact) artifact;
					String url = urlArtifact.getURL();
					if (url == null){
						url = "";
					}
					// Every copy of the same token is replaced at once, with the token as written
					// in the template.
					template = template.replace(template.substring(n, n2 + 1), escapeHtml(url));
				}
			}
			// Scanning resumes one character past the last match start, so a token that was left
			// in place is skipped on the next pass.
			n = template.indexOf(match, n + 1);
		}

		return template;		
	}

	/**
	 * Replaces the five HTML-special characters with entities and returns null for null. For
	 * example, "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuffer out = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	private String replaceAttributes(Asset asset, String template) {
		String match = "@asset.attribute.";
		int n = template.indexOf(match);
		while (n != -1) {
			int n2 = template.indexOf("@", n + 1);
			if (n2 != -1) {
				// found attribute pattern
				String attrName = template.substring(n + match.length(), n2);
				AssetAttribute attr = ((RAMAsset) asset)
						.getAssetAttribute(attrName);
				String[] attrValues = null;
				if (attr == null) {
					attrValues = new String[0];
				} else {
					attrValues = attr.getValues();
				}
				StringBuffer strValue = new StringBuffer();
				if (attrValues != null) {
					for (int i = 0; i < attrValues.length; i++) {
						strValue.append(escapeHtml(attrValues[i]));
						if (i < attrValues.length - 1) {
							strValue.append(", ");
						}
					}
				}
				// Every copy of the same token is replaced in one call.
				template = template.replace(match + attrName + '@', strValue
						.toString());
			}
			n = template.indexOf(match, n + 1);
		}

		return template;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public int getColumn() {
		return column;
	}

	public String getTempate() {
		return template;
	}

	public String getHeader() {
		return header;
	}

	public String getFooter() {
		return footer;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	public void setRowClasses( String rowClasses ) {
		// Splitting "odd, even" gives "odd" and " even"; the surrounding spaces are trimmed when
		// each class is read.
		this.rowClasses = rowClasses.split(",");
	}

	public void setTableClass( String tableClass ) {
		this.tableClass = tableClass;
	}

	public void setRemove(String remove) {
		this.remove = remove;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	/**
	 * The id must name a project reference holding a Server, and that server's session becomes
	 * this task's session.
	 */
	public void setServer(String serverId) {

		Object obj = getProject().getReference(serverId);			
		if (obj == null || !(obj instanceof Server)){
			LoggingUtil.error(this, MessageFormat.format(ClientMessages.getString("Ant.ServerNotDefined"), serverId));
		}	
		
		Server server = (Server) obj;
		setSession(server.getSession());
	}

	public String getColspan() {
		return this.colspan;
	}

	public void setColspan(String colspan) {
		this.colspan = colspan;
	}
}
