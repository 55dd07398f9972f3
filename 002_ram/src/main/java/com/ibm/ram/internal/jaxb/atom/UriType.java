package com.ibm.ram.internal.jaxb.atom;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the Atom uriType. The project refers to it only by its class (for the JSON
 * adapters), so it declares no properties.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "uriType")
public class UriType {

}
