// Stand-in for the e-signature library's Context (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

import tr.gov.tubitak.uekae.esya.api.xmlsignature.config.Config;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.resolver.OfflineResolver;

public class Context {

    private final File baseDir;
    private Config config;
    private boolean validateCertificateBeforeSign = true;
    private final List<OfflineResolver> resolvers = new ArrayList<>();
    private Document document;

    public Context(File baseDir) {
        this.baseDir = baseDir;
    }

    public File getBaseDir() {
        return baseDir;
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public boolean isValidateCertificateBeforeSign() {
        return validateCertificateBeforeSign;
    }

    public void setValidateCertificateBeforeSign(boolean validate) {
        this.validateCertificateBeforeSign = validate;
    }

    public void addExternalResolver(OfflineResolver resolver) {
        resolvers.add(resolver);
    }

    public List<OfflineResolver> getExternalResolvers() {
        return resolvers;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }
}
