package com.ibm.ram.ccmdb.dla;

import com.ibm.dl.production.IDMLManagedElement;
import com.ibm.dl.production.IDMLRelationship;
import com.ibm.dl.schema.cdm.app.IDML_DefinitiveSoftwareLibrary;
import com.ibm.dl.schema.cdm.app.IDML_SoftwareImage;
import com.ibm.ram.common.data.AssetIdentification;
import com.ibm.ram.common.data.AssetInformation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The elements and relationships one run wrote, kept in a file until the next run, which compares
 * them with what it finds: what is gone is deleted, what changed is written again. Each entry is
 * keyed by the element's id or the relationship's key (Relationship={type}~{source}~{target}).
 * An asset is kept as its GUID, name, version, short description and last modification time, the
 * repository as its name; the host name and port of the run are kept under RAM_HOST_KEY and
 * RAM_PORT_NUM_KEY.
 */
public class RAMCache implements Serializable {

  /**
   * The cache is a serialized object file. If the fields change while this stays the same, load
   * reads an old file into the new shape or fails.
   */
  private static final long serialVersionUID = 1L;
  
  private static final String RELATIONSHIP_PREFIX = "Relationship="; //$NON-NLS-1$
  private static final String REPOSITORY_SUFFIX = "#Repository"; //$NON-NLS-1$
  
  /**
   * Values are a String[5] for an asset, the repository's name for a repository, or the key itself
   * for a relationship. getElement tells them apart by the key.
   */
  private HashMap elements = new HashMap();
  private HashMap strings = new HashMap();
  
  /**
   * @param hostName the host name of the repository this run reads
   * @param portNum its port
   */
  public RAMCache(String hostName, String portNum) {
    this.strings.put("RAM_HOST_KEY", hostName); //$NON-NLS-1$
    this.strings.put("RAM_PORT_NUM_KEY", portNum); //$NON-NLS-1$
  }
  
  /**
   * Reads the cache the last run saved, or gives an empty one if there is none.
   */
  public static RAMCache load(File file) throws RAMDiscoveryLibraryException {
    if (!file.exists()) {
      // No file means a first run: every element is new and nothing is deleted. Host and port stay
      // null.
      return new RAMCache(null, null);
    }
    ObjectInputStream in = null;
    try {
      in = new ObjectInputStream(new FileInputStream(file));
      // Any read or cast failure, including a class that no longer matches the file, becomes
      // CACHE_NOT_READ with return code 1.
      return (RAMCache)in.readObject();
    }
    catch (Exception e) {
      Object[] params = {file.getPath(), e.getLocalizedMessage()};
      throw new RAMDiscoveryLibraryException(e, "CACHE_NOT_READ", RAMConstants.RESOURCES, params, 1);
    }
    finally {
      close(in);
    }
  }
  
  /**
   * Writes this cache for the next run.
   */
  public void save(File file) throws RAMDiscoveryLibraryException {
    ObjectOutputStream out = null;
    try {
      out = new ObjectOutputStream(new FileOutputStream(file));
      out.writeObject(this);
    }
    catch (IOException e) {
      Object[] params = {file.getPath(), e.getLocalizedMessage()};
      throw new RAMDiscoveryLibraryException(e, "CACHE_NOT_WRITTEN", RAMConstants.RESOURCES, params, 1);
    }
    finally {
      close(out);
    }
  }
  
  /**
   * Close failures are dropped, because the object has already been read or written by then.
   */
  private static void close(java.io.Closeable c) {
    if (c != null) {
      try {
        c.close();
      }
      catch (IOException e) {
        // the cache was read or written before
      }
    }
  }
  
  public boolean contains(String key) {
    return this.elements.containsKey(key);
  }
  
  public String getStringValue(String key) {
    return (String)this.strings.get(key);
  }
  
  public void addAsset(String id, AssetInformation asset) {
    // The order is fixed: GUID, name, version, short description, last modified.
    // toAssetInformation reads the same indexes.
    String[] value = {asset.getGUID(), asset.getName(), asset.getVersion(), asset.getShortDescription(), 
      String.valueOf(asset.getLastModified())};
    this.elements.put(id, value);
  }
  
  public void addDefinitiveSoftwareLibrary(String id, IDML_DefinitiveSoftwareLibrary repository) {
    this.elements.put(id, repository.getAttribute("cdm:Name")); //$NON-NLS-1$
  }
  
  public void addRelationship(String key) {
    // A relationship's whole identity is its key, so the key is stored as its own value.
    this.elements.put(key, key);
  }
  
