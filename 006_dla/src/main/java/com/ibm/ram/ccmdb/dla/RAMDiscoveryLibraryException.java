package com.ibm.ram.ccmdb.dla;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * An error of the discovery library adapter: its message is read by key from a resource bundle,
 * and it carries the return code the adapter ends with.
 */
public class RAMDiscoveryLibraryException extends Exception {

  private static final long serialVersionUID = 1L;
  
  private int returnCode;
  
  /**
   * @param cause the error that caused this one, or null
   * @param key the key of the message in the bundle
   * @param bundle the name of the resource bundle
   * @param params the values of the message's {0}, {1}...
   * @param returnCode the return code the adapter ends with
   */
  public RAMDiscoveryLibraryException(Throwable cause, String key, String bundle, Object[] params, int returnCode) {
    // The message is formatted here. A missing bundle or key throws MissingResourceException from
    // this constructor instead.
    super(MessageFormat.format(ResourceBundle.getBundle(bundle).getString(key), params), cause);
    this.returnCode = returnCode;
  }
  
  public int getReturnCode() {
    return this.returnCode;
  }
}
