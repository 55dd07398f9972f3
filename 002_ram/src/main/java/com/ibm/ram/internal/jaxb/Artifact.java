package com.ibm.ram.internal.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

import org.melmezo.asset.internal.ResourceRef;

/**
 * <p>Java class for the Artifact complex type: a file, folder or URL of an asset. The name is
 * the last segment and path the folder it sits in, without a leading slash; content holds the
 * URL its bytes are read from.
 * 
 * <pre>
 * &lt;complexType name="Artifact">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="path" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="label" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="description" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="mimeType" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="size" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="type" type="{}ArtifactType" minOccurs="0"/>
 *         &lt;element name="reference" type="{}ArtifactReference" minOccurs="0"/>
 *         &lt;element name="content" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="lastModified" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="href" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="etag" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Artifact", propOrder = {
    "name",
    "path",
    "label",
    "description",
    "mimeType",
    "size",
    "type",
    "reference",
    "content",
    "lastModified"
})
public class Artifact {

    @XmlElement(required = true)
    protected String name;
    protected String path;
    protected String label;
    protected String description;
    protected String mimeType;
    // A primitive, so size is 0 unless set and is always written.
    protected long size;
    protected ArtifactType type;
    protected ArtifactReference reference;
    protected String content;
    protected XMLGregorianCalendar lastModified;
    @XmlAttribute
    protected String href;
    @XmlAttribute
    protected String etag;

    public Artifact() {
    	// empty constructor
    }

    /**
     * Builds the JAXB form from an OSLC artifact. The OSLC title is the path of the file in the
     * asset, for example "/docs/a.txt" gives path "docs" and name "a.txt"; about becomes the href
     * and the content resource the content URL. OSLC artifacts are files.
     */
    public Artifact(org.melmezo.asset.internal.Artifact oslcArtifact) {
    	String title = oslcArtifact.getTitle();
    	// With a null title, name and path stay null.
    	if (title != null) {
    		// Only one leading slash is dropped. For example, "//a" becomes "/a", which gives name
    		// "a" and path "".
    		if (title.startsWith("/")) { //$NON-NLS-1$
    			title = title.substring(1);
    		}
    		// The split is at the last slash. "docs/sub/a.txt" gives path "docs/sub" and name
    		// "a.txt"; "a.txt" has no slash and gives path "" and name "a.txt".
    		int idx = title.lastIndexOf('/');
    		setName(title.substring(idx + 1));
    		setPath(idx == -1 ? "" : title.substring(0, idx)); //$NON-NLS-1$
    	}
    	setHref(oslcArtifact.getAbout());
    	// content stays null when the OSLC artifact has no content resource.
    	if (oslcArtifact.getContent() != null) {
    		setContent(oslcArtifact.getContent().getResource());
    	}
    	// size is not set here and stays 0.
    	setType(ArtifactType.FILE);
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String value) {
        this.path = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String value) {
        this.label = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String value) {
        this.mimeType = value;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long value) {
        this.size = value;
    }

    public ArtifactType getType() {
        return type;
    }

    public void setType(ArtifactType value) {
        this.type = value;
    }

    public ArtifactReference getReference() {
        return reference;
    }

    public void setReference(ArtifactReference value) {
        this.reference = value;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String value) {
        this.content = value;
    }

    public XMLGregorianCalendar getLastModified() {
        return lastModified;
    }

    public void setLastModified(XMLGregorianCalendar value) {
        this.lastModified = value;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String value) {
        this.href = value;
    }

    // etag has no getter. Field access still marshals it.
    public void setEtag(String value) {
        this.etag = value;
    }

    /**
     * @return the corresponding OSLC artifact: the title is "path/name" (just the name when the
     * path is empty), about is the href and the content URL becomes the content resource. The
     * caller may replace about and content with OSLC URLs.
     */
    public org.melmezo.asset.internal.Artifact toOSLCArtifact() {
    	org.melmezo.asset.internal.Artifact to = new org.melmezo.asset.internal.Artifact();
    	// A null or empty path gives only the name, with no leading slash.
    	if (path == null || path.length() == 0) {
    		to.setTitle(name);
    	} else {
    		// A trailing slash is not doubled, so "docs/" or "docs" with "a.txt" gives
    		// "docs/a.txt". For a name without a slash, the constructor parses this back to the
    		// same path and name.
    		to.setTitle(path.endsWith("/") ? path + name : path + "/" + name); //$NON-NLS-1$ //$NON-NLS-2$
    	}
    	to.setAbout(href);
    	if (content != null) {
    		to.setContent(new ResourceRef(content));
    	}
    	return to;
    }

}
