package com.ibm.ram.ccmdb.dla;

import com.ibm.dl.production.IDMLAttribute;
import com.ibm.dl.production.IDMLBook;
import com.ibm.dl.production.IDMLManagedElement;
import com.ibm.dl.production.IDMLManagementSoftwareSystem;
import com.ibm.dl.production.IDMLRelationship;
import com.ibm.dl.production.utils.OutputStreamBookWriter;
import com.ibm.dl.schema.cdm.app.IDML_DefinitiveSoftwareLibrary;
import com.ibm.dl.schema.cdm.app.IDML_SoftwareImage;
import com.ibm.dl.schema.cdm.relationships.IDMLRelationshipStoredOn;
import com.ibm.management.soa.log.ILTWrapper;
import com.ibm.ram.ccmdb.dla.log.RAMLogger;
import com.ibm.ram.ccmdb.dla.util.Utilities;
import com.ibm.ram.common.data.AssetInformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Class to create the IDML book into which the information about the discovered
 * assets, the Definitive Software Library and their relationships is written.
 */
public class RAMIdmlBook implements RAMConstants {
       
  private IDMLBook book = null;
  
  private String hostname = null;
  private String portNum = null;
  private String fullyQualifiedBookName = null;
      
  private OutputStream outStream = null;
        
  // The caches used to store the managed elements
  private RAMCache newCache = null; // the new cache to be built in this run
  private RAMCache currentCache = null; // the current cache hold the known elements
  
  // Map used to store the elements that will be written to the create section of the book
  private HashMap createMap = null; 
  
  private HashMap allElementsMap = null; // The map to hold all managed elements 
  // after asset information has been processed.
  
  private boolean refresh = false; // True if the results of this run are being written to a refresh book and false otherwise.
  
  private boolean elementsWritten = false; // set to true if elements were written to the IDML book
  // and false otherwise.
  
  private static ILTWrapper log = null;
  
  private String dir = null;
  
  private String fileName = null;
  
  private boolean bookOpened = false; // True if the book has been opened and False otherwise.
  
  private boolean refreshOpened = false; // True while a refresh operation opened by openCreateSection is open.
     
  private static final String CLASS_NAME = RAMIdmlBook.class.getName();
    
  /**
   * constructor for this class
   * @param dir directory in which the book is to be written
   * @param type book type - either REFRESH, to generate a book with the refresh tag set to true
   * or BULK to generate a book with the refresh flag set to false
   * @param newCache  the cache where the information for the assets
   * being discovered during this run are stored
   * @param currentCache  the cache from the last run
   * @param portNum Port number for the repository application.
   * @param hostName Host name of the server runnning the repository
   */
  public RAMIdmlBook(String dir, String type, 
	RAMCache newCache, RAMCache currentCache, String portNum, String hostName) throws RAMDiscoveryLibraryException{	  
    log = RAMLogger.getLogger();
    
    this.hostname = hostName;
    	    
		setupBook(dir, type);

    this.newCache = newCache;
    this.currentCache = currentCache;
    this.portNum = portNum;
  }
  
  /*
   * sets up the information for the book
   */
  private void setupBook(String directory, String type)
     throws RAMDiscoveryLibraryException {
      
		IDMLManagementSoftwareSystem source = createMSSInfo();
    
    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
   
    // Any type other than "REFRESH", in any letter case, produces a bulk book with the refresh
    // flag false.
    refresh = type.equalsIgnoreCase("REFRESH");
    
    // Create book with information about the MSS that produced this book
	  this.book = IDMLBook.create(source, timestamp, null, "2.7", refresh, "0.8");
	  this.book.setIndent(true);
        
	  // The file name is taken from the book itself, so it must be read after IDMLBook.create.
	  this.fileName = this.book.getBookName(false);
		log.debug(CLASS_NAME, "setupBook(dir,type)", "IdML book name is: " + fileName);
    
		// Ensure there is as ending separator for the directory
		// in case the passed in directory doesn't have a terminating separator
		if (!directory.endsWith("/") && !directory.endsWith("\\")) {
      String separator = System.getProperty("file.separator");
			directory = directory + separator;
    }
		
    // If the book directory provided does not exist, throw an exception
    File f = new File(directory);
    // Only existence is checked; the directory is not created, and an unwritable directory fails
    // later in createBook when the stream is opened.
    if (!f.exists()) {
      int retCode = 1;
 			Object [] params = {directory};
      throw new RAMDiscoveryLibraryException(null, "BOOK_DIR_NOT_FOUND", "com.ibm.ram.ccmdb.dla.resources.RAMResources", params, retCode);
    }
      
    this.fullyQualifiedBookName = directory + this.fileName;
    this.dir = directory;
    
    this.createMap = new HashMap();
    this.allElementsMap = new HashMap();
    
  } // private void setupBook(directory, type)
	
