package com.ibm.ram.internal.jaxb;

import com.ibm.ram.common.data.exception.RAMRuntimeException;
import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.internal.jaxb.util.AssetPropOptions;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;
import com.ibm.ram.internal.jaxb.util.JAXButil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.datatype.XMLGregorianCalendar;

import org.melmezo.asset.internal.Relation;
import org.melmezo.asset.internal.ResourceRef;

/**
 * <p>Java class for Asset complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Asset">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="id" type="{http://www.omg.org/ras/v2.2}AssetID"/>
 *         &lt;element ref="{http://purl.org/dc/elements/1.1/}title"/>
 *         &lt;element name="type" type="{}Link"/>
 *         &lt;element name="state" type="{}Link"/>
 *         &lt;element name="action" type="{}Link" minOccurs="0"/>
 *         &lt;element name="owner" type="{}Link" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="community" type="{}Link"/>
 *         &lt;element ref="{http://purl.org/dc/elements/1.1/}subject" minOccurs="0"/>
 *         &lt;element ref="{http://purl.org/dc/elements/1.1/}description" minOccurs="0"/>
 *         &lt;element name="avgRating" type="{http://www.w3.org/2001/XMLSchema}double" default="-1" minOccurs="0"/>
 *         &lt;element name="ratings" type="{}Link" minOccurs="0"/>
 *         &lt;element name="relationship" type="{}RelationshipLink" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="artifact" type="{}Link" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="forums" type="{}Link" minOccurs="0"/>
 *         &lt;element name="category" type="{}Link" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="tag" type="{}Link" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="htmlRef" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="stateHistory" type="{}Link" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="lifecycle" type="{}Link" minOccurs="0"/>
 *         &lt;element name="content" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="attributeValue" type="{}AttributeValue" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="lastModified" type="{http://www.w3.org/2001/XMLSchema}dateTime"/>
 *       &lt;/sequence>
 *       &lt;attribute name="dbid" type="{http://www.w3.org/2001/XMLSchema}int" default="-1" />
 *       &lt;attribute name="managementStyle" type="{http://www.w3.org/2001/XMLSchema}int" default="0" />
 *       &lt;attribute name="revisionCount" type="{http://www.w3.org/2001/XMLSchema}int" default="0" />
 *       &lt;attribute name="etag" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="href" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute ref="{http://www.w3.org/XML/1998/namespace}base"/>
 *       &lt;attribute ref="{http://www.w3.org/XML/1998/namespace}lang"/>
 *       &lt;attribute ref="{http://www.w3.org/XML/1998/namespace}space" default="preserve"/>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *  
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Asset", propOrder = {
    "id",
    "title",
    "type",
    "state",
    "action",
    "owners",
    "community",
    "subject",
    "description",
    "avgRating",
    "ratings",
    "relationships",
    "artifacts",
    "forums",
    "categories",
    "tags",
    "htmlRef",
    "stateHistories",
    "lifecycle",
    "content",
    "attributeValues",
    "lastModified"
})
public class Asset {

    @XmlElement(namespace = "http://www.omg.org/ras/v2.2", required = true, type = AssetID.class)
    protected AssetID id;
    @XmlElement(namespace = "http://purl.org/dc/elements/1.1/", required = true)
    protected SimpleLiteral title;
    @XmlElement(required = true, type = Link.class)
    protected Link<AssetType> type;
    @XmlElement(required = true, type = Link.class)
    protected Link<State> state;
    @XmlElement(type = Link.class)
    protected Link<Action> action;
    @XmlElement(name = "owner", required = true, type = Link.class)
    protected List<Link<User>> owners;
    @XmlElement(required = true, type = Link.class)
    protected Link<Community> community;
    @XmlElement(namespace = "http://purl.org/dc/elements/1.1/", required = true)
    protected SimpleLiteral subject;
    @XmlElement(namespace = "http://purl.org/dc/elements/1.1/")
    protected SimpleLiteral description;
    @XmlElement(defaultValue = "-1")
    protected Double avgRating;
    protected Link ratings;
    @XmlElement(name = "relationship", required = true)
    protected List<RelationshipLink> relationships;
    @XmlElement(name = "artifact", required = true, type = Link.class)
    protected List<Link<Artifact>> artifacts;
    protected Link forums;
    @XmlElement(name = "category", required = true, type = Link.class)
    protected List<Link<Category>> categories;
    @XmlElement(name = "tag", required = true)
    protected List<Link> tags;
    protected String htmlRef;
    @XmlElement(name = "stateHistory", required = true, type = Link.class)
    protected List<Link<StateHistory>> stateHistories;
    @XmlElement(type = Link.class)
    protected Link<Lifecycle> lifecycle;
    @XmlElement(required = true)
    protected String content;
    @XmlElement(name = "attributeValue", required = true)
    protected List<AttributeValue> attributeValues;
    @XmlElement(required = true)
    protected XMLGregorianCalendar lastModified;
    @XmlAttribute
    protected Integer dbid;
    @XmlAttribute
    protected Integer managementStyle;
    @XmlAttribute
    protected Integer revisionCount;
    @XmlAttribute
    protected String etag;
    @XmlAttribute
    protected String href;
    @XmlAttribute(namespace = "http://www.w3.org/XML/1998/namespace")
    protected String base;
    @XmlAttribute(namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String lang;
    @XmlAttribute(namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String space;

    public Asset() {
    	// empty constructor
    }

    // Builds the JAXB form from an OSLC asset. The OSLC id must be set, or a RAMRuntimeException
    // is thrown before any field is copied. A missing GUID is generated and written back into the
    // source asset's id, so the caller's object is changed as a side effect.
    public Asset(org.melmezo.asset.internal.Asset oslcAsset) {
    	if (oslcAsset.getId()==null) {
    		throw new RAMRuntimeException("Could not copy the asset pojo : ID is null"); //$NON-NLS-1$
    	}
    	//Create GUID if null
    	String guid = oslcAsset.getId().getGUID();
    	// Only a null GUID triggers generation; an empty string is kept as it is.
    	if (guid == null) {
    		oslcAsset.getId().setGUID(UniqueIDGenerator.getUniqueID());
    	}
		// The id is copied into a new AssetID here, after the GUID has been filled in, so the copy
		// never holds a null GUID.
		setId(new AssetID(oslcAsset.getId()));
    	setBase(oslcAsset.getBase());
    	setEtag(oslcAsset.getEtag());
    	setCommunity(JAXBLinksUtil.getLink(oslcAsset.getRAMCommunity()));
    	setDescription(JAXButil.getSimpleLiteral(oslcAsset.getDescription()));
    	setLastModified(JAXButil.getXMLCalendar(oslcAsset.getModified()));
    	setState(JAXBLinksUtil.getLink(oslcAsset.getState()));
    	setSubject(JAXButil.getSimpleLiteral(oslcAsset.getSubject()));
    	setTitle(JAXButil.getSimpleLiteral(oslcAsset.getTitle()));
    	setType(JAXBLinksUtil.getLink(oslcAsset.getType()));
    	// This runs after id, type and the other fields are set because the href is derived from
    	// this object. Moving it earlier could build the href from an incomplete asset.
    	setHref(JAXBLinksUtil.getAssetHref(this));
       	// The etag is set a second time with the same value as the earlier call, so this has no
       	// further effect.
       	setEtag(oslcAsset.getEtag());
       	// A numeric etag also becomes the revision count, for example "7" gives a count of 7. A
       	// non-numeric etag is ignored and leaves the count unset, so getRevisionCount returns 0.
       	if (oslcAsset.getEtag()!=null) {
       		try {
       			setRevisionCount(Integer.parseInt(oslcAsset.getEtag()));
       		} catch (NumberFormatException e) { }
       	}
    	if (oslcAsset.getHtmlRef()!=null) {
    		setHtmlRef(oslcAsset.getHtmlRef().getResource());
    	}
    	// Artifacts without an about URL get one built from the asset's about and the artifact
    	// title. For example, about "x" and title "a.txt" give "x/artifacts/a.txt". This also
    	// writes into the source artifact.
    	for (org.melmezo.asset.internal.Artifact oslcArtifact : oslcAsset.getArtifacts()) {
    		if (oslcArtifact.getAbout()==null) {
    			oslcArtifact.setAbout(oslcAsset.getAbout() + "/" + "artifacts" + "/" + oslcArtifact.getTitle());
    		}
        	Artifact artifact = new Artifact(oslcArtifact);
        	Link<Artifact> artifactRef = JAXBLinksUtil.getLink(artifact.getName(), artifact.getHref(), artifact);
        	getArtifacts().add(artifactRef);
    	}
    	// OSLC contributors map to owners, and each one is appended in order. Duplicates are kept
    	// as they arrive.
    	for (ResourceRef ownerRef : oslcAsset.getContributors()) {
			Link toOwner = JAXBLinksUtil.getLink(ownerRef);
			getOwners().add(toOwner);
    	}
    	for (ResourceRef categoryRef : oslcAsset.getRAMCategories()) {
			Link toCategory = JAXBLinksUtil.getLink(categoryRef);
			getCategories().add(toCategory);
    	}
       	// Attribute values are shared by reference, not copied, so later changes to either list's
       	// elements show in both.
       	for (AttributeValue attributeValue : oslcAsset.getRAMAttributeValues()) {
			getAttributeValues().add(attributeValue);
    	}
       	// Each relation becomes a RelationshipLink. Its title holds the relationship type id, and
       	// the nested RelatedAsset holds the target id, name and description.
       	for (Relation rel : oslcAsset.getRelationships()) {
       		RelationshipLink relLink = new RelationshipLink();
       		relLink.setTitle(JAXButil.getSimpleLiteral(JAXBLinksUtil.getRelationshipTypeId(rel)));
       		relLink.setRelationship(new RelatedAsset());
       		relLink.getRelationship().setAssetId(JAXBLinksUtil.getAssetID(rel.getResource()));
       		relLink.getRelationship().setAssetName(rel.getTitle());
       		relLink.getRelationship().setDescription(rel.getDescription());
       		getRelationships().add(relLink);
       	}
	}

	/**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link com.ibm.ram.internal.jaxb.AssetID }
     *     
     */
    public AssetID getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link com.ibm.ram.internal.jaxb.AssetID }
     *     
     */
    public void setId(AssetID value) {
        this.id = value;
    }

    /**
     * Gets the value of the title property.
     * 
     * @return
     *     possible object is
     *     {@link com.ibm.ram.internal.jaxb.SimpleLiteral }
     *     
     */
    public SimpleLiteral getTitle() {
        return title;
    }

    /**
     * Sets the value of the title property.
     * 
     * @param value
     *     allowed object is
     *     {@link com.ibm.ram.internal.jaxb.SimpleLiteral }
     *     
     */
    public void setTitle(SimpleLiteral value) {
        this.title = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link com.ibm.ram.internal.jaxb.Link }
     *     
     */
    public Link<AssetType> getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link com.ibm.ram.internal.jaxb.Link }
     *     
     */
    public void setType(Link<AssetType> value) {
        this.type = value;
    }

    /**
     * Gets the value of the state property.
     * 
     * @return
     *     possible object is
     *     {@link com.ibm.ram.internal.jaxb.Link }
     *     
     */
    public Link<State> getState() {
        return state;
    }

    /**
     * Sets the value of the state property.
     * 
     * @param value
     *     allowed object is
     *     {@link com.ibm.ram.internal.jaxb.Link }
     *     
     */
    public void setState(Link<State> value) {
        this.state = value;
    }

    /**
     * Gets the value of the action property.
     * 
     * @return
     *     possible object is
     *     {@link com.ibm.ram.internal.jaxb.Link }
     *     
     */
    public Link<Action> getAction() {
        return action;
    }

    /**
     * Sets the value of the action property.
     * 
     * @param value
     *     allowed object is
     *     {@link com.ibm.ram.internal.jaxb.Link }
     *     
     */
    public void setAction(Link<Action> value) {
        this.action = value;
    }

    /**
     * Gets the value of the owners property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the owner property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOwners().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link com.ibm.ram.internal.jaxb.Link }
     * 
     * 
     */
    public List<Link<User>> getOwners() {
        // Lazily creates the list so callers never get null; the same list is returned on every
        // call.
        if (owners == null) {
            owners = new ArrayList<Link<User>>();
        }
        return this.owners;
    }

    /**
     * Gets the value of the community property.
     * 
     * @return
     *     possible object is
     *     {@link com.ibm.ram.internal.jaxb.Link }
     *     
     */
    public Link<Community> getCommunity() {
        return community;
    }

    /**
     * Sets the value of the community property.
     * 
     * @param value
     *     allowed object is
     *     {@link com.ibm.ram.internal.jaxb.Link }
     *     
     */
    public void setCommunity(Link<Community> value) {
        this.community = value;
    }

    /**
     * Gets the value of the subject property.
     * 
     * @return
     *     possible object is
     *     {@link com.ibm.ram.internal.jaxb.SimpleLiteral }
     *     
     */
    public SimpleLiteral getSubject() {
        return subject;
    }

    /**
     * Sets the value of the subject property.
     * 
     * @param value
     *     allowed object is
     *     {@link com.ibm.ram.internal.jaxb.SimpleLiteral }
     *     
     */
    public void setSubject(SimpleLiteral value) {
        this.subject = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link com.ibm.ram.internal.jaxb.SimpleLiteral }
     *     
     */
    public SimpleLiteral getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link com.ibm.ram.internal.jaxb.SimpleLiteral }
     *     
     */
    public void setDescription(SimpleLiteral value) {
        this.description = value;
    }

    /**
     * Gets the value of the avgRating property.
     * 
     * @return
     *     possible object is
     *     {@link Double }
     *     
     */
    public Double getAvgRating() {
        return avgRating;
    }

    /**
     * Sets the value of the avgRating property.
     * 
     * @param value
     *     allowed object is
     *     {@link Double }
     *     
     */
    public void setAvgRating(Double value) {
        this.avgRating = value;
    }

    /**
     * Gets the value of the ratings property.
     * 
     * @return
     *     possible object is
     *     {@link com.ibm.ram.internal.jaxb.Link }
     *     
     */
    public Link getRatings() {
        return ratings;
    }

    /**
     * Sets the value of the ratings property.
     * 
     * @param value
     *     allowed object is
     *     {@link com.ibm.ram.internal.jaxb.Link }
     *     
     */
    public void setRatings(Link value) {
        this.ratings = value;
    }

    /**
     * Gets the value of the relationships property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the relationship property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRelationships().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link com.ibm.ram.internal.jaxb.RelationshipLink }
     * 
     * 
     */
    public List<RelationshipLink> getRelationships() {
        if (relationships == null) {
            relationships = new ArrayList<RelationshipLink>();
        }
        return this.relationships;
    }

    /**
     * Gets the value of the artifacts property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the artifact property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getArtifacts().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link com.ibm.ram.internal.jaxb.Link }
     * 
     * 
     */
    public List<Link<Artifact>> getArtifacts() {
        if (artifacts == null) {
            artifacts = new ArrayList<Link<Artifact>>();
        }
        return this.artifacts;
    }

    /**
     * Gets the value of the forums property.
     * 
     * @return
     *     possible object is
     *     {@link com.ibm.ram.internal.jaxb.Link }
     *     
     */
    public Link getForums() {
        return forums;
    }

    /**
     * Sets the value of the forums property.
     * 
     * @param value
     *     allowed object is
     *     {@link com.ibm.ram.internal.jaxb.Link }
     *     
     */
    public void setForums(Link value) {
        this.forums = value;
    }

    /**
     * Gets the value of the categories property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the category property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCategories().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link com.ibm.ram.internal.jaxb.Link }
     * 
     * 
     */
    public List<Link<Category>> getCategories() {
        if (categories == null) {
            categories = new ArrayList<Link<Category>>();
        }
        return this.categories;
    }

    /**
     * Gets the value of the tags property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the tag property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTags().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link com.ibm.ram.internal.jaxb.Link }
     * 
     * 
     */
    public List<Link> getTags() {
        if (tags == null) {
        	tags = new ArrayList<Link>();
        }
        return this.tags;
    }

    /**
     * Gets the value of the htmlRef property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHtmlRef() {
        return htmlRef;
    }

    /**
     * Sets the value of the htmlRef property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHtmlRef(String value) {
        this.htmlRef = value;
    }

    /**
     * Gets the value of the stateHistories property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the stateHistory property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getStateHistories().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link com.ibm.ram.internal.jaxb.Link }
     * 
     * 
     */
    public List<Link<StateHistory>> getStateHistories() {
        if (stateHistories == null) {
            stateHistories = new ArrayList<Link<StateHistory>>();
        }
        return this.stateHistories;
    }

    /**
     * Gets the value of the lifecycle property.
     * 
     * @return
     *     possible object is
     *     {@link com.ibm.ram.internal.jaxb.Link }
     *     
     */
    public Link<Lifecycle> getLifecycle() {
        return lifecycle;
    }

    /**
     * Sets the value of the lifecycle property.
     * 
     * @param value
     *     allowed object is
     *     {@link com.ibm.ram.internal.jaxb.Link }
     *     
     */
    public void setLifecycle(Link<Lifecycle> value) {
        this.lifecycle = value;
    }

    /**
     * Gets the value of the content property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getContent() {
        return content;
    }

    /**
     * Sets the value of the content property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setContent(String value) {
        this.content = value;
    }

    /**
     * Gets the value of the attributeValues property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the attributeValue property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAttributeValues().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link com.ibm.ram.internal.jaxb.AttributeValue }
     * 
     * 
     */
    public List<AttributeValue> getAttributeValues() {
        if (attributeValues == null) {
            attributeValues = new ArrayList<AttributeValue>();
        }
        return this.attributeValues;
    }

    /**
     * Gets the value of the lastModified property.
     * 
     * @return
     *     possible object is
     *     {@link javax.xml.datatype.XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getLastModified() {
        return lastModified;
    }

    /**
     * Sets the value of the lastModified property.
     * 
     * @param value
     *     allowed object is
     *     {@link javax.xml.datatype.XMLGregorianCalendar }
     *     
     */
    public void setLastModified(XMLGregorianCalendar value) {
        this.lastModified = value;
    }

    /**
     * Gets the value of the dbid property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getDbid() {
        // An unset dbid reads as -1, which matches the schema default, so callers can't tell an
        // unset dbid from an explicit -1.
        if (dbid == null) {
            return -1;
        } else {
            return dbid;
        }
    }

    /**
     * Sets the value of the dbid property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setDbid(Integer value) {
        this.dbid = value;
    }

    /**
     * Gets the value of the managementStyle property, 0 if it is not set.
     * 
     * @return the management style
     *     
     */
    public int getManagementStyle() {
    	// An unset style reads as 0, the schema default.
    	if (managementStyle == null) {
    		return 0;
    	} else {
    		return managementStyle;
    	}
    }

    /**
     * Sets the value of the managementStyle property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setManagementStyle(Integer value) {
    	managementStyle = value;
    }
    
    /**
     * Gets the value of the revisionCount property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public int getRevisionCount() {
        // An unset count reads as 0, the schema default. The constructor leaves it unset when the
        // etag is not numeric.
        if (revisionCount == null) {
            return 0;
        } else {
            return revisionCount;
        }
    }

    /**
     * Sets the value of the revisionCount property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setRevisionCount(Integer value) {
        this.revisionCount = value;
    }
    
    /**
     * Gets the value of the etag property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEtag() {
        return etag;
    }

    /**
     * Sets the value of the etag property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEtag(String value) {
        this.etag = value;
    }

    /**
     * Gets the value of the href property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHref() {
        return href;
    }

    /**
     * Sets the value of the href property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHref(String value) {
        this.href = value;
    }

    /**
     * Gets the value of the base property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBase() {
        return base;
    }

    /**
     * Sets the value of the base property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBase(String value) {
        this.base = value;
    }

    /**
     * Gets the value of the lang property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLang() {
        return lang;
    }

    /**
     * Sets the value of the lang property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLang(String value) {
        this.lang = value;
    }

    /**
     * Gets the value of the space property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSpace() {
        // An unset xml:space reads as "preserve", the schema default.
        if (space == null) {
            return "preserve";
        } else {
            return space;
        }
    }

    /**
     * Sets the value of the space property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSpace(String value) {
        this.space = value;
    }
    
    @Override
	public String toString() {
		// With no title, only the href is returned, which may itself be null. Otherwise the result
		// looks like "title[href]".
		return title==null ? href : new StringBuilder().append(JAXButil.toString(title)).append("[").append(href).append("]").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	}

    
    /**
     * Copies this asset into a corresponding OSLC pojo.
     * @param props which properties to copy
     * @return the asset
     */
    public org.melmezo.asset.internal.Asset toOSLCAsset(AssetPropOptions props) {
    	// Builds an OSLC asset that holds only the property groups the props options allow. The
    	// id, base, etag, about and title are always copied. A null id throws before anything else
    	// is read.
    	org.melmezo.asset.internal.Asset to = new org.melmezo.asset.internal.Asset();
       	if (getId()==null) {
    		throw new RAMRuntimeException("Could not copy the asset pojo : ID is null"); //$NON-NLS-1$
    	}
    	to.setId(getId().toOSLCAssetId());
    	to.setBase(getBase());
    	to.setEtag(getEtag());
    	// The about URL is derived from the target asset, so it must come after setId and setBase.
    	// The artifact and factory URLs below are built from it.
    	to.setAbout(JAXBLinksUtil.getURL(to));
    	if (props.shouldLoadCommunity()) {
    		to.setRAMCommunity(JAXBLinksUtil.getResourceRef(getCommunity()));
    	}
    	if (props.shouldLoadDescription() && getDescription() != null) {
    		to.setDescription(JAXButil.toString(getDescription()));
    	}
    	if (props.shouldLoadModified()) {
    		to.setModified(JAXButil.getDate(getLastModified()));
    	}
    	if (props.shouldLoadState()) {
    		to.setState(JAXBLinksUtil.getResourceRef(getState()));
    	}
    	if (props.shouldLoadSubject() && getSubject() != null) {
    		to.setSubject(JAXButil.toString(getSubject()));
    	}
    	// The title is copied regardless of props, because the artifact fallbacks and the
    	// about-based URLs do not depend on it but consumers expect a name.
    	to.setTitle(JAXButil.toString(getTitle()));
    	if (props.shouldLoadType()) {
    		to.setType(JAXBLinksUtil.getResourceRef(getType()));
    	}
    	// Action and state-history links use the internal href with its extension removed, while
    	// artifact links use the OSLC about URL.
    	String internalURL = JAXBLinksUtil.removeExtension(getHref());
    	if (props.shouldLoadArtifactContentFactory()) {
    		ResourceRef artifactFactory = new ResourceRef();
    		artifactFactory.setResource(to.getAbout() + "/" + "artifacts");
    		artifactFactory.setValue("Artifact creation factory URL");
    		to.setArtifactFactory(artifactFactory);
    	}
    	if (props.shouldLoadHtmlRef() && getHtmlRef() != null) {
    		to.setHtmlRef(new ResourceRef(getHtmlRef()));
    	}
    	if (props.shouldLoadAvailableActions()) {
    		ResourceRef availableActions = new ResourceRef();
    		availableActions.setResource(internalURL + "/" + "availableActions");
    		availableActions.setValue("Available Actions");
        	to.setRAMAvailableActions(availableActions);
    	}
    	if (props.shouldLoadCurrentStateHistory()) {
       		ResourceRef currentStateHistory = new ResourceRef();
       		currentStateHistory.setResource(internalURL + "/" + "stateHistories" + "/" + "current");
       		currentStateHistory.setValue("Current State History");
       		to.setCurrentStateHistory(currentStateHistory);
    	}
    	if (props.shouldLoadArtifacts()) {
    		for (Link<Artifact> artifactRef : getArtifacts()) {
    	      	// An artifact with a loaded value is converted in full. Folders and artifacts with
    	      	// no type are skipped, so only file-like artifacts appear.
    	      	if (artifactRef.isValueSet()) {
    	    		Artifact internalArt = artifactRef.getValue();
        			if (internalArt.getType() != null && ArtifactType.FOLDER != internalArt.getType()) {
	        			org.melmezo.asset.internal.Artifact toArtifact = internalArt.toOSLCArtifact();
	        			// The title is URL-encoded per path segment, and one leading slash is
	        			// dropped so the join does not produce "//". For example, "/dir/a b.txt"
	        			// becomes "dir/a%20b.txt".
	        			String filePath = JAXButil.urlEncodePathSegments(toArtifact.getTitle());
        	            if (filePath.startsWith("/")) {
        	            	filePath = filePath.substring(1);
        	            }
	        			toArtifact.setAbout(to.getAbout() + "/" + "artifacts" + "/" + filePath);
	        			toArtifact.setContent(new ResourceRef(to.getAbout() + "/" + "artifactContents" + "/" + filePath));
	        			to.getArtifacts().add(toArtifact);
        			}
    	     	} else {
    	     		// A link without a value has only its title, so a minimal artifact with a
    	     		// title and about URL is emitted. The title is not encoded here, unlike the
    	     		// branch above.
    	     		org.melmezo.asset.internal.Artifact toArtifact = new org.melmezo.asset.internal.Artifact();
    	     		toArtifact.setTitle(JAXButil.toString(artifactRef.getTitle()));
    	     		toArtifact.setAbout(to.getAbout() + "/" + "artifacts" + "/" + toArtifact.getTitle());
    	     		to.getArtifacts().add(toArtifact);
    	     	}
    		}
    	}
       	if (props.shouldLoadOwners()) {
	     	for (Link<User> ownerRef : getOwners()) {
				ResourceRef toOwner = JAXBLinksUtil.getResourceRef(ownerRef);
				to.getContributors().add(toOwner);
	    	}
    	}
    	if (props.shouldLoadCategories()) {
	     	for (Link<Category> categoryRef : getCategories()) {
				ResourceRef toCategory = JAXBLinksUtil.getResourceRef(categoryRef);
				to.getRAMCategories().add(toCategory);
	    	}
    	}
    	if (props.shouldLoadAttributes()) {
	       	for (AttributeValue attributeValue : getAttributeValues()) {
				to.getRAMAttributeValues().add(attributeValue);
	    	}
       	}
       	// The relationships are the last part, so returning early here skips only them.
       	if (!props.shouldLoadRelationships()) {
       		return to;
    	}
       	for (RelationshipLink relLink : getRelationships()) {
       		Relation newRel = new Relation();
       		// The target asset id is turned into an OSLC asset URL. The type resource points at
       		// the relationship-types URL, with the link title as its label.
       		newRel.setResource(JAXBLinksUtil.getOSLCAssetURL(relLink.getRelationship().getAssetId()));
       		newRel.setTitle(relLink.getRelationship().getAssetName());
       		newRel.setDescription(relLink.getRelationship().getDescription());
       		ResourceRef typeRes = new ResourceRef();
       		typeRes.setResource(JAXBLinksUtil.getRelationshipTypesURL(relLink));
       		typeRes.setValue(JAXButil.toString(relLink.getTitle()));
       		newRel.setType(typeRes);
       		to.getRelationships().add(newRel);
       	}
       	return to;
    }

}
