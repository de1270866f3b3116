// Stand-in for the e-signature library's KeyInfoElement (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature.model.keyinfo;

public abstract class KeyInfoElement {
}
