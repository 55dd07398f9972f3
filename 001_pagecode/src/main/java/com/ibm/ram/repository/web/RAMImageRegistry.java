package com.ibm.ram.repository.web;

import javax.faces.context.FacesContext;

import com.ibm.ram.repository.web.bundles.WebMessages;

/**
 * The web pages' icons, known by number. Image <i>n</i> is <code>/images/icon<i>n</i>.gif</code> under the
 * web application, and its hover text is the bundle key <code>image_hover_<i>n</i></code> (empty when the
 * bundle has none). File icons are chosen by file extension.
 */
public class RAMImageRegistry {

	private static final String IMAGE_FOLDER = "/images/"; //$NON-NLS-1$

	/**
	 * @return the path of image <code>id</code>, relative to the web application
	 */
	public static String getImagePath(int id) {
		// Example: id 12 gives "/images/icon12.gif". getImageHoverText(String) parses this exact
		// form back, so the two must change together.
		return IMAGE_FOLDER + "icon" + id + ".gif"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the path of image <code>id</code> with the web application's context path, for HTML written
	 *         outside a component
	 */
	public static String getAbsoluteImagePath(int id) {
		// Must run during a JSF request. Outside one, FacesContext.getCurrentInstance() is null.
		return FacesContext.getCurrentInstance().getExternalContext().getRequestContextPath() + getImagePath(id);
	}

	public static String getImageHoverText(int id) {
		return WebMessages.getStringWithDefault("image_hover_" + id, "", null); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param path
	 *            a path given by {@link #getImagePath(int)}
	 * @return the hover text of that image
	 */
	public static String getImageHoverText(String path) {
		if (path != null && path.startsWith(IMAGE_FOLDER + "icon") && path.endsWith(".gif")) { //$NON-NLS-1$ //$NON-NLS-2$
			try {
				// The number sits between "/images/icon" (IMAGE_FOLDER plus 4 characters) and the
				// 4-character ".gif". "/images/icon12.gif" yields 12, and "/images/iconx.gif"
				// falls through to "".
				return getImageHoverText(Integer.parseInt(path.substring(IMAGE_FOLDER.length() + 4, path.length() - 4)));
			} catch (NumberFormatException e) {
				// not a numbered image
			}
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * @param extension
	 *            a file's extension, without the dot
	 * @return the path of the icon for files of that kind
	 */
	public static String getFileImagePath(String extension) {
		// Lowercased so "GIF" and "gif" share one icon. A null extension throws
		// NullPointerException.
		return IMAGE_FOLDER + "file_" + extension.toLowerCase() + ".gif"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
