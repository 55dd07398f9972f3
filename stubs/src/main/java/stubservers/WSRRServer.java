/*
 * Stand-in for a service registry (WSRR), which a run here does not have. It keeps the objects it is
 * sent, in memory while it runs: documents (the contents of artifacts) and published assets, each
 * with a bsrUri it gives, a type, name, version and description, properties, classifications,
 * relationships to other objects and, for a document, its content. It answers the requests of the
 * repository's registry client (repository.wsrr.WSRRClient, TestWebServiceConnection):
 *   GET  /                     <registry objects="n"/>
 *   GET  /objects[?type=...]   <objects><object bsrUri="..." .../>...</objects> (without contents)
 *   GET  /objects/<bsrUri>     <object .../> with its content
 *   POST /objects              stores the <object> sent, answers 201 <object bsrUri="..."/>
 *   PUT  /objects/<bsrUri>     replaces the object with the <object> sent, or 404
 * A connection's URL is http://localhost:<port>.
 *
 * Run: java -cp stubs/target/stubs-1.0-SNAPSHOT.jar stubservers.WSRRServer [port [user:password]]
 * (default port 9102; with user:password every request must sign in so).
 */
package stubservers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class WSRRServer extends HttpStubServer {

	private static final String OBJECTS = "/objects"; //$NON-NLS-1$

	/** the objects, by bsrUri, in the order they were first stored */
	private final Map<String, Element> objects = new LinkedHashMap<String, Element>();

	private final Document store;

	public WSRRServer(int port, String credentials) throws Exception {
		super(port, credentials);
		store = newDocument();
	}

	protected synchronized Response handle(Request request) throws Exception {
		Document answer = newDocument();
		if ("/".equals(request.path) && "GET".equals(request.method)) { //$NON-NLS-1$ //$NON-NLS-2$
			Element registry = answer.createElement("registry"); //$NON-NLS-1$
			registry.setAttribute("objects", String.valueOf(objects.size())); //$NON-NLS-1$
			answer.appendChild(registry);
			return xml(200, answer);
		}
		if (OBJECTS.equals(request.path)) {
			if ("GET".equals(request.method)) { //$NON-NLS-1$
				String type = request.query.get("type"); //$NON-NLS-1$
				Element list = answer.createElement("objects"); //$NON-NLS-1$
				answer.appendChild(list);
				for (Element object : objects.values()) {
					if (type == null || type.equals(object.getAttribute("type"))) { //$NON-NLS-1$
						Element copy = (Element) answer.importNode(object, true);
						for (Node content : elements(copy, "content")) { //$NON-NLS-1$
							copy.removeChild(content);
						}
						list.appendChild(copy);
					}
				}
				return xml(200, answer);
			}
			if ("POST".equals(request.method)) { //$NON-NLS-1$
				Element object = read(request);
				if (object == null) {
					return text(400, "An <object> with a type and a name is expected"); //$NON-NLS-1$
				}
				String bsrUri = UUID.randomUUID().toString();
				object.setAttribute("bsrUri", bsrUri); //$NON-NLS-1$
				objects.put(bsrUri, object);
				return stored(answer, bsrUri, 201);
			}
			return text(405, "GET or POST"); //$NON-NLS-1$
		}
		if (request.path.startsWith(OBJECTS + '/')) {
			String bsrUri = request.path.substring(OBJECTS.length() + 1);
			if (!objects.containsKey(bsrUri)) {
				return notFound(request);
			}
			if ("GET".equals(request.method)) { //$NON-NLS-1$
				answer.appendChild(answer.importNode(objects.get(bsrUri), true));
				return xml(200, answer);
			}
			if ("PUT".equals(request.method)) { //$NON-NLS-1$
				Element object = read(request);
				if (object == null) {
					return text(400, "An <object> with a type and a name is expected"); //$NON-NLS-1$
				}
				object.setAttribute("bsrUri", bsrUri); //$NON-NLS-1$
				objects.put(bsrUri, object);
				return stored(answer, bsrUri, 200);
			}
			return text(405, "GET or PUT"); //$NON-NLS-1$
		}
		return notFound(request);
	}

	private static Response stored(Document answer, String bsrUri, int status) throws Exception {
		Element stored = answer.createElement("object"); //$NON-NLS-1$
		stored.setAttribute("bsrUri", bsrUri); //$NON-NLS-1$
		answer.appendChild(stored);
		return xml(status, answer);
	}

	/**
	 * @return the object the request sends, in the store's document; null if it sends none
	 */
	private Element read(Request request) throws Exception {
		Element element;
		try {
			element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(request.body))
					.getDocumentElement();
		} catch (SAXException e) {
			return null;
		}
		if (!"object".equals(element.getTagName()) || element.getAttribute("type").length() == 0 //$NON-NLS-1$ //$NON-NLS-2$
				|| element.getAttribute("name").length() == 0) { //$NON-NLS-1$
			return null;
		}
		return (Element) store.importNode(element, true);
	}

	private static java.util.List<Node> elements(Element parent, String name) {
		java.util.List<Node> list = new java.util.ArrayList<Node>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && name.equals(((Element) child).getTagName())) {
				list.add(child);
			}
		}
		return list;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9102;
		WSRRServer server = new WSRRServer(port, args.length > 1 ? args[1] : null);
		System.out.println("WSRR stand-in on port " + server.getPort()); //$NON-NLS-1$
		server.serve();
	}
}
