// Stand-in for the e-signature library's ISignable (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.cmssignature;

/** Content to be signed. */
public interface ISignable {

    byte[] getContentData();
}
