// Stand-in for the e-signature library's XML signature Config (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature.config;

/** The same file format as the signature config. */
public class Config extends tr.gov.tubitak.uekae.esya.api.signature.config.Config {

    public Config(String path) {
        super(path);
    }
}
