/*
 * Answers the client's REST requests from in-memory maps on an embedded Jetty server. service is
 * the single entry point and is synchronized, so requests are handled one at a time: it first
 * handles signing in, rejects unsigned requests, then routes by path to asset, collection,
 * download or inline handlers. Asset PUTs can be grouped into transactions, whose bodies and
 * uploaded files are held until a commit and then written by store into assets and contents. Tests
 * read and seed the package-visible maps directly.
 */
package com.ibm.ram.internal.client.ant;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.internal.jaxb.Action;
import com.ibm.ram.internal.jaxb.Artifact;
import com.ibm.ram.internal.jaxb.ArtifactType;
import com.ibm.ram.internal.jaxb.Asset;
import com.ibm.ram.internal.jaxb.AssetAttribute;
import com.ibm.ram.internal.jaxb.AssetType;
import com.ibm.ram.internal.jaxb.Community;
import com.ibm.ram.internal.jaxb.Link;
import com.ibm.ram.internal.jaxb.SearchResult;
import com.ibm.ram.internal.jaxb.SearchResultEntry;
import com.ibm.ram.internal.jaxb.StateHistory;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;
import com.ibm.ram.internal.jaxb.util.JAXButil;
import com.ibm.ram.internal.jaxb.util.RestUrls;
import com.ibm.ram.internal.jaxb.util.RetireWorkflow;
import com.ibm.ram.internal.json.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * A repository server for the tests: an embedded Jetty at http://localhost:{port}/ram that
 * answers the REST requests of the client (the JSON of the JAXB model under /ram/internal, the
 * contents under /ram/artifact) from memory. Users sign in at /ram/secure/loginProxy.faces with
 * BASIC admin:admin, as in the web program.
 */
