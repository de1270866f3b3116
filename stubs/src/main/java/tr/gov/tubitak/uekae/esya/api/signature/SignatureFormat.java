// Stand-in for the e-signature library's SignatureFormat (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.signature;

public enum SignatureFormat {
    PAdES
}
