package com.ibm.ram.ccmdb.dla.log;

import com.ibm.management.soa.log.ILTWrapper;
import com.ibm.ram.ccmdb.dla.RAMConstants;

/**
 * Hands out the discovery library adapter's logger.
 */
public class RAMLogger {

  /**
   * A single logger, created when RAMLogger is first used. The message keys it logs must be in the
   * RAMResources bundle.
   */
  private static final ILTWrapper logger = new ILTWrapper("com.ibm.ram.ccmdb.dla", RAMConstants.RESOURCES); //$NON-NLS-1$
  
  /**
   * @return the logger, whose info messages come from the RAMResources bundle
   */
  public static ILTWrapper getLogger() {
    return logger;
  }
}