  /**
   * creates the RAM IDML book into which the asset information will be written
   * by opening an output stream for the book file and opening the book
   * and its operation set.
   */
  public void createBook() throws RAMDiscoveryLibraryException {
    try {
      // Guarded so that the several write methods can each call this and only the first call opens
      // the file and the operation set.
      if (!this.bookOpened) {
			  this.outStream = new FileOutputStream (this.fullyQualifiedBookName);
			      
				// Crate the output stream writer to be use by the IDML book to write
			  // the discovered asset information to the book
			  OutputStreamBookWriter bookWriter = OutputStreamBookWriter.create(this.outStream);	  
		    this.book.openBook(bookWriter);		
        this.book.openOperationSet("1");
        
        this.bookOpened = true;
      }
    }
    catch (Exception e) {     			
			log.exception(CLASS_NAME, "createBook()", e);
 			
      int retCode = 1;
 			Object [] params = {this.fileName, this.dir, e.getLocalizedMessage()};
      throw new RAMDiscoveryLibraryException(e, "BOOK_WRITING_EXCEPTION", "com.ibm.ram.ccmdb.dla.resources.RAMResources", params, retCode);
    }
  } // public void createBook() 
	
	/**
   * Opens the create section in the IDML book, preceded by a refresh section for refresh books.
   */
  public void openCreateSection() throws RAMDiscoveryLibraryException {
 
    try {
      Timestamp timestamp = new Timestamp(System.currentTimeMillis());
      
      // Refresh books nest the create operation inside a refresh operation; the next closeSection
      // closes both.
      if (this.refresh) {
        this.book.openRefreshOperation(timestamp);
        this.refreshOpened = true;
      }
      
      this.book.openCreateOperation(timestamp);
    }
    catch (Exception e) {     			
			log.exception(CLASS_NAME, "openCreateSection()", e);
 			
      int retCode = 1;
 			Object [] params = {this.fileName, this.dir, e.getLocalizedMessage()};
      throw new RAMDiscoveryLibraryException(e, "BOOK_WRITING_EXCEPTION", "com.ibm.ram.ccmdb.dla.resources.RAMResources", params, retCode);
    }
  } // public void openCreateSection()
	
	/**
   * Opens the delete section in the IDML book.
   */
  public void openDeleteSection() throws RAMDiscoveryLibraryException {
 
    try {
      Timestamp timestamp = new Timestamp(System.currentTimeMillis());
      
      this.book.openDeleteOperation(timestamp);
    }
    catch (Exception e) {     			
			log.exception(CLASS_NAME, "openDeleteSection()", e);
 			
      int retCode = 1;
 			Object [] params = {this.fileName, this.dir, e.getLocalizedMessage()};
      throw new RAMDiscoveryLibraryException(e, "BOOK_WRITING_EXCEPTION", "com.ibm.ram.ccmdb.dla.resources.RAMResources", params, retCode);
    }
  } // public void openDeleteSection()
  
  /**
   * Opens the modify section in the IDML book.
   */
  public void openModifySection() throws RAMDiscoveryLibraryException {
 
    try {
      Timestamp timestamp = new Timestamp(System.currentTimeMillis());
      
      this.book.openModifyOperation(timestamp);
    }
    catch (Exception e) {     			
			log.exception(CLASS_NAME, "openModifySection()", e);
 			
      int retCode = 1;
 			Object [] params = {this.fileName, this.dir, e.getLocalizedMessage()};
      throw new RAMDiscoveryLibraryException(e, "BOOK_WRITING_EXCEPTION", "com.ibm.ram.ccmdb.dla.resources.RAMResources", params, retCode);
    }
  } // public void openModifySection()
	
