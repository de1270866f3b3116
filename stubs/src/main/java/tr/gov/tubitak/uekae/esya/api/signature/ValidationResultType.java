// Stand-in for the e-signature library's ValidationResultType (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.signature;

public enum ValidationResultType {
    VALID,
    INVALID,
    INCOMPLETE
}
