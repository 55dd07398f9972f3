/*
 * Stand-in for a ClearQuest server, which a run here does not have. It serves the user databases
 * kept in a folder: each sub-folder is a database, and the files under it are the queries (*.qry),
 * charts (*.chart) and reports (*.rpt) of its workspace, their paths in the workspace being their
 * paths in the folder without the extension (Public Queries/Defects/All Defects.qry is the query
 * "Public Queries/Defects/All Defects"). Each item gets an id the first time it is listed, kept while
 * the server runs. It answers the requests of the repository's ClearQuest client (problems.cq):
 *   GET /<database>                               <database name="..."/>, or 404
 *   GET /<database>/workspace?type=query|chart|report   <workspace><item id="..." path="..."/>...</workspace>
 *   GET /<database>/entities                      <entities><entity name="..."><state name="..."/>...
 *                                                 <field name="..." readonly="true|false"/>...</entity>...</entities>
 * The record types (entities) of a database are the files <name>.entity in its folder, each holding the
 * properties states=<state>,<state>... and fields=<field>,<field>... (and readonly=<field>,... for the
 * fields that cannot be written).
 * A connection's URL is http://localhost:<port>, its database a sub-folder's name.
 *
 * Run: java -cp stubs/target/stubs-1.0-SNAPSHOT.jar stubservers.ClearQuestServer [port [folder [user:password]]]
 * (default port 9101, default folder ./clearquest; with user:password every request must sign in so).
 */
package stubservers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ClearQuestServer extends HttpStubServer {

	private final File folder;

	/** the ids of the items listed, by database, type and path */
	private final Map<String, Integer> ids = new HashMap<String, Integer>();

	public ClearQuestServer(int port, File folder, String credentials) throws IOException {
		super(port, credentials);
		this.folder = folder;
		folder.mkdirs();
	}

	protected Response handle(Request request) throws Exception {
		if (!"GET".equals(request.method)) { //$NON-NLS-1$
			return text(405, "Only GET is served"); //$NON-NLS-1$
		}
		String[] names = request.path.substring(1).split("/"); //$NON-NLS-1$
		File database = new File(folder, names[0]);
		if (names[0].length() == 0 || names[0].startsWith(".") || !database.isDirectory()) { //$NON-NLS-1$
			return notFound(request);
		}
		Document document = newDocument();
		if (names.length == 1) {
			Element element = document.createElement("database"); //$NON-NLS-1$
			element.setAttribute("name", names[0]); //$NON-NLS-1$
			document.appendChild(element);
			return xml(200, document);
		}
		if (names.length == 2 && "workspace".equals(names[1])) { //$NON-NLS-1$
			String type = request.query.get("type"); //$NON-NLS-1$
			String extension = "query".equals(type) ? ".qry" : "chart".equals(type) ? ".chart" : "report".equals(type) ? ".rpt" : null; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			if (extension == null) {
				return text(400, "The type is query, chart or report"); //$NON-NLS-1$
			}
			Map<String, File> items = new TreeMap<String, File>();
			list(database, "", extension, items); //$NON-NLS-1$
			Element workspace = document.createElement("workspace"); //$NON-NLS-1$
			workspace.setAttribute("database", names[0]); //$NON-NLS-1$
			workspace.setAttribute("type", type); //$NON-NLS-1$
			document.appendChild(workspace);
			for (String path : items.keySet()) {
				Element item = document.createElement("item"); //$NON-NLS-1$
				item.setAttribute("id", String.valueOf(id(names[0] + '/' + type + '/' + path))); //$NON-NLS-1$
				item.setAttribute("path", path); //$NON-NLS-1$
				workspace.appendChild(item);
			}
			return xml(200, document);
		}
		if (names.length == 2 && "entities".equals(names[1])) { //$NON-NLS-1$
			Element entities = document.createElement("entities"); //$NON-NLS-1$
			document.appendChild(entities);
			Map<String, File> files = new TreeMap<String, File>();
			File[] listed = database.listFiles();
			for (int i = 0; listed != null && i < listed.length; i++) {
				if (listed[i].isFile() && listed[i].getName().endsWith(".entity")) { //$NON-NLS-1$
					files.put(listed[i].getName().substring(0, listed[i].getName().length() - 7), listed[i]);
				}
			}
			for (Map.Entry<String, File> file : files.entrySet()) {
				java.util.Properties properties = new java.util.Properties();
				java.io.InputStream in = new java.io.FileInputStream(file.getValue());
				try {
					properties.load(in);
				} finally {
					in.close();
				}
				Element entity = document.createElement("entity"); //$NON-NLS-1$
				entity.setAttribute("name", file.getKey()); //$NON-NLS-1$
				entities.appendChild(entity);
				for (String state : split(properties.getProperty("states"))) { //$NON-NLS-1$
					Element element = document.createElement("state"); //$NON-NLS-1$
					element.setAttribute("name", state); //$NON-NLS-1$
					entity.appendChild(element);
				}
				java.util.List<String> readonly = java.util.Arrays.asList(split(properties.getProperty("readonly"))); //$NON-NLS-1$
				for (String field : split(properties.getProperty("fields"))) { //$NON-NLS-1$
					Element element = document.createElement("field"); //$NON-NLS-1$
					element.setAttribute("name", field); //$NON-NLS-1$
					element.setAttribute("readonly", String.valueOf(readonly.contains(field))); //$NON-NLS-1$
					entity.appendChild(element);
				}
			}
			return xml(200, document);
		}
		return notFound(request);
	}

	/**
	 * @return the names of a comma-separated list; none for null
	 */
	private static String[] split(String list) {
		return list == null || list.trim().length() == 0 ? new String[0] : list.trim().split("\\s*,\\s*"); //$NON-NLS-1$
	}

	/**
	 * Adds the files with the extension under the directory to the items, by workspace path.
	 */
	private static void list(File directory, String prefix, String extension, Map<String, File> items) {
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				list(file, prefix + file.getName() + '/', extension, items);
			} else if (file.getName().endsWith(extension)) {
				String name = file.getName();
				items.put(prefix + name.substring(0, name.length() - extension.length()), file);
			}
		}
	}

	private synchronized int id(String key) {
		Integer id = ids.get(key);
		if (id == null) {
			id = Integer.valueOf(ids.size() + 1);
			ids.put(key, id);
		}
		return id.intValue();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9101;
		File folder = new File(args.length > 1 ? args[1] : "clearquest"); //$NON-NLS-1$
		ClearQuestServer server = new ClearQuestServer(port, folder, args.length > 2 ? args[2] : null);
		System.out.println("ClearQuest stand-in on port " + server.getPort() + ", databases in " + folder.getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
		server.serve();
	}
}
