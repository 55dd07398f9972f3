package com.ibm.ram.internal.jaxb.util;

/**
 * Says which properties of an artifact are loaded (JAXBRichLinksUtil) or taken over by a partial
 * update (JAXButil.partialUpdate). Each flag is chosen when the options are made.
 */
public class ArtifactPropOptions {

	/**
	 * The flags are final, so one instance can be shared without one caller changing what another
	 * loads.
	 */
	private final boolean content;
	private final boolean mimeType;
	private final boolean reference;
	private final boolean size;
	private final boolean subject;
	private final boolean title;

	/**
	 * The order is content, mimeType, reference, size, subject, title; all are booleans, so
	 * swapped arguments still compile.
	 */
	public ArtifactPropOptions(boolean content, boolean mimeType, boolean reference, boolean size, boolean subject, boolean title) {
		this.content = content;
		this.mimeType = mimeType;
		this.reference = reference;
		this.size = size;
		this.subject = subject;
		this.title = title;
	}

	public boolean shouldLoadContent() {
		return content;
	}

	public boolean shouldLoadMimeType() {
		return mimeType;
	}

	public boolean shouldLoadReference() {
		return reference;
	}

	public boolean shouldLoadSize() {
		return size;
	}

	/**
	 * The subject of an artifact is its label and description.
	 */
	public boolean shouldLoadSubject() {
		return subject;
	}

	/**
	 * The title of an artifact is its name.
	 */
	public boolean shouldLoadTitle() {
		return title;
	}

}
