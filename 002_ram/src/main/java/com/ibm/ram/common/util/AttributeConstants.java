package com.ibm.ram.common.util;

/**
 * Names of the custom attribute types. The String constants equal the names of the
 * {@link Type} values.
 */
public class AttributeConstants {

	public static final String TEXT = "text"; //$NON-NLS-1$
	public static final String BOOLEAN = "bool"; //$NON-NLS-1$
	public static final String DATE = "date"; //$NON-NLS-1$
	public static final String LINK = "link"; //$NON-NLS-1$
	public static final String NUMBER = "number"; //$NON-NLS-1$
	public static final String USER = "user"; //$NON-NLS-1$
	public static final String XML = "xml"; //$NON-NLS-1$
	public static final String RESOURCE = "resource"; //$NON-NLS-1$
	/**
	 * An attribute whose values are entered freely, without a defined type.
	 */
	public static final String SELF_DEFINED = "selfDefined"; //$NON-NLS-1$

	/**
	 * Attribute types.
	 */
	public enum Type {
		/**
		 * The value names must stay equal to the String constants above; SELF_DEFINED has no value
		 * here.
		 */
		text, bool, date, link, number, user, xml, resource
	}
}
