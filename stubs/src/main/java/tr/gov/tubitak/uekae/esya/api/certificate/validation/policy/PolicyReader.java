// Stand-in for the e-signature library's PolicyReader (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.certificate.validation.policy;

import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public class PolicyReader {

    /** {@code <policy>} with zero or more {@code <trusted-certificate>} holding a base64 DER certificate. */
    public static ValidationPolicy readValidationPolicy(InputStream in) throws ESYAException {
        NodeList trusted;
        try (InputStream stream = in) {
            trusted = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream)
                    .getElementsByTagName("trusted-certificate");
        } catch (Exception e) {
            throw new ESYAException("Doğrulama politikası okunamadı: " + e.getMessage(), e);
        }
        List<X509Certificate> certificates = new ArrayList<>();
        for (int i = 0; i < trusted.getLength(); i++)
            certificates.add(new ECertificate(Base64.getMimeDecoder().decode(trusted.item(i).getTextContent().trim()))
                    .asX509Certificate());
        return new ValidationPolicy(certificates);
    }
}