  /**
   * Closes the currently open section, and the enclosing refresh section for refresh books.
   */
  public void closeSection() throws RAMDiscoveryLibraryException {
    try {
      this.book.closeOperation();
      
      // The second close ends the refresh operation opened in openCreateSection. It is made only
      // when that operation is open: after a delete section in a refresh book it closed the
      // operation set, and the create section that followed made the book malformed.
      if (this.refreshOpened) {
        this.book.closeOperation();
        this.refreshOpened = false;
      }
    }
    catch (Exception e) {     			
			log.exception(CLASS_NAME, "closeSection()", e);
 			
      int retCode = 1;
 			Object [] params = {this.fileName, this.dir, e.getLocalizedMessage()};
      throw new RAMDiscoveryLibraryException(e, "BOOK_WRITING_EXCEPTION", "com.ibm.ram.ccmdb.dla.resources.RAMResources", params, retCode);
    }
  } // public void closeSection()
    
  /**
   * closes the IDML book
   * @throws RAMDiscoveryLibraryException
   */
  public void closeBook() throws RAMDiscoveryLibraryException {
    try {
      if (this.bookOpened) {
        // Cleared before closing so a failure part way through will not cause a second close
        // attempt on a later call.
        this.bookOpened = false;
        
        this.book.closeOperationSet();
        this.book.closeBook();
        
        this.outStream.close();
        this.outStream = null;
        
        Object [] params = {this.fileName, this.dir};			
        log.info(CLASS_NAME, "closeBook()", "IDML_BOOK_GENERATED", params);
      }
    }
    catch (Exception e) {     			
			log.exception(CLASS_NAME, "closeBook()", e);
 			
      int retCode = 1;
 			Object [] params = {this.fileName, this.dir, e.getLocalizedMessage()};
      throw new RAMDiscoveryLibraryException(e, "BOOK_WRITING_EXCEPTION", "com.ibm.ram.ccmdb.dla.resources.RAMResources", params, retCode);
    }
  } // public void closeBook()
  
  /*
	 * Builds the management software system information describing the creator of this IDML book
   * @return an IDMLManagementSoftwareSystem object with the MSS information
   */
  private IDMLManagementSoftwareSystem createMSSInfo() {
    /*
	   * The following information is used as the label of this MSS as well as the creator of this IDML Book.
     */
    String[] textArgs = {"RAMv7502", this.hostname};
    // The MSS label combines a fixed product tag and the host name, so books from different hosts
    // have different creators.
    IDMLManagementSoftwareSystem source =
      new IDMLManagementSoftwareSystem(Utilities.formatText("{0}.{1}", textArgs));
		source.addAttribute(new IDMLAttribute("cdm:ManufacturerName", "IBM"));
    
    textArgs = new String[]{this.hostname, "IBM", "IBM Rational Asset Manager"};
    source.addAttribute(new IDMLAttribute("cdm:ProductName", "IBM Rational Asset Manager"));
    source.addAttribute(new IDMLAttribute("cdm:MSSName", 
      Utilities.formatText("ibm-cdm:///CDMMSS/Hostname={0},ManufacturerName={1}+ProductName={2}", textArgs)));
    source.addAttribute(new IDMLAttribute("cdm:ProductVersion", "7.5.0.2"));
    source.addAttribute(new IDMLAttribute("cdm:Hostname", this.hostname));
    source.addAttribute(new IDMLAttribute("cdm:Label", this.hostname));
		
    return source;
  } // private IDMLManagementSoftwareSystem createMSSInfo()
  
  /**
   * Adds information about processing an asset represented by the AssetInformation object to the IDML book
   * @param asset AssetInformation object with information about the asset being processed.
   */
  public IDMLManagedElement addAsset(AssetInformation asset) throws RAMDiscoveryLibraryException {
	  
    IDML_SoftwareImage idmlSoftwareImage =  
		  createSoftwareImage(asset.getGUID(), asset.getName(), asset.getVersion(), getSourceToken(asset),
		    getAssetURL(asset), asset.getShortDescription(), String.valueOf(asset.getLastModified()));	
		
    String id = idmlSoftwareImage.getId();
    
    // If the asset hasn't been processed already during this run, write it to book
    if (!this.newCache.contains(id)) {
			
		  // If it's a refresh book, write all assets, otherwise, write the new and modified assets.
		  // The logic to determine whether they are modified is order dependent with testing for the refresh first
		  if (this.refresh || !this.currentCache.contains(id)) {
        this.createMap.put(id, idmlSoftwareImage);
      }
      else if (!this.refresh && this.currentCache.isModified(id, asset)) {
        this.createMap.put(id, idmlSoftwareImage);
      }

      // The asset is recorded in the new cache and allElementsMap even when not written, so later
      // relationships can find it through ensureIdIsInBook and a repeat in this run is skipped.
      this.newCache.addAsset(id, asset);
			this.allElementsMap.put(id, idmlSoftwareImage);
    } // if (!this.newCache.contains(id))
    else { // the same asset version was already processed during this run, so it won't be written again
      String name = asset.getName();
			String guid = asset.getGUID();
			String version = asset.getVersion();
			String[] logArgs = {name, guid, version};
			
			log.info(CLASS_NAME, "addAsset(asset)", "IDENTICAL_ASSET", logArgs);
    }

    return idmlSoftwareImage;
	} // public IDMLManagedElement addAsset(AssetInformation asset)

