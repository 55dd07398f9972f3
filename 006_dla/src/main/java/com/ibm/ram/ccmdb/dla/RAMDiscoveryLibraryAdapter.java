package com.ibm.ram.ccmdb.dla;

import com.ibm.dl.production.IDMLManagedElement;
import com.ibm.management.soa.log.ILTWrapper;
import com.ibm.ram.ccmdb.dla.log.RAMLogger;
import com.ibm.ram.ccmdb.dla.util.Utilities;
import com.ibm.ram.common.data.AssetIdentification;
import com.ibm.ram.common.data.AssetInformation;
import com.ibm.ram.internal.jaxb.Asset;
import com.ibm.ram.internal.jaxb.SearchResult;
import com.ibm.ram.internal.jaxb.SearchResultEntry;
import com.ibm.ram.internal.jaxb.util.JAXButil;
import com.ibm.ram.internal.jaxb.util.RestUrls;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.stream.StreamSource;

/**
 * The discovery library adapter: lists the repository's assets from the running web program and
 * writes them, stored on the repository, into an IdML book, a bulk or a refresh book as the
 * properties say (see ramdla.properties). What a run wrote is kept in a cache file, so the next
 * run writes what changed and deletes what is gone.
 * <p>
 * java com.ibm.ram.ccmdb.dla.RAMDiscoveryLibraryAdapter [repository URL]
 */
public class RAMDiscoveryLibraryAdapter implements RAMConstants {

  private static final String CLASS_NAME = RAMDiscoveryLibraryAdapter.class.getName();
  
  private static ILTWrapper log = RAMLogger.getLogger();
  
  /**
   * @param args the repository's URL, e.g. http://localhost:8080/ram; without it the property
   * com.ibm.ram.ccmdb.dla.url is used
   */
  public static void main(String[] args) {
    try {
      // Only the first argument is read.
      run(args.length > 0 ? args[0] : null);
    }
    catch (RAMDiscoveryLibraryException e) {
      System.err.println(e.getMessage());
      // The exception's return code becomes the process's exit code. Other exceptions are not
      // caught here.
      System.exit(e.getReturnCode());
    }
  }
  
  /**
   * Lists the assets of the repository at server and writes the book.
   */
  public static void run(String server) throws RAMDiscoveryLibraryException {
    Properties prop = Utilities.loadProperties();
    if (server == null) {
      // If this property is missing too, the search URL starts with "null" and listAssets fails
      // with ASSETS_NOT_LISTED.
      server = prop.getProperty("com.ibm.ram.ccmdb.dla.url"); //$NON-NLS-1$
    }
    List<AssetInformation> assets = listAssets(server, prop.getProperty("com.ibm.ram.ccmdb.dla.user"), //$NON-NLS-1$
      prop.getProperty("com.ibm.ram.ccmdb.dla.password")); //$NON-NLS-1$
    
    // listAssets has read the URL, so it is well formed
    URL url = toURL(server);
    String hostName = url.getHost();
    String portNum = String.valueOf(url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
    
    File cacheFile = new File(prop.getProperty("com.ibm.ram.ccmdb.dla.cache")); //$NON-NLS-1$
    // Assets are listed first, so an unreachable server leaves the cache and book folder
    // untouched.
    RAMCache currentCache = RAMCache.load(cacheFile);
    RAMCache newCache = new RAMCache(hostName, portNum);
    
    RAMIdmlBook book = new RAMIdmlBook(prop.getProperty("com.ibm.ram.ccmdb.dla.book.dir"), //$NON-NLS-1$
      prop.getProperty("com.ibm.ram.ccmdb.dla.book.type"), newCache, currentCache, portNum, hostName); //$NON-NLS-1$
    try {
      IDMLManagedElement repository = book.addRepository();
      for (AssetInformation asset : assets) {
        book.addRelationship("storedOn", book.addAsset(asset), repository); //$NON-NLS-1$
      }
      // Deleted first: it may queue elements for the create section.
      book.writeDeletedElements(currentCache.getDeletedElements(newCache));
      book.writeCreatedElements();
      book.closeBook();
    }
    catch (RAMDiscoveryLibraryException e) {
      // The half-written book is removed. The old cache file stays, so the next run compares
      // against the same state.
      book.deleteFileIfExists();
      throw e;
    }
    // When nothing changed, the empty book is removed but the new cache is still saved.
    if (!book.elementsWritten()) {
      book.deleteFileIfExists();
      log.info(CLASS_NAME, "run(server)", "NO_BOOK_WRITTEN", EMPTY_OBJECT_ARRAY); //$NON-NLS-1$ //$NON-NLS-2$
    }
    // Saved last: if any step above throws, the previous cache stays in place.
    newCache.save(cacheFile);
  }
  
  /**
   * Lists the assets through the web program's search ({server}/internal/search), signed in with BASIC.
   */
  static List<AssetInformation> listAssets(String server, String user, String password) throws RAMDiscoveryLibraryException {
    String searchUrl = server + RestUrls.SEPERATOR + RestUrls.INTERNAL + RestUrls.SEPERATOR + RestUrls.SEARCH;
    try {
      HttpURLConnection conn = (HttpURLConnection)new URL(searchUrl).openConnection();
      conn.setRequestProperty(RestUrls.HEADER_ACCEPT, RestUrls.MIME_TYPE_APP_XML);
      String credentials = user + ":" + password; //$NON-NLS-1$
      // The credentials are encoded as UTF-8 before Base64. A null user or password becomes the
      // text "null".
      conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      // Any status but 200 fails the listing, redirects included.
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new Exception(conn.getResponseCode() + " " + conn.getResponseMessage()); //$NON-NLS-1$
      }
      SearchResult result;
      InputStream in = conn.getInputStream();
      try {
        result = JAXButil.getXMLunMarshaller().unmarshal(new StreamSource(in), SearchResult.class).getValue();
      }
      finally {
        in.close();
      }
      
      List<AssetInformation> assets = new ArrayList<AssetInformation>();
      for (SearchResultEntry entry : result.getAssetEntry()) {
        Asset a = entry.getAsset();
        AssetInformation asset = new AssetInformation();
        asset.setIdentification(new AssetIdentification(a.getId().getGUID(), a.getId().getVersion()));
        asset.setName(JAXButil.toString(a.getTitle()));
        asset.setShortDescription(JAXButil.toString(a.getSubject()));
        Date modified = JAXButil.getDate(a.getLastModified());
        // An asset without a modification date leaves lastModified unset.
        if (modified != null) {
          asset.setLastModified(modified.getTime());
        }
        assets.add(asset);
      }
      Object[] params = {String.valueOf(assets.size()), searchUrl};
      log.info(CLASS_NAME, "listAssets(server,user,password)", "ASSETS_LISTED", params); //$NON-NLS-1$ //$NON-NLS-2$
      return assets;
    }
    catch (Exception e) {
      Object[] params = {searchUrl, e.toString()};
      // Every failure here (network, status or parse) ends with return code 1.
      throw new RAMDiscoveryLibraryException(e, "ASSETS_NOT_LISTED", RESOURCES, params, 1); //$NON-NLS-1$
    }
  }
  
  private static URL toURL(String url) throws RAMDiscoveryLibraryException {
    try {
      return new URL(url);
    }
    catch (Exception e) {
      Object[] params = {url, e.toString()};
      throw new RAMDiscoveryLibraryException(e, "ASSETS_NOT_LISTED", RESOURCES, params, 1); //$NON-NLS-1$
    }
  }
}
