/*
 * Holds an x,y position that JAXB writes as two int attributes on the element.
 */
package com.ibm.ram.internal.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the Coordinates complex type: a position in the lifecycle diagram.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Coordinates")
public class Coordinates {

    /**
     * As primitives, both attributes are always written. When one is missing from the input, it
     * keeps the Java default of 0.
     */
    @XmlAttribute
    protected int x;
    @XmlAttribute
    protected int y;

    public int getX() {
        return x;
    }

    public void setX(int value) {
        this.x = value;
    }

    public int getY() {
        return y;
    }

    public void setY(int value) {
        this.y = value;
    }

}
