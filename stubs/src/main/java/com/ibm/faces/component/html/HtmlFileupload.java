/*
 * Stand-in for the IBM JSF widget library (com.ibm.faces.*), which cannot be had.
 * HtmlFileupload (hx:fileupload) is a file input, drawn by the standard file input renderer
 * (the form needs enctype="multipart/form-data" and the faces servlet a multipart config).
 * On a post it reads the servlet 3 Part named by its client id: when a file was chosen its
 * local value becomes a ContentElement (the bytes and a temporary file) and getFilename() gives
 * the file's name; when none was chosen the local value is null. Like the standard file input
 * it is left out of the saved view, so the bytes never go into the view state.
 */
package com.ibm.faces.component.html;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import javax.faces.FacesException;
import javax.faces.component.html.HtmlInputFile;
import javax.faces.context.FacesContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import com.ibm.faces.fileupload.util.ContentElement;

public class HtmlFileupload extends HtmlInputFile {

	private String filename;

	/**
	 * The name (without any folder) of the file posted with this request, or null.
	 */
	public String getFilename() {
		return filename;
	}

	/**
	 * Sets the file name, as a post does; null forgets the file posted.
	 */
	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void decode(FacesContext context) {
		filename = null;
		setTransient(true);
		Part part = null;
		Object request = context.getExternalContext().getRequest();
		if (request instanceof HttpServletRequest) {
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			String contentType = httpRequest.getContentType();
			if (contentType != null && contentType.toLowerCase(Locale.ENGLISH).startsWith("multipart/")) { //$NON-NLS-1$
				try {
					part = httpRequest.getPart(getClientId(context));
				} catch (ServletException e) {
					throw new FacesException(e);
				} catch (IOException e) {
					throw new FacesException(e);
				}
			}
		}
		String name = part == null ? null : part.getSubmittedFileName();
		if (name == null || name.length() == 0) {
			resetValue();
			return;
		}
		filename = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		try {
			setSubmittedValue(store(part, filename));
		} catch (IOException e) {
			throw new FacesException(e);
		}
	}

	private static ContentElement store(Part part, String filename) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = part.getInputStream();
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		part.delete();
		byte[] content = bytes.toByteArray();
		int dot = filename.lastIndexOf('.');
		File file = File.createTempFile("upload", dot > 0 ? filename.substring(dot) : null); //$NON-NLS-1$
		file.deleteOnExit();
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(content);
		} finally {
			out.close();
		}
		return new ContentElement(content, file.getAbsolutePath());
	}

	/** The posted ContentElement is the value as it is. */
	protected Object getConvertedValue(FacesContext context, Object submittedValue) {
		return submittedValue;
	}
}