public class FakeRepository extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Reads and writes every JSON body of the model with JsonUtil's Gson.
	 */
	final Gson gson = JsonUtil.getGson();
	/** assets by "guid/version" */
	final Map<String, Asset> assets = new TreeMap<String, Asset>();
	/** contents by "guid/version/path/name" */
	final Map<String, byte[]> contents = new HashMap<String, byte[]>();
	/** the votes and comments given, by "guid/version" */
	final Map<String, List<StateHistory>> histories = new HashMap<String, List<StateHistory>>();
	/** the activities recorded, by "guid/version" */
	final Map<String, JsonArray> activities = new HashMap<String, JsonArray>();
	/**
	 * Keyed by the identifiers collection assigns; TreeMap orders them as strings, so "10" sorts
	 * before "2".
	 */
	final Map<String, AssetType> types = new TreeMap<String, AssetType>();
	final Map<String, AssetAttribute> attributes = new TreeMap<String, AssetAttribute>();
	final Map<String, Community> communities = new TreeMap<String, Community>();
	/** the viewlets of the communities' home pages, by community id */
	final Map<String, String> viewlets = new HashMap<String, String>();
	/**
	 * Each relationship-type PUT appends an entry; none is ever replaced.
	 */
	final List<Map<String, String>> relationshipTypes = new ArrayList<Map<String, String>>();
	/** open transactions: the asset bodies put and the contents of the files */
	private final Map<String, List<String>> transactionBodies = new HashMap<String, List<String>>();
	/**
	 * Uploaded files per transaction id, keyed "path/name", or just the name when the path is
	 * empty.
	 */
	private final Map<String, Map<String, byte[]>> transactionDrafts = new HashMap<String, Map<String, byte[]>>();

	private Server server;

	/**
	 * Starts the server on a free port.
	 * 
	 * @return the web program's URL, http://localhost:{port}/ram
	 */
	public String start() throws Exception {
		// Port 0 lets the system pick a free port; the real port is read from the first connector
		// after start.
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/ram");
		context.addServlet(new ServletHolder(this), "/*");
		server.setHandler(context);
		server.start();
		return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ram";
	}

	public void stop() throws Exception {
		server.stop();
	}

	@Override
	protected synchronized void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Drops the context path and its slash, e.g. /ram/internal/types gives internal/types; the
		// URI is not decoded, so handlers decode segments themselves.
		String path = req.getRequestURI().substring(req.getContextPath().length() + 1);
		String method = req.getMethod();
		// home.faces only creates a session, whose cookie later requests carry.
		if (path.equals("home.faces")) {
			req.getSession(true);
			return;
		}
		if (path.startsWith("secure/")) {
			// The Authorization header must equal exactly Basic with the base64 of admin:admin;
			// otherwise a 401 with WWW-Authenticate asks the client to send credentials.
			if (!("Basic " + javax.xml.bind.DatatypeConverter.printBase64Binary("admin:admin".getBytes("UTF-8")))
					.equals(req.getHeader("Authorization"))) {
				resp.setHeader("WWW-Authenticate", "Basic realm=\"RAM\"");
				resp.sendError(401);
				return;
			}
			// getSession() creates a session if needed and marks it as signed in, which the check
			// below needs.
			req.getSession().setAttribute("user", "admin");
			return;
		}
		// Every other path needs a session that passed the secure/ sign-in.
		if (req.getSession(false) == null || req.getSession().getAttribute("user") == null) {
			resp.sendError(403, "sign in first");
			return;
		}
		if (path.startsWith("artifact/")) {
			download(path.substring("artifact/".length()), resp);
			return;
		}
		String plain = JAXBLinksUtil.removeExtension(path);
		if (plain.startsWith(JAXBLinksUtil.DRAFT_ASSETS_PATH)) {
			String[] ids = JAXBLinksUtil.getDraftArtifactIdentifiers(path);
			// The draft identifiers are transaction, path and name; "docs" and "readme.txt" give
			// "docs/readme.txt", the same name store looks up. The transaction must already have
			// been started by an asset PUT.
			String key = ids[1].length() == 0 ? ids[2] : ids[1] + '/' + ids[2];
			// the transaction id comes encoded (getDraftArtifactURL encodes it)
			transactionDrafts.get(JAXButil.urlDecode(ids[0])).put(key, read(req));
		} else if (plain.startsWith(JAXBLinksUtil.ASSETS_PATH)) {
			asset(plain.substring(JAXBLinksUtil.ASSETS_PATH.length()), method, req, resp);
		} else if (plain.equals("internal/types") || plain.startsWith(JAXBLinksUtil.TYPES_PATH)) {
			collection(types, AssetType.class, plain, method, req, resp);
		} else if (plain.equals("internal/attributes") || plain.startsWith(JAXBLinksUtil.ATTRIBUTES_PATH)) {
			collection(attributes, AssetAttribute.class, plain, method, req, resp);
		} else if (plain.endsWith("/viewlets")) {
			// For internal/communities/1/viewlets the id is "1". This branch comes before the
			// communities branch so viewlet paths are not treated as community items.
			String id = plain.split("/")[2];
			if (method.equals("PUT")) {
				viewlets.put(id, new String(read(req), "UTF-8"));
			} else {
				// A community with no stored viewlets answers an empty array.
				write(resp, viewlets.containsKey(id) ? viewlets.get(id) : "[]");
			}
		} else if (plain.equals("internal/communities") || plain.startsWith(JAXBLinksUtil.COMMUNITIES_PATH)) {
			collection(communities, Community.class, plain, method, req, resp);
		} else if (plain.startsWith("internal/relationshipTypes")) {
			if (method.equals("PUT")) {
				// TypeToken keeps the generic Map type that Gson needs to parse the body.
				Type type = new TypeToken<Map<String, String>>() {
				}.getType();
				relationshipTypes.add(gson.<Map<String, String>> fromJson(new String(read(req), "UTF-8"), type));
			} else {
				write(resp, gson.toJson(relationshipTypes));
			}
		} else if (plain.equals("internal/search")) {
			// Matches assets whose title contains q, case-sensitively, in key order.
			SearchResult result = new SearchResult();
			String q = req.getParameter("q");
			for (Asset asset : assets.values()) {
				if (JAXButil.toString(asset.getTitle()).contains(q)) {
					SearchResultEntry entry = new SearchResultEntry();
					entry.setAsset(asset);
					result.getAssetEntry().add(entry);
				}
			}
			write(resp, gson.toJson(result));
		} else {
			resp.sendError(404, path);
		}
	}

	private void asset(String id, String method, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// A limit of 3 keeps a sub-path such as stateHistories/current in one segment.
		String[] segments = id.split("/", 3);
		String key = JAXButil.urlDecode(segments[0]) + '/' + (segments.length > 1 ? JAXButil.urlDecode(segments[1]) : "");
		// With only a guid, the last stored key starting with "guid/" wins in string order: of
		// g/1.0 and g/2.0 it picks g/2.0, but of g/9.0 and g/10.0 it picks g/9.0. With none, the
		// key stays "guid/" and GET answers 404.
		if (segments.length == 1) {
			// the latest version
			for (String stored : assets.keySet()) {
				if (stored.startsWith(key)) {
					key = stored;
				}
			}
		}
		// Sub-resources are handled whatever the method and whether or not the asset exists; an
		// unknown one gets an empty 200.
		if (segments.length == 3) {
			// Always offers the retire workflow's phase-out action, and nothing else.
			if (segments[2].equals(RestUrls.AVAILABLE_ACTIONS)) {
				Action retire = new Action();
				retire.setName(RetireWorkflow.PhaseOutAction.NAME);
				retire.setIdentifier(RetireWorkflow.PhaseOutAction.ID);
				retire.setWorkflow(JAXBLinksUtil.getLink(RetireWorkflow.HREF));
				List<Action> actions = new ArrayList<Action>();
				actions.add(retire);
				write(resp, gson.toJson(actions));
			} else if (segments[2].equals("stateHistories/current")) {
				if (!histories.containsKey(key)) {
					histories.put(key, new ArrayList<StateHistory>());
				}
				histories.get(key).add(gson.fromJson(new String(read(req), "UTF-8"), StateHistory.class));
			} else if (segments[2].equals("activities")) {
				if (!activities.containsKey(key)) {
					activities.put(key, new JsonArray());
				}
				// The body is a JSON array whose entries are appended to the asset's activities.
				activities.get(key).addAll(new JsonParser().parse(new String(read(req), "UTF-8")).getAsJsonArray());
			}
			return;
		}
		if (method.equals("GET")) {
			if (!assets.containsKey(key)) {
				resp.sendError(404, key);
				return;
			}
			write(resp, gson.toJson(assets.get(key)));
		} else if (method.equals("DELETE")) {
			// Deleting an absent key answers 200 all the same.
			assets.remove(key);
		} else if (method.equals("PUT")) {
			String body = new String(read(req), "UTF-8");
			String transaction = req.getHeader(RestUrls.HEADER_TRANS_ID);
			// A start header creates a new transaction id, replacing any id sent, with empty lists
			// for bodies and files.
			if (Boolean.parseBoolean(req.getHeader(RestUrls.HEADER_START_TRANS))) {
				transaction = UniqueIDGenerator.getUniqueID();
				transactionBodies.put(transaction, new ArrayList<String>());
				transactionDrafts.put(transaction, new HashMap<String, byte[]>());
			}
			// Outside a transaction the asset is stored at once, with no file contents.
			if (transaction == null) {
				store(body, new HashMap<String, byte[]>());
				return;
			}
			// Echoes the id so the client can upload files and further bodies into the same
			// transaction.
			resp.setHeader(RestUrls.HEADER_TRANS_ID, transaction);
			transactionBodies.get(transaction).add(body);
			// On commit every held body is stored in order with the transaction's files, then both
			// are dropped; otherwise 202 tells the client the body is only held.
			if (Boolean.parseBoolean(req.getHeader(RestUrls.HEADER_COMMIT_TRANS))) {
				for (String change : transactionBodies.remove(transaction)) {
					store(change, transactionDrafts.get(transaction));
				}
				transactionDrafts.remove(transaction);
			} else {
				resp.setStatus(202);
			}
		}
	}

	/**
	 * Stores the asset of the body, with the contents of its new files.
	 */
	private void store(String body, Map<String, byte[]> drafts) {
		Asset asset = gson.fromJson(body, Asset.class);
		// The key comes from the body's own id, not from the URL.
		String key = asset.getId().getGUID() + '/' + asset.getId().getVersion();
		for (Link<Artifact> link : asset.getArtifacts()) {
			Artifact artifact = link.getValue();
			String name = artifact.getPath().length() == 0 ? artifact.getName() : artifact.getPath() + '/' + artifact.getName();
			// Only FILE artifacts with an uploaded file get new contents; the contents of other
			// artifacts are left as they were.
			if (artifact.getType() == ArtifactType.FILE && drafts.containsKey(name)) {
				contents.put(key + '/' + name, drafts.get(name));
			}
		}
		// Replaces the whole stored asset with the body's.
		assets.put(key, asset);
	}

	private <T> void collection(Map<String, T> items, Class<T> type, String path, String method, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		// GET lists all items whatever item path was asked for.
		if (method.equals("GET")) {
			write(resp, gson.toJson(new ArrayList<T>(items.values())));
			return;
		}
		T item = gson.fromJson(new String(read(req), "UTF-8"), type);
		String id;
		if (method.equals("POST")) {
			// POST numbers the new item size + 1, so the first is "1", and sets it through the
			// type's setIdentifier by reflection.
			id = Integer.toString(items.size() + 1);
			try {
				type.getMethod("setIdentifier", String.class).invoke(item, id);
			} catch (Exception e) {
				throw new IOException(e);
			}
		} else {
			// Other methods store under the last, decoded, path segment, replacing any item there.
			id = JAXButil.urlDecode(path.substring(path.lastIndexOf('/') + 1));
		}
		items.put(id, item);
		write(resp, gson.toJson(item));
	}

	private void download(String path, HttpServletResponse resp) throws IOException {
		String[] segments = path.split("/", 3);
		// The path is guid/version, optionally followed by the file's path and name.
		String key = JAXButil.urlDecode(segments[0]) + '/' + JAXButil.urlDecode(segments[1]);
		if (!assets.containsKey(key)) {
			resp.sendError(404);
			return;
		}
		if (segments.length == 3) {
			byte[] content = contents.get(key + '/' + JAXButil.urlDecodePathSegments(segments[2]));
			if (content == null) {
				resp.sendError(404);
				return;
			}
			resp.getOutputStream().write(content);
			return;
		}
		// Without a file path, answers a zip holding rmd.xml with the asset's JSON and every
		// stored file of the asset under its path, e.g. docs/readme.txt.
		ZipOutputStream zip = new ZipOutputStream(resp.getOutputStream());
		zip.putNextEntry(new ZipEntry("rmd.xml"));
		zip.write(gson.toJson(assets.get(key)).getBytes("UTF-8"));
		for (Map.Entry<String, byte[]> content : contents.entrySet()) {
			// The slash after the key keeps g/1.0 from matching files of g/1.01.
			if (content.getKey().startsWith(key + '/')) {
				zip.putNextEntry(new ZipEntry(content.getKey().substring(key.length() + 1)));
				zip.write(content.getValue());
			}
		}
		zip.finish();
	}

	/**
	 * Reads the whole request body into memory.
	 */
	private byte[] read(HttpServletRequest req) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		UtilitiesCommon.copyStreams(req.getInputStream(), bytes, null, false, false);
		return bytes.toByteArray();
	}

	/**
	 * Sends the text as UTF-8 JSON.
	 */
	private void write(HttpServletResponse resp, String json) throws IOException {
		resp.setContentType("application/json;charset=UTF-8");
		resp.getOutputStream().write(json.getBytes("UTF-8"));
	}
}
