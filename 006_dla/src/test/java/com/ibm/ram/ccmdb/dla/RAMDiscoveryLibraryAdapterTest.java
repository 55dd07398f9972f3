/*
 * Runs the adapter end to end against a SearchServer on the loopback address. Each test fills the
 * server's asset list, then run writes a properties file naming the server, credentials, book
 * type, book folder and a cache file in a temporary folder, calls RAMDiscoveryLibraryAdapter.run
 * and parses the one new book. The first test checks a bulk book's create section. The second runs
 * twice, so the cache saved by the first run makes the refresh book delete the removed asset.
 */
package com.ibm.ram.ccmdb.dla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ram.ccmdb.dla.util.Utilities;
import com.ibm.ram.internal.jaxb.Asset;
import com.ibm.ram.internal.jaxb.AssetID;
import com.ibm.ram.internal.jaxb.ObjectFactory;
import com.ibm.ram.internal.jaxb.SearchResult;
import com.ibm.ram.internal.jaxb.SearchResultEntry;
import com.ibm.ram.internal.jaxb.util.JAXButil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs the adapter against a loopback server that answers the search with the assets it holds.
 */
public class RAMDiscoveryLibraryAdapterTest {

  private static final String IDML = "http://www.ibm.com/xmlns/swg/idml";
  private static final String CDM = "http://www.ibm.com/xmlns/swg/cdm";
  /**
   * The repository element's id: the server URL's host followed by the #Repository suffix the
   * cache also uses.
   */
  private static final String REPOSITORY = "127.0.0.1#Repository";

