// Stand-in for the OSLC asset model (package org.melmezo.asset.internal), which has no served
// package; written from its callers in part 002.
/**
 * JAXB classes of the OSLC asset model; elements are in the OSLC asset namespace unless a field
 * names another one (Dublin Core terms, RDF, the RAM internal namespace).
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "http://open-services.net/ns/asset#", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package org.melmezo.asset.internal;
