/*
 * Checks Process.TimeStamp against the local time-stamp server: the token must cover the file's
 * SHA-256 digest and verify with the server's certificate. The config is switched to SHA-1 to test
 * the server's refusal, and restoreConfig puts SHA-256 back after every test.
 */
package tr.com.belvovo.signer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import tr.com.belvovo.signer.app.Process;

class TimeStampTest {

    @AfterEach
    void restoreConfig() throws Exception {
        TestEnv.writeConfig("SHA-256", true);
    }

    @Test
    void stampsTheFilesDigest() throws Exception {
        Process process = TestEnv.process();
        byte[] data = "zaman damgası verisi".getBytes();
        // TimeStamp returns the token as CMS signed-data bytes.
        TimeStampToken token = new TimeStampToken(new CMSSignedData(
                process.TimeStamp(TestEnv.file("ts.txt", data).toString())));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), token.getTimeStampInfo().getMessageImprintDigest());
        // The server's certificate is taken from the token's own certificates, matched by signer
        // ID.
        X509CertificateHolder tsa = (X509CertificateHolder) token.getCertificates().getMatches(token.getSID()).iterator().next();
        // validate throws if the signature or certificate does not check out, so no assertion is
        // needed.
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa));
    }

    @Test
    void refusedDigestFailsWithTheMappedStatus() throws Exception {
        Process process = TestEnv.process();
        // The server refuses a SHA-1 request, and the error maps its status and failure codes into
        // the message checked below.
        TestEnv.writeConfig("SHA-1", true);
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> process.TimeStamp(TestEnv.file("ts-sha1.txt", "veri".getBytes()).toString()));
        assertTrue(e.getMessage().startsWith("TS Server Hatası: Durum Kodu: 2 - Rejection, Hata Kodu: 0 - Bad Algorithm"), e.getMessage());
    }
}
