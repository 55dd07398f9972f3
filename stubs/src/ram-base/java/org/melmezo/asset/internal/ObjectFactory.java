// Stand-in for the OSLC asset model (package org.melmezo.asset.internal), which has no served
// package; written from its callers in part 002.
package org.melmezo.asset.internal;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains the factory method for the document element of an OSLC asset.
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _Asset_QNAME = new QName("http://open-services.net/ns/asset#", "Asset"); //$NON-NLS-1$ //$NON-NLS-2$

    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Asset }{@code >}
     */
    @XmlElementDecl(namespace = "http://open-services.net/ns/asset#", name = "Asset")
    public JAXBElement<Asset> createAsset(Asset value) {
        return new JAXBElement<Asset>(_Asset_QNAME, Asset.class, null, value);
    }

}
