// Stand-in for the OSLC asset model (package org.melmezo.asset.internal.util), which has no
// served package; written from its callers in part 002.
package org.melmezo.asset.internal.util;

/**
 * Base of com.ibm.ram.internal.jaxb.util.RestUrls. Every constant the project reads is declared
 * by that subclass, so this class declares none.
 */
public class RestUrls {

}
