// Stand-in for the OSLC asset model (package org.melmezo.asset.internal), which has no served
// package; written from its callers in part 002.
package org.melmezo.asset.internal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>An OSLC artifact of an asset: the title is its path in the asset and content refers to
 * the URL of its bytes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Artifact", propOrder = {
    "content"
})
public class Artifact extends Resource {

    protected ResourceRef content;

    public ResourceRef getContent() {
        return content;
    }

    public void setContent(ResourceRef value) {
        this.content = value;
    }

}
