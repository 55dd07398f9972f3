package com.ibm.ram.internal.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the Error complex type: the body of a failed REST request, with the HTTP
 * status, the message and the stack trace of the cause.
 * 
 * <p>Within this package the name hides java.lang.Error.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Error", propOrder = {
    "message",
    "trace"
})
public class Error {

    // Absent message reads as null.
    protected String message;
    @XmlElement(name = "trace")
    protected List<ErrorTraceElement> trace;
    // A primitive int, so it is always written, and a document without it reads as 0.
    @XmlAttribute
    protected int statusCode;

    /**
     * One frame of the stack trace.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "ErrorTraceElement")
    public static class ErrorTraceElement {

        /**
         * The XML names differ from the field names because "class" cannot be a Java field name.
         */
        @XmlAttribute(name = "class")
        protected String className;
        @XmlAttribute(name = "method")
        protected String methodName;
        @XmlAttribute(name = "file")
        protected String fileName;
        /**
         * A primitive int, so it is always written, and an absent line attribute reads as 0.
         */
        @XmlAttribute(name = "line")
        protected int lineNumber;

        // needed by JAXB and the JSON reader
        protected ErrorTraceElement() {
        }

        /**
         * No argument is checked; a null string leaves its attribute out of the XML.
         */
        public ErrorTraceElement(String className, String methodName, String fileName, int lineNumber) {
            this.className = className;
            this.methodName = methodName;
            this.fileName = fileName;
            this.lineNumber = lineNumber;
        }

    }

    public void setMessage(String value) {
        this.message = value;
    }

    /**
     * Gets the live list of stack frames, outermost call last.
     */
    public List<ErrorTraceElement> getTrace() {
        // Created on first use and returned live, so JAXB and callers add frames directly to this
        // list.
        if (trace == null) {
            trace = new ArrayList<ErrorTraceElement>();
        }
        return this.trace;
    }

    public void setStatusCode(int value) {
        this.statusCode = value;
    }

}
