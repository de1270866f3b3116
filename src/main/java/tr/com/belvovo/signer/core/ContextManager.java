/*
 * Builds configured signing and validation contexts from files in a shared configuration
 * directory. Callers must set the static path fields before any factory method runs. XAdES
 * contexts are created fresh on each call, but they all share one lazily built resolver that maps
 * signature policy identifiers to local policy documents, so those documents are read from disk.
 * PAdES contexts and the certificate validation policy are loaded from named files under ConfigDir
 * on each call.
 */
package tr.com.belvovo.signer.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import tr.gov.tubitak.uekae.esya.api.certificate.validation.policy.PolicyReader;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.policy.ValidationPolicy;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.pades.pdfbox.PAdESContext;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.Context;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.XMLSignatureException;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.config.Config;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.resolver.OfflineResolver;

public class ContextManager {

    private static final Logger logger = LoggerFactory.getLogger(ContextManager.class);

    // Path folders and files
    public static String ConfigDir;
    /**
     * Joined to file names by plain concatenation, so it must end with a path separator; for
     * example "/opt/profiles/" gives "/opt/profiles/nesue_23-21082020.pdf".
     */
    public static String ProfilePath;
    public static String LicensePath;

    public enum SignFormat {
        XAdES,
        CAdES,
        PAdES,
    }

    /**
     * Built once by getOfflineResolver and then shared by every XAdES context. The paths it holds
     * come from ConfigDir and ProfilePath as they were at the first call, so later changes to
     * those fields are not seen.
     */
    private static OfflineResolver offlineResolver;

    /**
     * Synchronized so that concurrent first calls build and register only one resolver instance.
     */
    private static synchronized OfflineResolver getOfflineResolver() {
        if (offlineResolver == null) {
            // Maps signature policy OIDs to local policy documents
            offlineResolver = new OfflineResolver();

            // The three policy identifiers registered next all resolve to this one document.
            String policyFile = Helper.PathCombine(ConfigDir, "Elektronik_Imza_Kullanim_Profilleri_Rehberi.pdf");

            // eİmza Profilları
            offlineResolver.register("urn:oid:2.16.792.1.61.0.1.5070.3.1.1", policyFile, "text/plain");
            offlineResolver.register("urn:oid:2.16.792.1.61.0.1.5070.3.2.1", policyFile, "text/plain");
            offlineResolver.register("urn:oid:2.16.792.1.61.0.1.5070.3.3.1", policyFile, "text/plain");

            // Nitelikli Elektronik İmza Profilleri
            offlineResolver.register("urn:oid:2.16.792.3.0.1.1.2.1", ProfilePath + "nesue_23-21082020.pdf", "text/plain");       // NESUE
            offlineResolver.register("urn:oid:2.16.792.3.0.1.1.1.2", ProfilePath + "gknesi_22__21082020.pdf", "text/plain");     // GKNESI

            // E-Güvenin Profilleri
            offlineResolver.register("urn:oid:2.16.792.3.0.1.1.3.1", ProfilePath + "e-gueven_zdue_21082020.pdf", "text/plain");      // ZDUE
            offlineResolver.register("urn:oid:2.16.792.3.0.1.1.3.2", ProfilePath + "e-gueven_zdi_21082020.pdf", "text/plain");       // ZDI

            // E-imzaTR Profilleri
            offlineResolver.register("urn:oid:2.16.792.3.0.10.20.2.1", ProfilePath + "e-imzaTR-ZDI.pdf", "text/plain");
            offlineResolver.register("urn:oid:2.16.792.3.0.10.20.2.1", ProfilePath + "e-imzaTR-ZDUE.pdf", "text/plain");
        }

        return offlineResolver;
    }

    public static Context createXadesContext() throws XMLSignatureException {
        logger.info("Creating Xades Context...");

        // The context is rooted at ConfigDir, and its settings come from xmlsignature-config.xml
        // in that directory.
        Context xadesContext = new Context(new File(ConfigDir));

        xadesContext.setConfig(new Config(Helper.PathCombine(ConfigDir, "xmlsignature-config.xml")));

        xadesContext.setValidateCertificateBeforeSign(false);

        // Adds the shared resolver so that policy references resolve to the local files registered
        // there.
        xadesContext.addExternalResolver(getOfflineResolver());

        return xadesContext;
    }

    /**
     * Same as the no-argument factory, then sets the given DOM document on the new context.
     */
    public static Context createXadesContext(Document xmlDoc) throws XMLSignatureException {
        Context ctx = createXadesContext();
        ctx.setDocument(xmlDoc);
        return ctx;
    }

    public static PAdESContext createPAdESContext() {
        PAdESContext context = new PAdESContext(new File(ConfigDir).toURI());
        // Uses the signature API's own Config class rather than the xmlsignature Config imported
        // above, read from the signature config file in ConfigDir.
        context.setConfig(new tr.gov.tubitak.uekae.esya.api.signature.config.Config(Helper.PathCombine(ConfigDir, "esya-signature-config.xml")));
        return context;
    }

    /**
     * Reads certval-policy.xml from ConfigDir on every call and closes it. A missing file surfaces
     * as FileNotFoundException.
     */
    public static ValidationPolicy ValidatePolicy() throws IOException, ESYAException {
        try (FileInputStream policyStream = new FileInputStream(Helper.PathCombine(ConfigDir, "certval-policy.xml"))) {
            return PolicyReader.readValidationPolicy(policyStream);
        }
    }
}
