// Stand-in for the e-signature library's CertificateStatusInfo (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.certificate.validation.check.certificate;

import java.util.ArrayList;
import java.util.List;

import tr.gov.tubitak.uekae.esya.api.certificate.validation.CertificateStatus;

public class CertificateStatusInfo {

    private CertificateStatus certificateStatus;
    private final List<String> checks = new ArrayList<>();

    public CertificateStatus getCertificateStatus() {
        return certificateStatus;
    }

    public void setCertificateStatus(CertificateStatus certificateStatus) {
        this.certificateStatus = certificateStatus;
    }

    public void addCheck(String check) {
        checks.add(check);
    }

    /** One line per check that was made. */
    public String checkResultsToString() {
        return String.join("\n", checks);
    }

    public String getDetailedMessage() {
        return "Sertifika durumu: " + certificateStatus + "\n" + checkResultsToString();
    }
}