  /**
   * Writes elements in the map that have been created to the IDML book.
   */
  public void writeCreatedElements() throws RAMDiscoveryLibraryException {
    try {
		  log.entry(CLASS_NAME, "writeCreatedElements()", EMPTY_OBJECT_ARRAY);
		    
		  // Process the items to be written depending on whether this book has a refresh tag or not
      Set elementSet = this.createMap.entrySet();
		  int numElements = elementSet.size();
			 
      // If it's a refresh book or elements have been found, open the create section
		  if (numElements > 0 || this.refresh) {
			  // If this is the first time elements have been written to the book, 
        // create the book skeleton
        if (!this.elementsWritten) {
          // elementsWritten stays false for an empty refresh book, so a later call still takes
          // this branch; createBook ignores the repeat because bookOpened is already set.
          if (numElements > 0 ) {
            this.elementsWritten = true;
          }
          createBook();
        }
			       			    
        openCreateSection();
      }
				
      Iterator i = elementSet.iterator();
      ArrayList relationships = new ArrayList();
      while (i.hasNext()) {
        Map.Entry mapping = (Map.Entry)i.next();
      
        Object element = mapping.getValue();
        IDMLManagedElement managedElement = null;
         
        /*
         * The value in the map entry object will be either a managed element or a relationship object.
         * Managed elements are added to the IDML book using the addManagedElement method and 
         * relationships are added as a list once all of the managed elements have been added
         */
        if (element instanceof IDMLManagedElement) {
          managedElement = (IDMLManagedElement)element;
          this.book.addManagedElement(managedElement);
        }
        else { // It's a relationship object
          IDMLRelationship relationship = (IDMLRelationship)element;
          relationships.add(relationship);
        }
      } // while (i.hasNext())
    
			// Uses the same condition as the opening step so every opened section, including the
			// refresh wrapper, is closed exactly once. The relationship list is added inside it: a
			// bulk run with nothing new opened no book and no section to add it to.
			if (numElements > 0 || this.refresh) {
	      // Add the relationship list to the IDML book
			  this.book.addRelationshipList(relationships);
	      closeSection();
			}
    }
    catch (Exception e) {     			
			log.exception(CLASS_NAME, "writeCreatedElements()", e);
			
      int retCode = 1;
			Object [] params = {this.fileName, this.dir, e.getLocalizedMessage()};
      throw new RAMDiscoveryLibraryException(e, "BOOK_WRITING_EXCEPTION", "com.ibm.ram.ccmdb.dla.resources.RAMResources", params, retCode);
    }
    finally {
      log.exit(CLASS_NAME, "writeCreatedElements()", null);
    }
	} // public void writeCreatedElements()
  
  /*
   * Adds the input key identifier to the create map
   */
  private void ensureIdIsInBook(String id) {
    // An id already queued is left as is so the instance already in createMap is not replaced.
    if (!this.createMap.containsKey(id)) {
	    IDMLManagedElement element = (IDMLManagedElement)this.allElementsMap.get(id);
      if (element == null) {
        log.debug(CLASS_NAME, "ensureIdIsInBook(id)", "** Possible problem: no element found in allElementsMap for key " + id);
      }
        
      // A missing element is left out: a null in createMap was taken for a relationship and put
      // into the relationship list.
      if (element != null) {
        this.createMap.put(id, element);
      }
    }
  } // ensureIdIsInBook(String id)
  
