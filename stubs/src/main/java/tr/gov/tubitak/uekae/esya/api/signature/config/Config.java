// Stand-in for the e-signature library's signature Config (see README.md, "Stand-ins"): reads data/config's format.
package tr.gov.tubitak.uekae.esya.api.signature.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import tr.gov.tubitak.uekae.esya.api.certificate.validation.policy.PolicyReader;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.policy.ValidationPolicy;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.crypto.util.DigestAlg;
import tr.gov.tubitak.uekae.esya.api.infra.tsclient.TSSettings;

/**
 * {@code <config><timestamp url="…" digest="SHA-256"/><validation-policy file="…"/></config>}; the
 * policy file is relative to the config file's folder.
 */
public class Config {

    private final TimestampConfig timestampConfig;
    private final CertificateValidationConfig certificateValidationConfig = new CertificateValidationConfig();
    private final File validationPolicyFile;

    public Config(String path) {
        File file = new File(path);
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("Ayar dosyası okunamadı: " + path, e);
        }
        Element timestamp = child(root, "timestamp");
        DigestAlg digestAlg = timestamp == null ? DigestAlg.SHA256 : DigestAlg.fromName(timestamp.getAttribute("digest"));
        if (digestAlg == null)
            throw new IllegalArgumentException("Bilinmeyen özet algoritması: " + timestamp.getAttribute("digest"));
        timestampConfig = new TimestampConfig(new TSSettings(timestamp == null ? null : timestamp.getAttribute("url"), digestAlg));
        Element policy = child(root, "validation-policy");
        validationPolicyFile = policy == null ? null : new File(file.getAbsoluteFile().getParentFile(), policy.getAttribute("file"));
    }

    private static Element child(Element root, String name) {
        return (Element) root.getElementsByTagName(name).item(0);
    }

    public TimestampConfig getTimestampConfig() {
        return timestampConfig;
    }

    public CertificateValidationConfig getCertificateValidationConfig() {
        return certificateValidationConfig;
    }

    /** The certificate validation policy the config names, or null when it names none. */
    public ValidationPolicy readValidationPolicy() throws ESYAException {
        try {
            return validationPolicyFile == null ? null : PolicyReader.readValidationPolicy(new FileInputStream(validationPolicyFile));
        } catch (IOException e) {
            throw new ESYAException("Doğrulama politikası okunamadı: " + validationPolicyFile, e);
        }
    }
}
