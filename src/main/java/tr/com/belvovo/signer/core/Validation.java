/*
 * Validates the signatures in a PDF held in memory. The constructor configures log4j and installs
 * the license from ContextManager.LicensePath, so that path must be set first. validatePdf builds
 * a fresh PAdES context through ContextManager, reads the bytes as a PAdES container and verifies
 * every signature in it, then prints and returns the combined result.
 */
package tr.com.belvovo.signer.core;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.apache.log4j.BasicConfigurator;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.common.util.LicenseUtil;
import tr.gov.tubitak.uekae.esya.api.pades.pdfbox.PAdESContext;
import tr.gov.tubitak.uekae.esya.api.signature.ContainerValidationResult;
import tr.gov.tubitak.uekae.esya.api.signature.SignatureContainer;
import tr.gov.tubitak.uekae.esya.api.signature.SignatureException;
import tr.gov.tubitak.uekae.esya.api.signature.SignatureFactory;
import tr.gov.tubitak.uekae.esya.api.signature.SignatureFormat;

public class Validation {

    public Validation() throws FileNotFoundException, ESYAException {
        BasicConfigurator.configure();
        LicenseUtil.setLicenseXml(new FileInputStream(ContextManager.LicensePath));
    }

    public ContainerValidationResult validatePdf(byte[] outputPdf) throws SignatureException {

        PAdESContext context = ContextManager.createPAdESContext();
        // Turns off the use of validation data published after the signature was created, on this
        // context only.
        context.getConfig().getCertificateValidationConfig().setUseValidationDataPublishedAfterCreation(false);

        SignatureContainer signatureContainer = SignatureFactory.
                readContainer(SignatureFormat.PAdES, new ByteArrayInputStream(outputPdf), context);

        // A single result covering all signatures in the container.
        ContainerValidationResult validationResult = signatureContainer.verifyAll();

        System.out.println(validationResult);
        return validationResult;
    }
}
