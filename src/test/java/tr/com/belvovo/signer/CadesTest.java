/*
 * Checks Process.signCades end to end against the test card. Each signature is parsed with Bouncy
 * Castle and verified with the card's certificate. The tests cover attached and detached content,
 * the signing-time attribute, parallel and serial second signatures, and the errors for input that
 * cannot be signed.
 */
package tr.com.belvovo.signer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Collection;

import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;

import tr.com.belvovo.signer.app.Process;
import tr.com.belvovo.signer.core.dsig.MultipleSignatureTypes;
import tr.com.belvovo.signer.core.dsig.SignatureTypes;

class CadesTest {

    /**
     * Loaded once when the class is initialised; a failed read throws from the initialiser, so
     * every test in the class fails.
     */
    private static final X509CertificateHolder CARD_CERT = cardCertificate();

    private static X509CertificateHolder cardCertificate() {
        try {
            return new X509CertificateHolder(Files.readAllBytes(TestEnv.CARD.resolve(TestEnv.SERIAL + ".der")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the data to a file under the given name, then signs it as ES_BES. The type decides
     * how an already signed input gets another signature, split keeps the content outside the
     * signature, and time asks for a signing-time attribute.
     */
    private static byte[] sign(String name, byte[] data, MultipleSignatureTypes type, boolean split, boolean time) throws Exception {
        Process process = TestEnv.process();
        return process.signCades(TestEnv.file(name, data).toString(), SignatureTypes.ES_BES, type, split, time, false);
    }

    /** Every signer verifies with the card's certificate; returns them. */
    private static Collection<SignerInformation> verify(CMSSignedData signed) throws Exception {
        // Checks every signer, including the second one in parallel signatures.
        Collection<SignerInformation> signers = signed.getSignerInfos().getSigners();
        for (SignerInformation signer : signers) {
            // The signer ID's serial must match the card certificate's serial before the signature
            // value is checked with that certificate's public key.
            assertEquals(CARD_CERT.getSerialNumber(), signer.getSID().getSerialNumber());
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(CARD_CERT)));
        }
        return signers;
    }

    @Test
    void signsTheFileWithItsContentInside() throws Exception {
        byte[] first = "birinci dosya".getBytes();
        // time=true should add a signingTime signed attribute, and the content should be embedded
        // unchanged.
        CMSSignedData timed = new CMSSignedData(sign("a.txt", first, MultipleSignatureTypes.None, false, true));
        assertArrayEquals(first, (byte[]) timed.getSignedContent().getContent());
        assertNotNull(verify(timed).iterator().next().getSignedAttributes().get(CMSAttributes.signingTime));

        byte[] second = "ikinci dosya".getBytes();
        // A null multiple-signature type signs a fresh file just like None; time=false leaves
        // signingTime out.
        CMSSignedData plain = new CMSSignedData(sign("b.txt", second, null, false, false));
        assertArrayEquals(second, (byte[]) plain.getSignedContent().getContent());
        assertNull(verify(plain).iterator().next().getSignedAttributes().get(CMSAttributes.signingTime));
    }

    @Test
    void splitLeavesTheContentOutside() throws Exception {
        byte[] data = "ayrık imza".getBytes();
        byte[] signature = sign("split.txt", data, MultipleSignatureTypes.None, true, false);
        // With split, the CMS has no embedded content, so to verify it the same bytes have to be
        // passed back in, as in the next line.
        assertNull(new CMSSignedData(signature).getSignedContent());
        assertEquals(1, verify(new CMSSignedData(new CMSProcessableByteArray(data), signature)).size());
    }

    @Test
    void parallelAddsASecondSigner() throws Exception {
        byte[] signed = sign("p.txt", "paralel".getBytes(), MultipleSignatureTypes.None, false, false);
        // The output of the first signing is signed again with Parallel, giving two signer infos
        // side by side, both made with the same card.
        assertEquals(2, verify(new CMSSignedData(sign("p_Signed", signed, MultipleSignatureTypes.Parallel, false, false))).size());
    }

    @Test
    void serialCounterSignsTheFirstSigner() throws Exception {
        byte[] signed = sign("s.txt", "seri".getBytes(), MultipleSignatureTypes.None, false, false);
        Collection<SignerInformation> signers = verify(new CMSSignedData(sign("s_Signed", signed, MultipleSignatureTypes.Serial, false, false)));
        // Serial leaves a single top-level signer and puts the new signature under it as a counter
        // signature.
        assertEquals(1, signers.size());
        Collection<SignerInformation> counters = signers.iterator().next().getCounterSignatures().getSigners();
        assertEquals(1, counters.size());
        assertTrue(counters.iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(CARD_CERT)));
    }

    @Test
    void refusesWhatItCannotSign() throws Exception {
        Process process = TestEnv.process();
        // Parallel needs an existing CMS; plain text can't be parsed as one, and the message must
        // contain "çözülemedi".
        Exception notSigned = assertThrows(Exception.class, () -> process.signCades(
                TestEnv.file("plain.txt", "imzasız".getBytes()).toString(), null, MultipleSignatureTypes.Parallel, false, false, false));
        assertTrue(notSigned.getMessage().contains("çözülemedi"), notSigned.getMessage());

        // An ES_T request fails, and its message must mention "zaman damgası ayarları".
        Exception est = assertThrows(Exception.class, () -> process.signCades(
                TestEnv.file("est.txt", "veri".getBytes()).toString(), SignatureTypes.ES_T, null, false, false, false));
        assertTrue(est.getMessage().contains("zaman damgası ayarları"), est.getMessage());
    }
}
