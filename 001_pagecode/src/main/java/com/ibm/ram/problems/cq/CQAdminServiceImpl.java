/*
 * Reads a ClearQuest server over HTTP on every call and keeps nothing between calls. The public
 * methods go through items, for workspace queries, charts and reports, or getEntity, for record
 * types, and both use get. get builds the address from the connection's URL and database, signs in
 * with basic authentication, parses the XML answer and turns every failure into a
 * ProblemException. fetchCQQueryId and getEntity first look up the stored connection through the
 * problem-tracking admin service. validateConfig builds on getStateList, which builds on
 * getEntity.
 */
package com.ibm.ram.problems.cq;

import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.defects.cq.CQQueryConfig;
import com.ibm.ram.problems.ProblemException;
import com.ibm.ram.problems.admin.ProblemTrackingAdminServiceFactory;
import com.ibm.ram.problems.admin.ProblemTrackingRepoConfig;
import com.ibm.ram.problems.admin.ProblemsConfig;
import com.ibm.ram.problems.admin.ProblemsConfigFieldDef;
import com.ibm.ram.repository.review.ramdefault.ClearQuestReviewConfiguration;
import com.ibm.ram.repository.core.CoreMessages;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads ClearQuest over HTTP, as user of the connection (basic authentication), with XML answers:
 * <ul>
 * <li><code>GET &lt;URL&gt;/&lt;database&gt;</code> answers
 * <code>&lt;database name="..."/&gt;</code>, or 404 if the server has no such user database;</li>
 * <li><code>GET &lt;URL&gt;/&lt;database&gt;/workspace?type=query|chart|report</code> answers
 * <code>&lt;workspace&gt;&lt;item id="..." path="Public Queries/..."/&gt;...&lt;/workspace&gt;</code>;</li>
 * <li><code>GET &lt;URL&gt;/&lt;database&gt;/entities</code> answers the record types,
 * <code>&lt;entities&gt;&lt;entity name="..."&gt;&lt;state name="..."/&gt;...&lt;field name="..." readonly="true|false"/&gt;...&lt;/entity&gt;...&lt;/entities&gt;</code>.</li>
 * </ul>
 */
class CQAdminServiceImpl implements CQAdminService {

	/**
	 * Charset of the login and password bytes in the basic authentication header.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8"); //$NON-NLS-1$

	/**
	 * ClearQuest is reached over HTTP, so this server needs nothing installed for it.
	 */
	public void validateCQInstall() throws CQInstallException {
	}

	/**
	 * The empty path asks for the database itself. A 404 already fails in get, and the tag check
	 * catches a server that answers with some other XML.
	 */
	public void validateDefectRepoConfig(CQAdminTeamConfig config) throws ProblemException {
		Element database = get(config, "").getDocumentElement(); //$NON-NLS-1$
		if (!"database".equals(database.getTagName())) { //$NON-NLS-1$
			throw new ProblemException(MessageFormat.format(CoreMessages.getString("cq_not_a_database"), //$NON-NLS-1$
					config.getDatabase(), config.getURL()));
		}
	}

	public String[] fetchQueryList(CQAdminTeamConfig config) throws ProblemException {
		// The map's keys are the paths, in the order the server gave them. Two items with the same
		// path count once, under the later id.
		return items(config, CQQueryConfig.QUERY).keySet().toArray(new String[0]);
	}

	public String[] fetchChartList(CQAdminTeamConfig config) throws ProblemException {
		return items(config, CQQueryConfig.CHART).keySet().toArray(new String[0]);
	}

	public String[] fetchReportList(CQAdminTeamConfig config) throws ProblemException {
		return items(config, CQQueryConfig.REPORT).keySet().toArray(new String[0]);
	}

