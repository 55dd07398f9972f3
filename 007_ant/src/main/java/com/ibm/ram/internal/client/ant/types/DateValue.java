package com.ibm.ram.internal.client.ant.types;

/**
 * A value of a date attribute, as the repository writes dates.
 */
public class DateValue extends Value {
}