  /**
   * Writes elements in the map that have been deleted to the IDML book
   */
  public void writeDeletedElements(Map deleteMap) throws RAMDiscoveryLibraryException {
    try {
		  log.entry(CLASS_NAME, "writeDeletedElements()", EMPTY_OBJECT_ARRAY);
			
      Set elementSet = deleteMap.entrySet();		
      int numElements = elementSet.size();
	
      // If elements have been found, open the delete section
      if (numElements > 0) {
  			       			    
        // If this is the first time elements have been written to the book, create the book skeleton
        if (!this.elementsWritten) {
          this.elementsWritten = true;
          createBook();
        }
        
        openDeleteSection();
      }
		   
      String oldHostName = this.currentCache.getStringValue("RAM_HOST_KEY");
      String oldPortNum = this.currentCache.getStringValue("RAM_PORT_NUM_KEY");
       
      Iterator i = elementSet.iterator();
      while (i.hasNext()) {
        // Each entry's key is passed to RAMCache.getElement together with the host and port stored
        // in the current cache, so deleted elements are rebuilt under the identity they had in the
        // last run, not the current host and port.
        Map.Entry mapping = (Map.Entry)i.next();
        
        Object obj = mapping.getValue();
        String key = (String)mapping.getKey();
        
        Object element = RAMCache.getElement(key, obj, oldHostName, oldPortNum, false);
        IDMLManagedElement managedElement = null;
          
        /*
         * The value in the map entry object will be either a managed element or a relationship object.
         * Managed elements are added to the delete section of the IDML book using the addManagedElement method.
         */
        if (element instanceof IDMLManagedElement) {
          managedElement = (IDMLManagedElement)element;
          this.book.addManagedElement(managedElement);
        }
        else { // It's a relationship object; if neither of its ends is being deleted, the target
          // element is deleted and then recreated together with its current relationships
          IDMLRelationship relationship = (IDMLRelationship)element;
          String sourceId = relationship.getSource();
          String targetId = relationship.getTarget();
            
          // A relationship is deleted on its own only when neither end is in deleteMap; if either
          // end is, deleting that element already covers the relationship. Otherwise the target is
          // written to the delete section and queued in createMap, so writeCreatedElements must
          // run after this method for the target to be recreated.
          if (!deleteMap.containsKey(sourceId) && !deleteMap.containsKey(targetId)) { 
	          log.debug(CLASS_NAME, "writeDeletedElements()", "Deleting and recreating: " + targetId);
              
            managedElement 
              = (IDMLManagedElement)this.newCache.getConvertedObject(targetId, this.hostname, this.portNum);
			      this.book.addManagedElement(managedElement);
            // The delete section gets the element converted from the new cache, while the create
            // section gets the instance built during this run from allElementsMap; a target not
            // added this run is left out of createMap rather than put there as null.
            managedElement = (IDMLManagedElement)this.allElementsMap.get(targetId);
            if (managedElement != null) {
              this.createMap.put(targetId, managedElement); 
            }
              
            ArrayList relationships = this.newCache.getRelationships(targetId, this.hostname, this.portNum);
            for (int j=0; j<relationships.size(); j++) {
              relationship = (IDMLRelationship)relationships.get(j);
                
              String[] textArgs = {relationship.getType(), relationship.getSource(), relationship.getTarget()};
              String cacheKey = Utilities.formatText("Relationship={0}~{1}~{2}", textArgs);
              log.debug(CLASS_NAME, "writeDeletedElements()", "Add relationship key: " + cacheKey);
                
              // Both ends of every re-added relationship must also be written to the create
              // section, or the book would hold a relationship whose endpoints are not created.
              ensureIdIsInBook(relationship.getSource());
              ensureIdIsInBook(relationship.getTarget());
  
              this.createMap.put(cacheKey, relationship);              
            }
          } // if (!deleteMap.containsKey(sourceId) && !deleteMap.containsKey(targetId))
        } // else It's a relationship
      } // while (i.hasNext())
    
      // Mirrors the opening condition above, so a section is closed only when one was opened; an
      // empty deleteMap writes nothing to the book.
      if (numElements > 0) {
  	    closeSection();
      }
    }
    catch (Exception e) {     			
			log.exception(CLASS_NAME, "writeDeletedElements()", e);
			
      int retCode = 1;
			Object [] params = {this.fileName, this.dir, e.getLocalizedMessage()};
      throw new RAMDiscoveryLibraryException(e, "BOOK_WRITING_EXCEPTION", "com.ibm.ram.ccmdb.dla.resources.RAMResources", params, retCode);
    }
    finally {
      log.exit(CLASS_NAME, "writeDeletedElements()", null);
    }
  } // public void writeDeletedElements(Map deleteMap)