	/**
	 * Any failure while loading the problems configuration becomes a ProblemException carrying the
	 * same message.
	 */
	public String fetchCQQueryId(CQQueryConfig config) throws ProblemException {
		ProblemsConfig problemsConfig;
		try {
			problemsConfig = ProblemTrackingAdminServiceFactory.soleInstance.createDefectTackingAdminService()
					.fetchProblemsConfigById(config.getProblemsConfigId());
		} catch (Exception e) {
			throw new ProblemException(e.getMessage(), e);
		}
		ProblemTrackingRepoConfig repo = problemsConfig == null ? null : problemsConfig.getDefectRepoConfig();
		// No problems configuration, and a connection of another type, both end in the
		// no-connection message; instanceof is also false on null.
		if (!(repo instanceof CQAdminTeamConfig)) {
			throw new ProblemException(MessageFormat.format(CoreMessages.getString("cq_no_connection"), //$NON-NLS-1$
					Integer.valueOf(config.getProblemsConfigId())));
		}
		// Looked up by full path among the items of the configured type. For example, the name
		// "Public Queries/Defects/All Defects" with type query returns that item's id attribute.
		String id = items((CQAdminTeamConfig) repo, config.getType()).get(config.getCQQueryName());
		if (id == null) {
			throw new ProblemException(MessageFormat.format(CoreMessages.getString("cq_no_query"), //$NON-NLS-1$
					config.getCQQueryName(), ((CQAdminTeamConfig) repo).getDatabase()));
		}
		return id;
	}

	public String[] getAllEnityDefNames(CQAdminTeamConfig config) throws ProblemException {
		// getElementsByTagName walks the whole answer in document order, so the names come in the
		// order the server listed the entities.
		NodeList entities = get(config, "/entities").getElementsByTagName("entity"); //$NON-NLS-1$ //$NON-NLS-2$
		String[] names = new String[entities.getLength()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((Element) entities.item(i)).getAttribute("name"); //$NON-NLS-1$
		}
		return names;
	}

	public String[] getStateList(ClearQuestReviewConfiguration config) throws ProblemException {
		Element entity = getEntity(config);
		List<String> states = new ArrayList<String>();
		// With no record type chosen or none found, the list stays empty.
		NodeList list = entity == null ? null : entity.getElementsByTagName("state"); //$NON-NLS-1$
		for (int i = 0; list != null && i < list.getLength(); i++) {
			states.add(((Element) list.item(i)).getAttribute("name")); //$NON-NLS-1$
		}
		return states.toArray(new String[states.size()]);
	}

