/*
 * Stand-in for the IBM JSF widget library (com.ibm.faces.*), which cannot be had.
 * HtmlDataTableEx (hx:dataTableEx) is a data table; the standard data table and its renderer
 * do all its work (rows, paging through first/rows, row data).
 */
package com.ibm.faces.component.html;

import javax.faces.component.html.HtmlDataTable;

public class HtmlDataTableEx extends HtmlDataTable {
}
