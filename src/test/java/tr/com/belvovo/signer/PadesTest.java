/*
 * Builds one-page PDFs, signs them through Process.signPdf, and checks the results with PDFBox and
 * Bouncy Castle, then with Validation.validatePdf and Cert's certificate status. Without a
 * time-stamp there is one CAdES signature; with one there is also a signature time-stamp, a DSS
 * and a document time-stamp. The config folder is shared by all tests, so any test that switches
 * the trust policy off relies on restoreConfig to switch it back afterwards.
 */
package tr.com.belvovo.signer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import tr.com.belvovo.signer.core.Cert;
import tr.com.belvovo.signer.core.ContextManager;
import tr.com.belvovo.signer.core.Validation;
import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.CertificateStatus;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.check.certificate.CertificateStatusInfo;

class PadesTest {

    @AfterEach
    void restoreConfig() throws Exception {
        // Runs after every test because two tests rewrite the policy without the trusted root, and
        // the next test in the same JVM would otherwise read that config.
        TestEnv.writeConfig("SHA-256", true);
    }

    /** A one-page PDF with this text, signed through Process.signPdf. */
    private static byte[] signed(String text, boolean ts) throws Exception {
        // The file name comes from the text with spaces turned into hyphens; for example "Birinci
        // belge" becomes Birinci-belge.pdf in the working directory, so each distinct text gets
        // its own file.
        Path path = TestEnv.RUN.resolve(text.replace(' ', '-') + ".pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                // One line of 12 pt Helvetica, 50 points from the left and 700 points up from the
                // bottom of the page.
                cs.newLineAtOffset(50, 700);
                cs.showText(text);
                cs.endText();
            }
            doc.save(path.toFile());
        }
        // ts decides whether signPdf adds time-stamping; the method returns the signed PDF as
        // bytes.
        return TestEnv.process().signPdf(path.toString(), ts);
    }

    private static ContentInfo contents(PDSignature signature) throws Exception {
        // readObject parses only the first DER object, so any bytes after it in the Contents value
        // are not read.
        return ContentInfo.getInstance(new ASN1InputStream(signature.getContents()).readObject());
    }

    @Test
    void signsEachPdfWithOneVerifiableSignature() throws Exception {
        for (String text : List.of("Birinci belge", "Ikinci belge, baska bir metin")) {
            byte[] signed = signed(text, false);
            try (PDDocument doc = Loader.loadPDF(signed)) {
                List<PDSignature> sigs = doc.getSignatureDictionaries();
                assertEquals(1, sigs.size());
                // Exactly one signature dictionary, using the detached CAdES subfilter.
                assertEquals("ETSI.CAdES.detached", sigs.get(0).getSubFilter());
                // getSignedContent returns the bytes covered by the ByteRange, meaning the file
                // without the Contents value; the detached CMS is verified against those bytes.
                CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(
                        sigs.get(0).getSignedContent(signed)), contents(sigs.get(0)));
                SignerInformation signer = cms.getSignerInfos().iterator().next();
                // The signer's certificate is taken from the certificates embedded in the CMS,
                // matched by signer ID.
                var cert = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
                assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
            }
        }
    }

    @Test
    void timestampAddsSignatureTimestampDssAndDocumentTimestamp() throws Exception {
        byte[] signed = signed("Zaman damgali belge", true);
        try (PDDocument doc = Loader.loadPDF(signed)) {
            List<PDSignature> sigs = doc.getSignatureDictionaries();
            // With time-stamping there are two dictionaries: the first is the signature and the
            // second is the document time-stamp.
            assertEquals(2, sigs.size());
            SignerInformation signer = new CMSSignedData(contents(sigs.get(0))).getSignerInfos().iterator().next();
            // The signature time-stamp sits in the unsigned attributes of the first signature's
            // signer.
            assertNotNull(signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
            // The catalog's DSS dictionary must list exactly two certificates.
            assertEquals(2, doc.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.DSS).getCOSArray(COSName.CERTS).size());
            assertEquals("ETSI.RFC3161", sigs.get(1).getSubFilter());
            // The document time-stamp's imprint must equal the SHA-256 of its own byte range,
            // which includes the first signature.
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(sigs.get(1).getSignedContent(signed)),
                    new TimeStampToken(contents(sigs.get(1))).getTimeStampInfo().getMessageImprintDigest());
        }
    }

    @Test
    void validatesSignedPdfs() throws Exception {
        for (boolean ts : new boolean[] {false, true}) {
            // Runs once without and once with time-stamping; no invalid results are expected, and
            // there is one validation result per signature dictionary, so 1 or 2.
            var result = new Validation().validatePdf(signed("Dogrulanacak belge " + ts, ts));
            assertEquals(List.of(), result.getInvalidValidationResults());
            assertEquals(ts ? 2 : 1, result.getSignatureValidationResults().size(), result.toString());
        }
    }

    @Test
    void byteChangedInSignedRangeIsInvalid() throws Exception {
        byte[] signed = signed("Degistirilen belge", false);
        signed[10] ^= 1; // in the binary comment under the header, inside the signed range
        List<Object> invalid = new Validation().validatePdf(signed).getInvalidValidationResults();
        // Exactly one invalid result, whose text says the document was changed.
        assertEquals(1, invalid.size());
        assertTrue(invalid.toString().contains("belge değiştirilmiş"), invalid.toString());
    }

    @Test
    void untrustedRootIsInvalidWithTheReason() throws Exception {
        byte[] signed = signed("Guvenilmeyen belge", false);
        // Signing has already run under the trusting policy; only validation sees the policy
        // without the trusted root.
        TestEnv.writeConfig("SHA-256", false);
        String invalid = new Validation().validatePdf(signed).getInvalidValidationResults().toString();
        assertTrue(invalid.contains("NO_TRUSTED_CERT") && invalid.contains("Güvenilir sertifika bulunamadı"), invalid);
    }

    private static CertificateStatusInfo signerStatus() throws Exception {
        // Called for its side effect: it makes sure the server and config exist before the policy
        // is read.
        TestEnv.process();
        ECertificate cert = new ECertificate(Files.readAllBytes(TestEnv.CARD.resolve(TestEnv.SERIAL + ".der")));
        // The status of the card certificate under the validation policy currently written in the
        // config folder.
        return new Cert().certificateStatusInfo(ContextManager.ValidatePolicy(), cert);
    }

    @Test
    void signerCertificateIsValidUnderTrustingPolicy() throws Exception {
        assertEquals(CertificateStatus.VALID, signerStatus().getCertificateStatus());
    }

    @Test
    void emptyPolicyNamesTheMissingTrust() throws Exception {
        TestEnv.process(); // starts the server that writeConfig names
        // signerStatus calls TestEnv.process again, but process only writes config the first time,
        // so this untrusting policy is still in place when the status is checked.
        TestEnv.writeConfig("SHA-256", false);
        CertificateStatusInfo info = signerStatus();
        assertEquals(CertificateStatus.NO_TRUSTED_CERT, info.getCertificateStatus());
        // Besides the status code, the check results must name the missing trusted certificate.
        assertTrue(info.checkResultsToString().contains("Güvenilir sertifika bulunamadı"));
    }
}
