// Stand-in for the e-signature library's TSSettings (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.infra.tsclient;

import tr.gov.tubitak.uekae.esya.api.crypto.util.DigestAlg;

public class TSSettings {

    private final String hostUrl;
    private final DigestAlg digestAlg;

    public TSSettings(String hostUrl, DigestAlg digestAlg) {
        this.hostUrl = hostUrl;
        this.digestAlg = digestAlg;
    }

    public String getHostUrl() {
        return hostUrl;
    }

    public DigestAlg getDigestAlg() {
        return digestAlg;
    }
}
