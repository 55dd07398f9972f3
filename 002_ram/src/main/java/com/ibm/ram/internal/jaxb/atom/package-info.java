/**
 * JAXB classes for the Atom 1.0 syndication format (RFC 4287); all elements are in the Atom
 * namespace.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.w3.org/2005/Atom", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package com.ibm.ram.internal.jaxb.atom;
