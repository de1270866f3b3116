// Stand-in for the e-signature library's IAttribute (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.cmssignature.attribute;

import org.bouncycastle.asn1.cms.Attribute;

/** A signed attribute of a signer. */
public interface IAttribute {

    Attribute toAttribute();
}
