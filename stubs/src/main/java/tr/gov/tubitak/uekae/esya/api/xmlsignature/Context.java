// Stand-in for the e-signature library's Context (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

import tr.gov.tubitak.uekae.esya.api.xmlsignature.config.Config;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.resolver.OfflineResolver;

public class Context {

    private final File baseDir;
    private Config config;
    private final List<OfflineResolver> resolvers = new ArrayList<>();
    private Document document;

    public Context(File baseDir) {
        this.baseDir = baseDir;
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    /** Signing never validates the certificate here. */
    public void setValidateCertificateBeforeSign(boolean validate) {
    }

    public void addExternalResolver(OfflineResolver resolver) {
        resolvers.add(resolver);
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    /** A registered resolver's file, else one in the base directory, else the URI as a URL. */
    byte[] resolve(String uri) throws XMLSignatureException {
        try {
            for (OfflineResolver resolver : resolvers)
                if (resolver.resolve(uri) != null)
                    return Files.readAllBytes(resolver.resolve(uri).toPath());
            File file = new File(baseDir, uri);
            if (file.isFile())
                return Files.readAllBytes(file.toPath());
            try (InputStream in = new URL(uri).openStream()) {
                return in.readAllBytes();
            }
        } catch (IOException e) {
            throw new XMLSignatureException("Belge çözülemedi: " + uri, e);
        }
    }
}
