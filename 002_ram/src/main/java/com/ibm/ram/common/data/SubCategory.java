package com.ibm.ram.common.data;

/**
 * A category below another category; it may have sub-categories of its own.
 */
public class SubCategory extends Category {
}
