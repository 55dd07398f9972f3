package com.ibm.ram.ccmdb.dla.util;

import com.ibm.ram.ccmdb.dla.RAMConstants;
import com.ibm.ram.ccmdb.dla.RAMDiscoveryLibraryException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Properties;

/**
 * Text and settings helpers of the discovery library adapter.
 */
public class Utilities {

  /**
   * The system property naming the adapter's properties file. Without it the example file
   * ramdla.properties on the class path is read.
   */
  public static final String PROPERTIES_FILE = "com.ibm.ram.ccmdb.dla.properties"; //$NON-NLS-1$
  
  private static final String DEFAULT_PROPERTIES = "/ramdla.properties"; //$NON-NLS-1$
  
  /**
   * Fills {0}, {1}... of the pattern with the arguments.
   */
  public static String formatText(String pattern, String[] args) {
    // The cast hands the array over as the arguments themselves, not as one argument.
    return MessageFormat.format(pattern, (Object[])args);
  }
  
  /**
   * Loads the adapter's properties; a system property of the same name as one in the file wins.
   */
  public static Properties loadProperties() throws RAMDiscoveryLibraryException {
    String file = System.getProperty(PROPERTIES_FILE);
    String name = file != null ? file : DEFAULT_PROPERTIES;
    InputStream in = null;
    try {
      in = file != null ? new FileInputStream(file) : Utilities.class.getResourceAsStream(DEFAULT_PROPERTIES);
      if (in == null) {
        // getResourceAsStream gives null rather than throwing, so a missing default file ends in
        // the same PROPERTIES_NOT_LOADED error.
        throw new FileNotFoundException(name);
      }
      Properties prop = new Properties();
      prop.load(in);
      
      // Only keys already in the file can be overridden. A system property the file does not name
      // is not added.
      Iterator i = prop.keySet().iterator();
      while (i.hasNext()) {
        String key = (String)i.next();
        String value = System.getProperty(key);
        if (value != null) {
          prop.setProperty(key, value);
        }
      }
      return prop;
    }
    catch (IOException e) {
      Object[] params = {name, e.getLocalizedMessage()};
      throw new RAMDiscoveryLibraryException(e, "PROPERTIES_NOT_LOADED", RAMConstants.RESOURCES, params, 1);
    }
    finally {
      if (in != null) {
        try {
          in.close();
        }
        catch (IOException e) {
          // nothing was written
        }
      }
    }
  }
}
