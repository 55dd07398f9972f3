/*
 * Stand-in for the IdML toolkit (com.ibm.dl.*), which has no served package; it writes the IdML
 * book's XML itself. IDMLBook writes one book: the root with the program that wrote it (the MSS),
 * then an operation set holding create, delete, modify and refresh operations, which hold the
 * elements and relationships. A call out of that order (an element with no operation open, a
 * close with nothing of that kind open) throws IllegalStateException, so the book stays well-formed.
 */
package com.ibm.dl.production;

import com.ibm.dl.production.utils.OutputStreamBookWriter;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class IDMLBook {

	static final String INDENT_UNIT = "  ";

	private static final String ROOT = "idml:idml";
	private static final String OPERATION_SET = "idml:operationSet";
	private static final String CREATE = "idml:create";
	private static final String DELETE = "idml:delete";
	private static final String MODIFY = "idml:modify";
	private static final String REFRESH = "idml:refresh";

	private IDMLManagementSoftwareSystem source;
	private Timestamp timestamp;
	private String cdmVersion;
	private boolean refresh;
	private String idmlVersion;
	private boolean indent = false;

	private OutputStreamBookWriter writer;
	// the elements open in the book, innermost first
	private LinkedList<String> open = new LinkedList<String>();

	private IDMLBook() {
	}

	/**
	 * @param source the program that writes the book
	 * @param timestamp the time the book is written, which is part of its name
	 * @param unused the callers pass null; this stand-in does not use it
	 * @param cdmVersion written as the root's cdm:version
	 * @param refresh true for a refresh book
	 * @param idmlVersion written as the root's idml:version
	 */
	public static IDMLBook create(IDMLManagementSoftwareSystem source, Timestamp timestamp, Object unused,
			String cdmVersion, boolean refresh, String idmlVersion) {
		IDMLBook book = new IDMLBook();
		book.source = source;
		book.timestamp = timestamp;
		book.cdmVersion = cdmVersion;
		book.refresh = refresh;
		book.idmlVersion = idmlVersion;
		return book;
	}

	/**
	 * @param indent true to write one element a line, indented
	 */
	public void setIndent(boolean indent) {
		this.indent = indent;
	}

	/**
	 * The book's file name: the MSS label, the time in UTC, ".refresh" for a refresh book, ".xml".
	 * @param flag the callers pass false; this stand-in gives the same name either way
	 */
	public String getBookName(boolean flag) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return source.getId() + "." + format.format(timestamp) + (refresh ? ".refresh" : "") + ".xml";
	}

	/**
	 * Starts the book: the XML declaration, the root and the source section with the MSS.
	 */
	public void openBook(OutputStreamBookWriter writer) throws IOException {
		if (this.writer != null) {
			throw new IllegalStateException("the book is already open");
		}
		this.writer = writer;
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.append(newline());
		out.append('<').append(ROOT);
		out.append(" xmlns:idml=\"http://www.ibm.com/xmlns/swg/idml\"");
		out.append(" xmlns:cdm=\"http://www.ibm.com/xmlns/swg/cdm\"");
		out.append(" idml:version=\"").append(escape(idmlVersion)).append('"');
		out.append(" cdm:version=\"").append(escape(cdmVersion)).append('"');
		out.append(" refresh=\"").append(refresh).append('"');
		out.append(" timestamp=\"").append(formatTime(timestamp)).append("\">").append(newline());
		open.addFirst(ROOT);
		out.append(indent()).append("<idml:source>").append(newline());
		open.addFirst("idml:source");
		appendElement(out, source);
		open.removeFirst();
		out.append(indent()).append("</idml:source>").append(newline());
		writer.write(out);
	}

	public void openOperationSet(String id) throws IOException {
		requireOpen(ROOT);
		openElement(OPERATION_SET, " opid=\"" + escape(id) + "\"");
	}

	public void openRefreshOperation(Timestamp time) throws IOException {
		requireOpen(OPERATION_SET);
		openOperation(REFRESH, time);
	}

	/**
	 * Opens a create operation, in the operation set or in a refresh operation.
	 */
	public void openCreateOperation(Timestamp time) throws IOException {
		if (!OPERATION_SET.equals(open.peek())) {
			requireOpen(REFRESH);
		}
		openOperation(CREATE, time);
	}

	public void openDeleteOperation(Timestamp time) throws IOException {
		requireOpen(OPERATION_SET);
		openOperation(DELETE, time);
	}

	public void openModifyOperation(Timestamp time) throws IOException {
		requireOpen(OPERATION_SET);
		openOperation(MODIFY, time);
	}

	/**
	 * Closes the innermost operation.
	 */
	public void closeOperation() throws IOException {
		String name = open.peek();
		if (!CREATE.equals(name) && !DELETE.equals(name) && !MODIFY.equals(name) && !REFRESH.equals(name)) {
			throw new IllegalStateException("no operation is open, the innermost open element is " + name);
		}
		closeElement();
	}

	public void closeOperationSet() throws IOException {
		requireOpen(OPERATION_SET);
		closeElement();
	}

	/**
	 * Ends the book and flushes it; the caller closes the stream.
	 */
	public void closeBook() throws IOException {
		requireOpen(ROOT);
		closeElement();
		writer.flush();
	}

	/**
	 * Adds an element to the open create, delete or modify operation.
	 */
	public void addManagedElement(IDMLManagedElement element) throws IOException {
		requireOperation();
		StringBuilder out = new StringBuilder();
		appendElement(out, element);
		writer.write(out);
	}

	/**
	 * Adds relationships (IDMLRelationship) to the open create, delete or modify operation.
	 */
	public void addRelationshipList(List relationships) throws IOException {
		requireOperation();
		StringBuilder out = new StringBuilder();
		for (Object o : relationships) {
			IDMLRelationship relationship = (IDMLRelationship)o;
			out.append(indent()).append("<cdm:").append(relationship.getType());
			out.append(" source=\"").append(escape(relationship.getSource())).append('"');
			out.append(" target=\"").append(escape(relationship.getTarget())).append("\"/>").append(newline());
		}
		writer.write(out);
	}

	private void requireOperation() {
		String name = open.peek();
		if (!CREATE.equals(name) && !DELETE.equals(name) && !MODIFY.equals(name)) {
			throw new IllegalStateException("no create, delete or modify operation is open");
		}
	}

	private void requireOpen(String name) {
		if (writer == null) {
			throw new IllegalStateException("the book is not open");
		}
		if (!name.equals(open.peek())) {
			throw new IllegalStateException(name + " is not the innermost open element, " + open.peek() + " is");
		}
	}

	private void openOperation(String name, Timestamp time) throws IOException {
		openElement(name, " timestamp=\"" + formatTime(time) + "\"");
	}

	private void openElement(String name, String attributes) throws IOException {
		writer.write(indent() + "<" + name + attributes + ">" + newline());
		open.addFirst(name);
	}

	private void closeElement() throws IOException {
		String name = open.removeFirst();
		writer.write(indent() + "</" + name + ">" + newline());
	}

	private void appendElement(StringBuilder out, IDMLManagedElement element) {
		String indent = indent();
		out.append(indent).append('<').append(element.getElementName());
		out.append(" id=\"").append(escape(element.getId())).append('"');
		if (element.getSourceToken() != null) {
			out.append(" sourceToken=\"").append(escape(element.getSourceToken())).append('"');
		}
		if (element.getAttributes().isEmpty()) {
			out.append("/>").append(newline());
			return;
		}
		out.append('>').append(newline());
		for (IDMLAttribute attribute : element.getAttributes()) {
			out.append(indent).append(this.indent ? INDENT_UNIT : "");
			out.append('<').append(attribute.getName()).append('>').append(escape(attribute.getValue()));
			out.append("</").append(attribute.getName()).append('>').append(newline());
		}
		out.append(indent).append("</").append(element.getElementName()).append('>').append(newline());
	}

	private String indent() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; indent && i < open.size(); i++) {
			s.append(INDENT_UNIT);
		}
		return s.toString();
	}

	private String newline() {
		return indent ? "\n" : "";
	}

	private static String formatTime(Timestamp time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(time);
	}

	/**
	 * Escapes text for an XML attribute or element; null is written as empty text.
	 */
	static String escape(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<': s.append("&lt;"); break;
			case '>': s.append("&gt;"); break;
			case '&': s.append("&amp;"); break;
			case '"': s.append("&quot;"); break;
			default: s.append(c);
			}
		}
		return s.toString();
	}
}