  /**
   * Closes the output stream if one is open and deletes the output file
   * represented by this object if one was created.
   */
  public void deleteFileIfExists() {
	      
    try {
      if (this.outStream != null) {
    		this.outStream.close();
      }
    }
    catch (IOException e) {
      log.exception(CLASS_NAME, "deleteFileIfExists()", e);
    }
	  
		File file = new File(this.fullyQualifiedBookName);       

    if (file.exists()) {
      file.delete();
     }
  } // public void deleteFileIfExists()
  
  /**
   * Returns true if elements have been written to an IDML book and false otherwise
   * @return boolean true if elements have been written and false otherwise
   */
  public boolean elementsWritten() {
		return this.elementsWritten;
  }
  
  /**
	 * Sets up the RAM specific information for the CDM SoftwareImage object to be added to the IDML book.
	 * @param guid the GUID associated with the SoftwareAsset object in RAM
	 * @param name the name given to the SoftwareAsset object in RAM
	 * @param version the version assigned to the asset in RAM
	 * @param sourceToken the source token to be used when uniquely identifying this asset
	 * @param assetUrl the URL to access the asset artifact associated with the asset represented by the object
	 * @param description text describing the asset
	 * @param lastModified the time/date the asset was last modified
	 */
  public static IDML_SoftwareImage createSoftwareImage(
			String guid, String name, String version, String sourceToken, String assetUrl, 
      String description, String lastModified){
  	
  	IDML_SoftwareImage idmlSoftwareImage = null;
  	
    // Do not localize the object ID
		String[] textArgs = {guid, version};
		// The id has the form GUID#asset#version, for example "g1#asset#2.0"; the caches and
		// createMap use it as their key, so changing the format makes every known asset look new.
		String id = Utilities.formatText("{0}#asset#{1}", textArgs);
    idmlSoftwareImage = new IDML_SoftwareImage(id);

    idmlSoftwareImage.setSourceToken(sourceToken);

    idmlSoftwareImage.setAttributeImageName(name);
    idmlSoftwareImage.setAttributeImageVersion(version);
    idmlSoftwareImage.setAttributeLabel(name);
    
    // Only add a non-blank description
    if (description != null && !description.trim().equals("")) {
      idmlSoftwareImage.setAttributeDescription(description);
	  } 
    
    // The asset's URL and last modification time were taken and never written, so the URL built
    // in addAsset did not reach the book.
    idmlSoftwareImage.addAttribute(new IDMLAttribute("cdm:URL", assetUrl));
    idmlSoftwareImage.addAttribute(new IDMLAttribute("cdm:LastModifiedTime", lastModified));
  	        
  	return idmlSoftwareImage;
  } // createSoftwareImage()
  
  /*
   * gets the source token for the book - RAM identifies assets by the GUID and version number
   */
  static String getSourceToken(AssetInformation asset) {
    // For GUID "g1" and version "2.0" this gives "g1,2.0".
    return asset.getGUID()+","+asset.getVersion();
  }
  
  /*
   * gets the URL to the actual location of the asset so that content can be retrieved if desired
   */
  static String getAssetURL(AssetInformation asset) {
	  try {
			Properties prop = Utilities.loadProperties();
			  
		  String baseUrl = prop.getProperty("com.ibm.ram.ccmdb.dla.url");
		  // If the property is missing, baseUrl is null and the URL starts with "null". A failure
		  // to load the properties returns an empty string, so the book is still written.
		  String url = baseUrl+"/RAMSecure/RAMAssetAccess.jsp?assetid="+asset.getGUID()+"&version="+asset.getVersion();
		
			return url;
		}
		catch (RAMDiscoveryLibraryException e) {
			log.exception(CLASS_NAME, "getAssetURL(asset)", e);
		  return "";
		}
  }
  
  /*
   * gets the URL to be associated with the DSL
   */
  static String getDSLURL() {
	  try {
			Properties prop = Utilities.loadProperties();
			  
		  String baseUrl = prop.getProperty("com.ibm.ram.ccmdb.dla.url");
		  String url = baseUrl+"/RAMSecure/RAMAssetAccess.jsp";

			return url;
		}
		catch (RAMDiscoveryLibraryException e) {
			log.exception(CLASS_NAME, "getDSLURL()", e);
			return "";
		}
  }
  
