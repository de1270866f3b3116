// Stand-in for the e-signature library's XMLSignature (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature;

import java.io.OutputStream;
import java.util.Calendar;

import org.w3c.dom.Element;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.tubitak.uekae.esya.api.signature.SignatureType;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.document.StreamingDocument;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.model.SignedInfo;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.model.Transforms;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.model.keyinfo.KeyInfo;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.model.xades.QualifyingProperties;

public class XMLSignature {

    public XMLSignature(Context context, boolean addDefaults) throws XMLSignatureException {
        throw new UnsupportedOperationException("issue 6");
    }

    public XMLSignature(Element element, Context context) throws XMLSignatureException {
        throw new UnsupportedOperationException("issue 6");
    }

    public static XMLSignature parse(StreamingDocument document, Context context) throws XMLSignatureException {
        throw new UnsupportedOperationException("issue 6");
    }

    public Element getElement() {
        throw new UnsupportedOperationException("issue 6");
    }

    public String getId() {
        throw new UnsupportedOperationException("issue 6");
    }

    public void addDocument(String uri, String mimeType, Transforms transforms, DigestMethod digestMethod, boolean embed)
            throws XMLSignatureException {
        throw new UnsupportedOperationException("issue 6");
    }

    public void addDocument(String uri, String mimeType, DigestMethod digestMethod, boolean embed) throws XMLSignatureException {
        addDocument(uri, mimeType, null, digestMethod, embed);
    }

    public void addDocument(String uri, String mimeType, boolean embed) throws XMLSignatureException {
        addDocument(uri, mimeType, null, DigestMethod.SHA_256, embed);
    }

    public void setSignatureMethod(SignatureMethod method) {
        throw new UnsupportedOperationException("issue 6");
    }

    public KeyInfo createOrGetKeyInfo() {
        throw new UnsupportedOperationException("issue 6");
    }

    public KeyInfo getKeyInfo() {
        throw new UnsupportedOperationException("issue 6");
    }

    public void addKeyInfo(ECertificate cert) {
        throw new UnsupportedOperationException("issue 6");
    }

    public QualifyingProperties createOrGetQualifyingProperties() {
        throw new UnsupportedOperationException("issue 6");
    }

    public QualifyingProperties getQualifyingProperties() {
        throw new UnsupportedOperationException("issue 6");
    }

    public void setSigningTime(Calendar time) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void setPolicyIdentifier(int[] oid, String description, String url) throws XMLSignatureException {
        throw new UnsupportedOperationException("issue 6");
    }

    public void sign(BaseSigner signer) throws XMLSignatureException {
        throw new UnsupportedOperationException("issue 6");
    }

    public void upgradeToXAdES_T() throws XMLSignatureException {
        throw new UnsupportedOperationException("issue 6");
    }

    public void upgradeToXAdES_C() throws XMLSignatureException {
        throw new UnsupportedOperationException("issue 6");
    }

    public void upgradeToXAdES_X1() throws XMLSignatureException {
        throw new UnsupportedOperationException("issue 6");
    }

    public void upgradeToXAdES_X2() throws XMLSignatureException {
        throw new UnsupportedOperationException("issue 6");
    }

    public void upgradeToXAdES_XL() throws XMLSignatureException {
        throw new UnsupportedOperationException("issue 6");
    }

    public void upgradeToXAdES_A() throws XMLSignatureException {
        throw new UnsupportedOperationException("issue 6");
    }

    public void upgrade(SignatureType type) throws XMLSignatureException {
        throw new UnsupportedOperationException("issue 6");
    }

    public void write(OutputStream out) throws XMLSignatureException {
        throw new UnsupportedOperationException("issue 6");
    }

    public SignedInfo getSignedInfo() {
        throw new UnsupportedOperationException("issue 6");
    }

    public ECertificate getSigningCertificate() throws XMLSignatureException {
        throw new UnsupportedOperationException("issue 6");
    }

    public SignatureValidationResult verify() throws XMLSignatureException {
        throw new UnsupportedOperationException("issue 6");
    }
}