	public ProblemsConfigFieldDef[] getFieldDefs(ClearQuestReviewConfiguration config) throws ProblemException {
		Element entity = getEntity(config);
		List<ProblemsConfigFieldDef> fields = new ArrayList<ProblemsConfigFieldDef>();
		NodeList list = entity == null ? null : entity.getElementsByTagName("field"); //$NON-NLS-1$
		for (int i = 0; list != null && i < list.getLength(); i++) {
			Element field = (Element) list.item(i);
			// A field is read-only only if the attribute is exactly "true"; a missing attribute
			// reads as "" and so as writable.
			fields.add(new ProblemsConfigFieldDef(field.getAttribute("name"), "true".equals(field.getAttribute("readonly")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return fields.toArray(new ProblemsConfigFieldDef[fields.size()]);
	}

	public String validateConfig(ClearQuestReviewConfiguration config) throws ProblemException {
		List<String> states = Arrays.asList(getStateList(config));
		// The approved state is checked first, and the first missing state is the one reported.
		// With no record type chosen the state list is empty, so the approved state is reported.
		for (String state : new String[] { config.getApprovedStateName(), config.getRejectedStateName() }) {
			if (!states.contains(state)) {
				return MessageFormat.format(CoreMessages.getString("cq_no_state"), state, config.getEntityName()); //$NON-NLS-1$
			}
		}
		return null;
	}

	/**
	 * @return the record type the review uses, in the connection it uses; null if none is chosen or
	 *         the database has no such record type
	 */
	private Element getEntity(ClearQuestReviewConfiguration config) throws ProblemException {
		// Returns before any request when the review names no record type.
		if (UtilitiesCommon.isEmptyString(config.getEntityName())) {
			return null;
		}
		// The review's own connection is preferred; only without one is the connection loaded by
		// the review's backend id.
		ProblemTrackingRepoConfig repo = config.getDefectRepoConfig();
		if (repo == null && !UtilitiesCommon.isEmptyString(config.getBackendId())) {
			repo = ProblemTrackingAdminServiceFactory.soleInstance.createDefectTackingAdminService()
					.fetchProblemTrackingRepoConfigById(Integer.parseInt(config.getBackendId()));
		}
		if (!(repo instanceof CQAdminTeamConfig)) {
			throw new ProblemException(CoreMessages.getString("cq_review_no_connection")); //$NON-NLS-1$
		}
		// The entity list is fetched anew on each call, and the first entity with exactly the
		// chosen name is returned.
		NodeList entities = get((CQAdminTeamConfig) repo, "/entities").getElementsByTagName("entity"); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < entities.getLength(); i++) {
			if (config.getEntityName().equals(((Element) entities.item(i)).getAttribute("name"))) { //$NON-NLS-1$
				return (Element) entities.item(i);
			}
		}
		return null;
	}

	/**
	 * @return the ids of the workspace's items of the type, by path, in the order the server gave
	 */
	private Map<String, String> items(CQAdminTeamConfig config, String type) throws ProblemException {
		// A LinkedHashMap keeps the items in the order of the server's answer.
		Map<String, String> items = new LinkedHashMap<String, String>();
		NodeList list = get(config, "/workspace?type=" + type).getElementsByTagName("item"); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < list.getLength(); i++) {
			Element item = (Element) list.item(i);
			items.put(item.getAttribute("path"), item.getAttribute("id")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return items;
	}

	/**
	 * @param path what follows the database in the address
	 * @return the XML the server answered
	 * @throws ProblemException if the server cannot be reached, does not have the database, or
	 *             refuses the request
	 */
	private Document get(CQAdminTeamConfig config, String path) throws ProblemException {
		// A blank URL is refused before any connection is opened.
		if (UtilitiesCommon.isEmptyStringTrimmed(config.getURL())) {
			throw new ProblemException(CoreMessages.getString("cq_no_url")); //$NON-NLS-1$
		}
		String base = config.getURL().trim();
		if (base.endsWith("/")) { //$NON-NLS-1$
			base = base.substring(0, base.length() - 1);
		}
		HttpURLConnection connection = null;
		try {
			// URLEncoder form-encodes and turns a space into "+", which a path would not read as a
			// space, so "My DB" becomes "My+DB" and then "My%20DB". A null database gives an empty
			// segment.
			String database = URLEncoder.encode(config.getDatabase() == null ? "" : config.getDatabase(), "UTF-8").replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			connection = (HttpURLConnection) new URL(base + '/' + database + path).openConnection();
			// The header is sent only with a login. A null password counts as empty, so login
			// "admin" signs in with "admin:" encoded in Base64.
			if (!UtilitiesCommon.isEmptyString(config.getLogin())) {
				String password = config.getPassword() == null ? "" : config.getPassword(); //$NON-NLS-1$
				connection.setRequestProperty("Authorization", "Basic " //$NON-NLS-1$ //$NON-NLS-2$
						+ Base64.getEncoder().encodeToString((config.getLogin() + ':' + password).getBytes(UTF8)));
			}
			// For a 404 answer, HttpURLConnection throws FileNotFoundException here.
			InputStream in = connection.getInputStream();
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Refusing DOCTYPE declarations and not expanding entity references keep the
				// parser from reading anything beyond the server's answer.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
				factory.setExpandEntityReferences(false);
				return factory.newDocumentBuilder().parse(in);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this catch must come before
			// the next one to report a missing database.
			throw new ProblemException(MessageFormat.format(CoreMessages.getString("cq_no_database"), //$NON-NLS-1$
					config.getDatabase(), config.getURL()), e);
		} catch (IOException e) {
			// Other I/O failures, such as a refused connection or another error status, report the
			// server as unreachable with the cause's message.
			throw new ProblemException(MessageFormat.format(CoreMessages.getString("cq_unreachable"), //$NON-NLS-1$
					config.getURL(), e.getMessage()), e);
		} catch (Exception e) {
			// Parser failures, such as malformed XML or parser set-up errors, get the same
			// unreachable message.
			throw new ProblemException(MessageFormat.format(CoreMessages.getString("cq_unreachable"), //$NON-NLS-1$
					config.getURL(), e.getMessage()), e);
		} finally {
			// The connection is released after each request, whether it succeeded or failed.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
