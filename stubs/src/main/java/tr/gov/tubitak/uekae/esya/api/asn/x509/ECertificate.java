// Stand-in for the e-signature library's ECertificate (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.asn.x509;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public class ECertificate {

    private final X509Certificate certificate;

    public ECertificate(byte[] der) throws ESYAException {
        try {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            throw new ESYAException("Sertifika çözülemedi: " + e.getMessage(), e);
        }
    }

    public Name getSubject() {
        return new Name(X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()));
    }

    public Name getIssuer() {
        return new Name(X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded()));
    }

    public X509Certificate asX509Certificate() {
        return certificate;
    }

    public Date getNotBefore() {
        return certificate.getNotBefore();
    }

    public Date getNotAfter() {
        return certificate.getNotAfter();
    }

    public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
        return SubjectPublicKeyInfo.getInstance(certificate.getPublicKey().getEncoded());
    }

    public byte[] getEncoded() {
        try {
            return certificate.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A distinguished name of the certificate. */
    public static class Name {

        private final X500Name name;

        Name(X500Name name) {
            this.name = name;
        }

        public String stringValue() {
            return name.toString();
        }

        public String getSerialNumberAttribute() {
            return attribute(BCStyle.SERIALNUMBER);
        }

        public String getCommonNameAttribute() {
            return attribute(BCStyle.CN);
        }

        private String attribute(ASN1ObjectIdentifier type) {
            RDN[] rdns = name.getRDNs(type);
            return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
        }
    }
}
