// Stand-in for the e-signature library's TimestampConfig (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.signature.config;

import tr.gov.tubitak.uekae.esya.api.crypto.util.DigestAlg;
import tr.gov.tubitak.uekae.esya.api.infra.tsclient.TSSettings;

public class TimestampConfig {

    private final TSSettings settings;

    TimestampConfig(TSSettings settings) {
        this.settings = settings;
    }

    public DigestAlg getDigestAlg() {
        return settings.getDigestAlg();
    }

    public TSSettings getSettings() {
        return settings;
    }
}
