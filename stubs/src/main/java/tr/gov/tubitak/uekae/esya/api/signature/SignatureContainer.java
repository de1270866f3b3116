// Stand-in for the e-signature library's SignatureContainer (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.signature;

import java.io.OutputStream;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;

public interface SignatureContainer {

    Signature createSignature(ECertificate cert) throws SignatureException;

    void write(OutputStream out) throws SignatureException;

    ContainerValidationResult verifyAll() throws SignatureException;
}