  /**
   * Holds the books, the properties file and the cache file, so each test starts without a cache
   * and its first run compares against an empty one.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private SearchServer server;
  private File books;

  @Before
  public void setUp() throws IOException {
    server = new SearchServer();
    books = folder.newFolder("books");
  }

  @After
  public void tearDown() throws IOException {
    server.close();
    // run() sets this system property; clearing it keeps later tests from reading this test's
    // properties file.
    System.clearProperty(Utilities.PROPERTIES_FILE);
  }

  @Test
  public void bulkBookHoldsTheAssetsStoredOnTheRepository() throws Exception {
    server.assets.add(asset("g1", "Parser", "1.0", "Reads the input"));
    server.assets.add(asset("g2", "Printer", "2.0", "Writes the output"));

    Document book = run("BULK");

    // One adapter run makes exactly one search request, sent with the Authorization header checked
    // next.
    assertEquals(1, server.requests.size());
    assertEquals("GET /ram/internal/search", server.requests.get(0));
    assertEquals("Basic YWRtaW46YWRtaW4=", server.authorization.get(0));

    Element create = only(book.getDocumentElement(), IDML, "create");
    // Image ids follow GUID#asset#version, and the source token is GUID,version.
    Element image = element(create, "app.SoftwareImage", "g1#asset#1.0");
    assertEquals("g1,1.0", image.getAttribute("sourceToken"));
    assertEquals("Parser", text(image, "ImageName"));
    assertEquals("1.0", text(image, "ImageVersion"));
    assertEquals("Reads the input", text(image, "Description"));
    // The asset URL is built from the server URL, so it carries the loopback server's port.
    assertEquals(server.url() + "/RAMSecure/RAMAssetAccess.jsp?assetid=g1&version=1.0", text(image, "URL"));
    assertEquals("Printer", text(element(create, "app.SoftwareImage", "g2#asset#2.0"), "ImageName"));
    assertEquals("RAMDSL - 127.0.0.1", text(element(create, "app.DefinitiveSoftwareLibrary", REPOSITORY), "Name"));
    // Only the repository and the two images carry ids; the sorted list ignores their order in the
    // book.
    assertEquals("[" + REPOSITORY + ", g1#asset#1.0, g2#asset#2.0]", ids(create));

    NodeList storedOn = create.getElementsByTagNameNS(CDM, "storedOn");
    assertEquals(2, storedOn.getLength());
    List<String> sources = new ArrayList<String>();
    for (int i = 0; i < storedOn.getLength(); i++) {
      Element relationship = (Element)storedOn.item(i);
      assertEquals(REPOSITORY, relationship.getAttribute("target"));
      sources.add(relationship.getAttribute("source"));
    }
    // The order of the relationships in the book is not fixed, so the sources are sorted before
    // comparing.
    Collections.sort(sources);
    assertEquals("[g1#asset#1.0, g2#asset#2.0]", sources.toString());
  }

  @Test
  public void refreshAfterAnAssetIsRemovedDeletesIt() throws Exception {
    server.assets.add(asset("g1", "Parser", "1.0", "Reads the input"));
    server.assets.add(asset("g2", "Printer", "2.0", "Writes the output"));
    // The first run saves a cache holding the repository, both images and both relationships.
    run("BULK");
    server.assets.remove(1);

    Document book = run("REFRESH");

    // g2's image is in the old cache but not the new one, so getDeletedElements returns it and the
    // delete section lists it.
    Element delete = only(book.getDocumentElement(), IDML, "delete");
    assertEquals("[g2#asset#2.0]", ids(delete));

    // In a refresh book the create section sits inside a refresh element; the repository and g1
    // are written there again.
    Element refresh = only(book.getDocumentElement(), IDML, "refresh");
    Element create = only(refresh, IDML, "create");
    assertEquals("[" + REPOSITORY + ", g1#asset#1.0]", ids(create));
    assertEquals("g1#asset#1.0", only(create, CDM, "storedOn").getAttribute("source"));
  }

  /**
   * Runs the adapter with a book of the type given and returns the book that run wrote.
   */
  private Document run(String type) throws Exception {
    // Written to a file because Utilities.loadProperties reads only a file named by system
    // property, or the class-path default.
    Properties prop = new Properties();
    prop.setProperty("com.ibm.ram.ccmdb.dla.url", server.url());
    prop.setProperty("com.ibm.ram.ccmdb.dla.user", "admin");
    prop.setProperty("com.ibm.ram.ccmdb.dla.password", "admin");
    prop.setProperty("com.ibm.ram.ccmdb.dla.book.type", type);
    prop.setProperty("com.ibm.ram.ccmdb.dla.book.dir", books.getPath());
    prop.setProperty("com.ibm.ram.ccmdb.dla.cache", new File(folder.getRoot(), "ramdla.cache").getPath());
    File file = new File(folder.getRoot(), "ramdla.properties");
    OutputStream out = new FileOutputStream(file);
    prop.store(out, null);
    out.close();
    System.setProperty(Utilities.PROPERTIES_FILE, file.getPath());

    // Files already in the folder are subtracted, so the earlier run's book is not taken for this
    // one's; exactly one new file must appear.
    String[] before = books.list();
    RAMDiscoveryLibraryAdapter.run(server.url());
    List<String> written = new ArrayList<String>();
    Collections.addAll(written, books.list());
    for (String name : before) {
      written.remove(name);
    }
    assertEquals(1, written.size());
    assertTrue(written.get(0), written.get(0).endsWith("REFRESH".equals(type) ? ".refresh.xml" : ".xml"));

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Needed for the getElementsByTagNameNS lookups in the IDML and CDM namespaces.
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new File(books, written.get(0)));
  }

  private static Asset asset(String guid, String name, String version, String shortDescription) {
    Asset asset = new Asset();
    asset.setId(new AssetID(guid, version));
    asset.setTitle(JAXButil.getSimpleLiteral(name));
    asset.setSubject(JAXButil.getSimpleLiteral(shortDescription));
    // A fixed modification time, so g1 looks unchanged to isModified between runs.
    asset.setLastModified(JAXButil.getXMLCalendar(new Date(1000000000000L)));
    return asset;
  }

  private static Element only(Element parent, String namespace, String name) {
    NodeList list = parent.getElementsByTagNameNS(namespace, name);
    // The element name is the assertion message, so a failure shows which element was missing or
    // repeated.
    assertEquals(name, 1, list.getLength());
    return (Element)list.item(0);
  }

  private static Element element(Element parent, String name, String id) {
    NodeList list = parent.getElementsByTagNameNS(CDM, name);
    for (int i = 0; i < list.getLength(); i++) {
      if (id.equals(((Element)list.item(i)).getAttribute("id"))) {
        return (Element)list.item(i);
      }
    }
    throw new AssertionError(name + " " + id + " not found");
  }

  private static String text(Element element, String name) {
    return only(element, CDM, name).getTextContent();
  }

  /**
   * @return the sorted ids of the elements under parent
   */
  private static String ids(Element parent) {
    List<String> ids = new ArrayList<String>();
    // Every CDM descendant at any depth; attribute children such as ImageName have no id and are
    // skipped.
    NodeList list = parent.getElementsByTagNameNS(CDM, "*");
    for (int i = 0; i < list.getLength(); i++) {
      Element e = (Element)list.item(i);
      if (e.hasAttribute("id")) {
        ids.add(e.getAttribute("id"));
      }
    }
    Collections.sort(ids);
    return ids.toString();
  }

  /**
   * A loopback HTTP server answering every GET with the search result of its assets, built with
   * the JAXB model as the web program's REST API writes it.
   */
  static class SearchServer extends Thread {

    final List<Asset> assets = new ArrayList<Asset>();
    final List<String> requests = new ArrayList<String>();
    final List<String> authorization = new ArrayList<String>();
    private final ServerSocket socket;

    SearchServer() throws IOException {
      // Port 0 takes a free port, and binding to loopback keeps the server local; url() reads the
      // chosen port.
      socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
      // Daemon, so a thread left blocked in accept does not keep the JVM alive.
      setDaemon(true);
      start();
    }

    String url() {
      return "http://127.0.0.1:" + socket.getLocalPort() + "/ram";
    }

    void close() throws IOException {
      socket.close();
    }

    public void run() {
      // close() makes accept throw; the exception is swallowed, and the loop ends once the socket
      // is closed.
      while (!socket.isClosed()) {
        try {
          Socket client = socket.accept();
          try {
            answer(client);
          }
          finally {
            client.close();
          }
        }
        catch (Exception e) {
          // closed
        }
      }
    }

    private void answer(Socket client) throws Exception {
      InputStream in = client.getInputStream();
      String[] requestLine = readLine(in).split(" ");
      // Headers run up to the empty line; only Authorization values are kept, with the 14
      // characters of the name and colon cut off.
      for (String header = readLine(in); header.length() > 0; header = readLine(in)) {
        if (header.toLowerCase().startsWith("authorization:")) {
          authorization.add(header.substring(14).trim());
        }
      }
      // Method and path only, for example GET /ram/internal/search; the HTTP version is dropped.
      requests.add(requestLine[0] + " " + requestLine[1]);

      SearchResult result = new SearchResult();
      // Built from the asset list at each request, so an asset removed between runs is missing
      // from the next answer.
      for (Asset asset : assets) {
        SearchResultEntry entry = new SearchResultEntry();
        entry.setAsset(asset);
        result.getAssetEntry().add(entry);
      }
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      JAXButil.getXMLMarshaller().marshal(new ObjectFactory().createSearchResult(result), body);

      OutputStream out = client.getOutputStream();
      // Content-Length from the buffered body plus Connection: close lets the client read exactly
      // the body from this one-answer connection.
      out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml;charset=UTF-8\r\nContent-Length: " + body.size()
        + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
      body.writeTo(out);
      out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      // Reads byte by byte up to the newline or end of stream, dropping carriage returns; at end
      // of stream the empty line ends the header loop.
      for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
        if (c != '\r') {
          line.write(c);
        }
      }
      return line.toString("UTF-8");
    }
  }
}
