package com.ibm.ram.internal.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for the root elements of the REST model, which live in
 * the RAM internal namespace; the content of the types themselves is unqualified unless a field
 * names a namespace. JAXButil builds its JAXBContext from this package.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Every QName and XmlElementDecl here uses this one constant. Changing it renames every root
     * element, so documents in the old namespace no longer bind to these types.
     */
    private final static String NAMESPACE = "http://jazz.net/xmlns/ecalm/ram/internal/v7.2"; //$NON-NLS-1$

    /**
     * Each QName is built once and must match the local name in its XmlElementDecl; a mismatch
     * makes marshalled roots differ from the roots that unmarshal.
     */
    private final static QName _Artifact_QNAME = new QName(NAMESPACE, "artifact"); //$NON-NLS-1$
    private final static QName _Asset_QNAME = new QName(NAMESPACE, "asset"); //$NON-NLS-1$
    private final static QName _AssetAttribute_QNAME = new QName(NAMESPACE, "assetAttribute"); //$NON-NLS-1$
    private final static QName _AssetType_QNAME = new QName(NAMESPACE, "assetType"); //$NON-NLS-1$
    private final static QName _CategorySchema_QNAME = new QName(NAMESPACE, "categorySchema"); //$NON-NLS-1$
    private final static QName _Comment_QNAME = new QName(NAMESPACE, "comment"); //$NON-NLS-1$
    private final static QName _Community_QNAME = new QName(NAMESPACE, "community"); //$NON-NLS-1$
    /**
     * The "error" root binds to this package's Error, which hides java.lang.Error within the
     * package.
     */
    private final static QName _Error_QNAME = new QName(NAMESPACE, "error"); //$NON-NLS-1$
    /**
     * The constant is spelled without the second c, but the element's local name is "lifecycle".
     */
    private final static QName _Lifecyle_QNAME = new QName(NAMESPACE, "lifecycle"); //$NON-NLS-1$
    private final static QName _Policy_QNAME = new QName(NAMESPACE, "policy"); //$NON-NLS-1$
    /**
     * The element name and the class differ: "searchEntry" binds to SearchResultEntry.
     */
    private final static QName _SearchEntry_QNAME = new QName(NAMESPACE, "searchEntry"); //$NON-NLS-1$
    private final static QName _SearchResult_QNAME = new QName(NAMESPACE, "searchResult"); //$NON-NLS-1$
    private final static QName _StateHistory_QNAME = new QName(NAMESPACE, "stateHistory"); //$NON-NLS-1$
    private final static QName _User_QNAME = new QName(NAMESPACE, "user"); //$NON-NLS-1$
    private final static QName _UserGroup_QNAME = new QName(NAMESPACE, "userGroup"); //$NON-NLS-1$
    private final static QName _Workflow_QNAME = new QName(NAMESPACE, "workflow"); //$NON-NLS-1$

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.ibm.ram.internal.jaxb
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Artifact }{@code >}
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "artifact")
    public JAXBElement<Artifact> createArtifact(Artifact value) {
        // A null scope makes each of these a global element. The declared type is fixed to the
        // class, so a subclass value is written with xsi:type, and a null value marshals as
        // xsi:nil.
        return new JAXBElement<Artifact>(_Artifact_QNAME, Artifact.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Asset }{@code >}
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "asset")
    public JAXBElement<Asset> createAsset(Asset value) {
        return new JAXBElement<Asset>(_Asset_QNAME, Asset.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AssetAttribute }{@code >}
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "assetAttribute")
    public JAXBElement<AssetAttribute> createAssetAttribute(AssetAttribute value) {
        return new JAXBElement<AssetAttribute>(_AssetAttribute_QNAME, AssetAttribute.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AssetType }{@code >}
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "assetType")
    public JAXBElement<AssetType> createAssetType(AssetType value) {
        return new JAXBElement<AssetType>(_AssetType_QNAME, AssetType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CategorySchema }{@code >}
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "categorySchema")
    public JAXBElement<CategorySchema> createCategorySchema(CategorySchema value) {
        return new JAXBElement<CategorySchema>(_CategorySchema_QNAME, CategorySchema.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Comment }{@code >}
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "comment")
    public JAXBElement<Comment> createComment(Comment value) {
        return new JAXBElement<Comment>(_Comment_QNAME, Comment.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Community }{@code >}
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "community")
    public JAXBElement<Community> createCommunity(Community value) {
        return new JAXBElement<Community>(_Community_QNAME, Community.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Error }{@code >}
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "error")
    public JAXBElement<Error> createError(Error value) {
        return new JAXBElement<Error>(_Error_QNAME, Error.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Lifecycle }{@code >}
     * (the method name is spelled as its callers use it).
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "lifecycle")
    public JAXBElement<Lifecycle> createLifecyle(Lifecycle value) {
        // The element name is "lifecycle" whatever this method is called, so renaming the method
        // does not change the XML.
        return new JAXBElement<Lifecycle>(_Lifecyle_QNAME, Lifecycle.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Policy }{@code >}
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "policy")
    public JAXBElement<Policy> createPolicy(Policy value) {
        return new JAXBElement<Policy>(_Policy_QNAME, Policy.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SearchResultEntry }{@code >}
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "searchEntry")
    public JAXBElement<SearchResultEntry> createSearchEntry(SearchResultEntry value) {
        // Marshalling a SearchResultEntry through this factory writes a "searchEntry" root.
        return new JAXBElement<SearchResultEntry>(_SearchEntry_QNAME, SearchResultEntry.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SearchResult }{@code >}
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "searchResult")
    public JAXBElement<SearchResult> createSearchResult(SearchResult value) {
        return new JAXBElement<SearchResult>(_SearchResult_QNAME, SearchResult.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link StateHistory }{@code >}
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "stateHistory")
    public JAXBElement<StateHistory> createStateHistory(StateHistory value) {
        return new JAXBElement<StateHistory>(_StateHistory_QNAME, StateHistory.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link User }{@code >}
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "user")
    public JAXBElement<User> createUser(User value) {
        return new JAXBElement<User>(_User_QNAME, User.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link UserGroup }{@code >}
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "userGroup")
    public JAXBElement<UserGroup> createUserGroup(UserGroup value) {
        return new JAXBElement<UserGroup>(_UserGroup_QNAME, UserGroup.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Workflow }{@code >}
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "workflow")
    public JAXBElement<Workflow> createWorkflow(Workflow value) {
        // Every root type must have a factory method here, or JAXB cannot read or write it as a
        // top-level element.
        return new JAXBElement<Workflow>(_Workflow_QNAME, Workflow.class, null, value);
    }

}
