package pagecode.community;

import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.web.upload.SubmitAssetHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads and writes the widgets of a community's home page. A page is an XML artifact of the
 * community's asset:
 * 
 * <pre>
 * &lt;page&gt;
 *   &lt;column&gt;
 *     &lt;widget id="..." type="..." title="..."&gt;content&lt;/widget&gt;
 *   &lt;/column&gt;
 * &lt;/page&gt;
 * </pre>
 * 
 * Each change reads the page from a stream (which is closed) and writes the changed page to a file.
 */
public class WidgetFactory {

	private static final String COLUMN = "column"; //$NON-NLS-1$
	private static final String WIDGET = "widget"; //$NON-NLS-1$
	private static final String ID = "id"; //$NON-NLS-1$
	private static final String TYPE = "type"; //$NON-NLS-1$
	private static final String TITLE = "title"; //$NON-NLS-1$

	/**
	 * Only static methods; no instances are made.
	 */
	private WidgetFactory() {
	}

	/**
	 * @param updater the user who changes the page
	 * @param communityAsset the community's asset the page belongs to
	 * @param page the page; it is closed
	 * @param handler the update of the community's asset the page is part of
	 * @return the page's widgets, column by column; none if the page cannot be read
	 */
	public static CommunityHomePageWidget[][] createWidgets(IUser updater, IAsset communityAsset, InputStream page,
			SubmitAssetHandler handler) {
		Document document;
		try {
			// read closes the stream whether or not the page parses.
			document = read(page);
		} catch (IOException e) {
			// read turns a page that is not well-formed into an IOException, so such a page also
			// gives no columns instead of failing.
			return new CommunityHomePageWidget[0][];
		}
		// Only direct children named column count, and under them only those named widget; other
		// nodes are passed over.
		List<Element> columns = children(document.getDocumentElement(), COLUMN);
		CommunityHomePageWidget[][] widgets = new CommunityHomePageWidget[columns.size()][];
		for (int i = 0; i < widgets.length; i++) {
			List<Element> elements = children(columns.get(i), WIDGET);
			widgets[i] = new CommunityHomePageWidget[elements.size()];
			for (int j = 0; j < widgets[i].length; j++) {
				Element element = elements.get(j);
				CommunityHomePageWidget widget = new CommunityHomePageWidget();
				widget.setId(element.getAttribute(ID));
				widget.setType(element.getAttribute(TYPE));
				widget.setTitle(element.getAttribute(TITLE));
				// getTextContent joins all text below the element, so any markup inside a widget's
				// content comes back as plain text.
				widget.setContent(element.getTextContent());
				widgets[i][j] = widget;
			}
		}
		return widgets;
	}

	/**
	 * Adds a widget to a column of the page; the widget is given its id. Columns are added up to the
	 * one asked for; a column below 0 is the first.
	 */
	public static void addNewWidgetToFile(InputStream page, CommunityHomePageWidget widget, File artifactFile, int column)
			throws IOException {
		Document document = read(page);
		List<Element> columns = children(document.getDocumentElement(), COLUMN);
		// Empty columns are added until the index exists. On a page of 1 column, column 2 adds 2
		// columns. A negative index means the first column, which is added if the page has none.
		while (columns.size() <= Math.max(column, 0)) {
			columns.add((Element) document.getDocumentElement().appendChild(document.createElement(COLUMN)));
		}
		// Any id the widget already had is replaced.
		widget.setId(UniqueIDGenerator.getUniqueID());
		Element element = document.createElement(WIDGET);
		write(widget, element);
		columns.get(Math.max(column, 0)).appendChild(element);
		// The changed page goes to the file, not back to the stream it was read from.
		write(document, artifactFile);
	}

	/**
	 * Replaces the page's widget that has the widget's id, in its place.
	 * 
	 * @param communityAsset the community's asset the page belongs to
	 * @throws IOException if the page cannot be read or has no widget with the id
	 */
	public static void updateWidgetInFile(InputStream page, IAsset communityAsset, CommunityHomePageWidget widget,
			File artifactFile) throws IOException {
		Document document = read(page);
		Element element = null;
		// There is no break, so if ids repeat, the last widget with the id is the one replaced.
		for (Element column : children(document.getDocumentElement(), COLUMN)) {
			for (Element candidate : children(column, WIDGET)) {
				if (candidate.getAttribute(ID).equals(widget.getId())) {
					element = candidate;
				}
			}
		}
		if (element == null) {
			throw new IOException("The page has no widget " + widget.getId()); //$NON-NLS-1$
		}
		// The old content must be cleared before write appends the new text, or the two texts
		// would be joined. Attributes are simply overwritten.
		while (element.getFirstChild() != null) {
			element.removeChild(element.getFirstChild());
		}
		write(widget, element);
		write(document, artifactFile);
	}

	/**
	 * Removes the page's widgets that have the ids; ids the page does not have are passed over.
	 */
	public static void removeWidget(InputStream page, String[] widgetIds, File artifactFile) throws IOException {
		Document document = read(page);
		List<String> ids = Arrays.asList(widgetIds);
		for (Element column : children(document.getDocumentElement(), COLUMN)) {
			// children copies the matches into a list, so removing from the column does not shift
			// this loop as it would over the live NodeList.
			for (Element widget : children(column, WIDGET)) {
				if (ids.contains(widget.getAttribute(ID))) {
					column.removeChild(widget);
				}
			}
		}
		write(document, artifactFile);
	}

	private static void write(CommunityHomePageWidget widget, Element element) {
		element.setAttribute(ID, widget.getId());
		// A missing type or title is written as an empty attribute. A null content writes no text
		// and leaves the widget empty.
		element.setAttribute(TYPE, widget.getType() == null ? "" : widget.getType()); //$NON-NLS-1$
		element.setAttribute(TITLE, widget.getTitle() == null ? "" : widget.getTitle()); //$NON-NLS-1$
		if (widget.getContent() != null) {
			element.appendChild(element.getOwnerDocument().createTextNode(widget.getContent()));
		}
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> children = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// getNodeName is the tag as written, prefix included; namespaces are not considered.
			if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
				children.add((Element) node);
			}
		}
		return children;
	}

	private static Document read(InputStream page) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities and DTDs are not loaded, so reading a page never pulls in other
			// files or URLs.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			factory.setXIncludeAware(false);
			return factory.newDocumentBuilder().parse(page);
		} catch (ParserConfigurationException e) {
			// This happens only if the parser lacks one of the features above. It is a setup
			// problem, not a problem of the page.
			throw new IllegalStateException(e);
		} catch (SAXException e) {
			throw new IOException("The page is not well-formed XML: " + e.getMessage(), e); //$NON-NLS-1$
		} finally {
			// The stream is closed on every path, failures included.
			page.close();
		}
	}

	private static void write(Document document, File artifactFile) throws IOException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// The page is written as UTF-8 with no indentation added, so the whitespace read from
			// the page is kept as it was.
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
			transformer.transform(new DOMSource(document), new StreamResult(artifactFile));
		} catch (TransformerException e) {
			throw new IOException("The page cannot be written: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}
}