  /**
   * @return true if the asset kept under id has another name, short description or modification
   * time than the asset given, or is not kept
   */
  public boolean isModified(String id, AssetInformation asset) {
    Object value = this.elements.get(id);
    // A missing id, or an entry that is not an asset, counts as modified, so it is written again.
    if (!(value instanceof String[])) {
      return true;
    }
    AssetInformation old = toAssetInformation((String[])value);
    // The version is not compared, because it is part of the id (GUID#asset#version).
    return !equal(old.getName(), asset.getName()) || !equal(old.getShortDescription(), asset.getShortDescription())
      || old.getLastModified() != asset.getLastModified();
  }
  
  private static boolean equal(String a, String b) {
    // Two nulls count as equal.
    return a == null ? b == null : a.equals(b);
  }
  
  /**
   * @return the entries of this cache, the last run's, that the new cache does not hold
   */
  public Map getDeletedElements(RAMCache newCache) {
    HashMap deleted = new HashMap();
    Iterator i = this.elements.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry entry = (Map.Entry)i.next();
      // Only keys are compared. An entry kept in both caches with other values is not deleted
      // here; isModified decides whether it is rewritten.
      if (!newCache.contains((String)entry.getKey())) {
        deleted.put(entry.getKey(), entry.getValue());
      }
    }
    return deleted;
  }
  
  /**
   * Builds the element or relationship of a cache entry.
   * @param key the element's id or the relationship's key
   * @param value the entry's value
   * @param hostName the host name the repository element is built with
   * @param portNum the port of that run; no element's identity holds it
   * @param withAttributes true for the element with its attributes, false for its id (and source
   * token) only, which is enough to delete it
   * @return an IDMLManagedElement or an IDMLRelationship
   */
  public static Object getElement(String key, Object value, String hostName, String portNum, boolean withAttributes) {
    if (key.startsWith(RELATIONSHIP_PREFIX)) {
      String[] parts = key.substring(RELATIONSHIP_PREFIX.length()).split("~"); //$NON-NLS-1$
      // The ends are built without attributes, since a relationship needs only their ids.
      IDMLManagedElement source = (IDMLManagedElement)getElement(parts[1], null, hostName, portNum, false);
      IDMLManagedElement target = (IDMLManagedElement)getElement(parts[2], null, hostName, portNum, false);
      return RAMIdmlBook.createRelationship(parts[0], source, target);
    }
    if (key.endsWith(REPOSITORY_SUFFIX)) {
      if (withAttributes) {
        return RAMIdmlBook.createDSLRepository((String)value, hostName);
      }
      return new IDML_DefinitiveSoftwareLibrary(key);
    }
    if (withAttributes) {
      AssetInformation asset = toAssetInformation((String[])value);
      return RAMIdmlBook.createSoftwareImage(asset.getGUID(), asset.getName(), asset.getVersion(), 
        RAMIdmlBook.getSourceToken(asset), RAMIdmlBook.getAssetURL(asset), asset.getShortDescription(), 
        String.valueOf(asset.getLastModified()));
    }
    IDML_SoftwareImage image = new IDML_SoftwareImage(key);
    // The id is GUID#asset#version, the source token GUID,version.
    String[] parts = key.split("#asset#"); //$NON-NLS-1$
    // Example: g1#asset#1.0 gives g1,1.0. An id without #asset# gives the id twice, joined by a
    // comma.
    image.setSourceToken(parts[0] + "," + parts[parts.length - 1]); //$NON-NLS-1$
    return image;
  }
  
  /**
   * @return the element kept under id, with its attributes
   */
  public Object getConvertedObject(String id, String hostName, String portNum) {
    return getElement(id, this.elements.get(id), hostName, portNum, true);
  }
  
  /**
   * @return the relationships (IDMLRelationship) kept whose source or target is the element id
   */
  public ArrayList getRelationships(String id, String hostName, String portNum) {
    ArrayList relationships = new ArrayList();
    Iterator i = this.elements.keySet().iterator();
    while (i.hasNext()) {
      String key = (String)i.next();
      if (key.startsWith(RELATIONSHIP_PREFIX)) {
        IDMLRelationship relationship = (IDMLRelationship)getElement(key, null, hostName, portNum, false);
        // Every relationship key is rebuilt on each call, so the cost grows with the number of
        // relationships kept.
        if (relationship.getSource().equals(id) || relationship.getTarget().equals(id)) {
          relationships.add(relationship);
        }
      }
    }
    return relationships;
  }
  
  private static AssetInformation toAssetInformation(String[] value) {
    AssetInformation asset = new AssetInformation();
    asset.setIdentification(new AssetIdentification(value[0], value[2]));
    asset.setName(value[1]);
    asset.setShortDescription(value[3]);
    // addAsset always stores String.valueOf(long), so this parses.
    asset.setLastModified(Long.parseLong(value[4]));
    return asset;
  }
}