  /*
	 * Adds information about a relationship between two managed elements to the IDML book
   * @param relationshipName the name of the relationship
   * @param source the source of the relationship
   * @param target the target of the relationship
   */
  public void addRelationship(String relationshipName, IDMLManagedElement source, IDMLManagedElement target){
		IDMLRelationship relationship = createRelationship(relationshipName, source, target);
        		
		String[] textArgs = {relationshipName, source.getId(), target.getId()};
    String cacheKey = Utilities.formatText("Relationship={0}~{1}~{2}", textArgs);
      
    // If the relationship hasn't been processed already during this run, write it to book
    if (!this.newCache.contains(cacheKey)) {
			      
		  // If it's a refresh book, write all relationships, otherwise, only add new relationships
		  if (this.refresh || !this.currentCache.contains(cacheKey)) {
        ensureIdIsInBook(relationship.getSource());
        ensureIdIsInBook(relationship.getTarget());
              
        this.createMap.put(cacheKey, relationship);
      } // if (this.refresh || !this.currentCache.contains(cacheKey))

      // The key is recorded even when not written, so the next run treats it as known.
      this.newCache.addRelationship(cacheKey);
    } // if (!this.newCache.contains(cacheKey))
	} // public void addRelationship(String relationshipName, IDMLManagedElement source, IDMLManagedElement target)
	
	/**
	 * Sets up the RAM specific information for the CDM relationship to be added to the IDML book.
	 * @param relName the name of the relationship
	 * @param src the source of the relationship
	 * @param target the target of the relationship
	 * @return the relationship, or null if the relationship name is not supported
	 */
	public static IDMLRelationship createRelationship(String relName, IDMLManagedElement src, IDMLManagedElement target){
    IDMLRelationship relationship = null;
          
		// Only "storedOn" is supported; any other name yields null, which addRelationship would
		// then dereference.
		if(relName.equals("storedOn"))
   		relationship = new IDMLRelationshipStoredOn(src, target);
				
  	return relationship;
  } // public static IDMLRelationship createRelationship(String relName, IDMLManagedElement src, IDMLManagedElement target)
  
  /**
	 * Adds information about the Definitive Software Library associated with the RAM server to the book
   */
  public IDMLManagedElement addRepository(){
	  String[] textArgs = {this.hostname}; 
    // The DSL id depends only on the host name, so one repository element is created per host for
    // each run.
    String name = Utilities.formatText("RAMDSL - {0}", textArgs);
		IDML_DefinitiveSoftwareLibrary idmlRepository = createDSLRepository(name, this.hostname);
		
		String id = idmlRepository.getId();
    
    // If the repository hasn't been processed already during this run, write it to book
    if (!this.newCache.contains(id)) {
			
		  // If it's a refresh book, write the repository, otherwise, write the repository as a new element
      // if it is not in the current cache.
		  if (this.refresh || !this.currentCache.contains(id)) {
        this.createMap.put(id, idmlRepository);
      }
      
      this.newCache.addDefinitiveSoftwareLibrary(id, idmlRepository);
      this.allElementsMap.put(id, idmlRepository);
    } // if (!this.newCache.contains(id))
      	        
  	return idmlRepository;
  } // public IDMLManagedElement addRepository()
  
  /*
	 * Sets up the RAM Definitive Software Library information for the CDM Definitive Software Library object to be added to the IDML book.
	 * @param name the name of the DSL as written to the IDML book
	 * @param hostname the host name used to build the DSL identifier
   */
  public static IDML_DefinitiveSoftwareLibrary createDSLRepository(String name, String hostname){
  	
  	IDML_DefinitiveSoftwareLibrary idmlRepository = null;
  	
    // Do not localize the object ID
		String[] textArgs = {hostname};
		// The id has the form hostname#Repository, for example "srv1#Repository".
		String id = Utilities.formatText("{0}#Repository", textArgs);
    idmlRepository = new IDML_DefinitiveSoftwareLibrary(id);

    idmlRepository.setAttributeName(name);
    idmlRepository.setAttributeLabel(name);    
    idmlRepository.setAttributeDisplayName(name);
    
    idmlRepository.addAttribute(new IDMLAttribute("cdm:DSLName", getDSLURL()));
  	        
  	return idmlRepository;
  } // createDSLRepository()
}
