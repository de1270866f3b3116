// Stand-in for the e-signature library's LicenseUtil (see README.md, "Stand-ins"): reads the licence and nothing more.
package tr.gov.tubitak.uekae.esya.api.common.util;

import java.io.IOException;
import java.io.InputStream;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public class LicenseUtil {

    public static void setLicenseXml(InputStream licence) throws ESYAException {
        try (InputStream in = licence) {
            in.readAllBytes();
        } catch (IOException e) {
            throw new ESYAException("Lisans okunamadı: " + e.getMessage(), e);
        }
    }
}
