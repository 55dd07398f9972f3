package com.ibm.ram.ccmdb.dla;

/**
 * Constants shared by the discovery library adapter's classes.
 */
public interface RAMConstants {

  /**
   * The parameters logged on entry to a method that takes none.
   */
  public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
  
  /**
   * The resource bundle of the adapter's messages.
   */
  public static final String RESOURCES = "com.ibm.ram.ccmdb.dla.resources.RAMResources";
}
