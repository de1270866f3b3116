// Stand-in for the e-signature library's PAdESContext (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.pades.pdfbox;

import java.net.URI;

import tr.gov.tubitak.uekae.esya.api.signature.config.Config;

public class PAdESContext {

    private Config config;
    private boolean signWithTimestamp;

    /** Files are named by the config's paths, so the base folder is not kept. */
    public PAdESContext(URI baseDir) {
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public boolean isSignWithTimestamp() {
        return signWithTimestamp;
    }

    public void setSignWithTimestamp(boolean signWithTimestamp) {
        this.signWithTimestamp = signWithTimestamp;
    }
}
