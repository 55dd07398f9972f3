/*
 * Stand-in for the IBM JSF widget library (com.ibm.faces.*), which cannot be had.
 * NumberConverterEx converts between text and numbers in the view's locale; the standard
 * number converter does the work.
 */
package com.ibm.faces.converter;

import javax.faces.convert.NumberConverter;

public class NumberConverterEx extends NumberConverter {
}
