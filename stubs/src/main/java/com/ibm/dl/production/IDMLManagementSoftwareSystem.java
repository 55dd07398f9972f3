/*
 * Stand-in for the IdML toolkit (com.ibm.dl.*), which has no served package; it writes the IdML
 * book's XML itself. IDMLManagementSoftwareSystem is the program that wrote the book, written in
 * the book's source section; its label is its id and names the book.
 */
package com.ibm.dl.production;

public class IDMLManagementSoftwareSystem extends IDMLManagedElement {

	public IDMLManagementSoftwareSystem(String label) {
		super("cdm:process.ManagementSoftwareSystem", label);
	}
}
