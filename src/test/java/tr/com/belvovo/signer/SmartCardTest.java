/*
 * Tests the card layer on SoftHSM: listing cards as JSON, including one added while the JVM runs,
 * signing on the card with the certificate's key, and the errors for a wrong PIN, an unknown
 * serial and a caller outside the application. Card state is shared across tests, so the card
 * added in the first test stays present afterwards.
 */
package tr.com.belvovo.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.security.Signature;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import sun.security.pkcs11.wrapper.PKCS11;

import tr.com.belvovo.signer.app.Process;
import tr.com.belvovo.signer.core.SmartCard;
import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.CardType;

class SmartCardTest {

    @Test
    void listsOneEntryPerInsertedCard() throws Exception {
        Process process = TestEnv.process();
        List<Map<String, Object>> cards = json(process);
        // Two entries at the start: the SERIAL card and the EC card that TestEnv names.
        assertEquals(2, cards.size());
        // Picked by tax number rather than position, since the order of the list isn't checked.
        Map<String, Object> card = cards.stream().filter(entry -> TestEnv.SERIAL.equals(entry.get("taxNumber"))).findFirst().get();
        assertEquals(TestEnv.SERIAL, card.get("taxNumber"));
        // On these test cards the company name is also the serial.
        assertEquals(TestEnv.SERIAL, card.get("companyName"));
        assertEquals("SoftHSM", card.get("cardType"));
        assertEquals("SHA256withRSA", card.get("signatureAlgorithm"));
        assertTrue(((String) card.get("issuer")).contains("CN=Test Kok Sertifika"));
        // The device text starts with "Kart " followed by the serial.
        assertTrue(((String) card.get("device")).startsWith("Kart " + TestEnv.SERIAL));
        assertTrue(card.containsKey("startDate") && card.containsKey("endDate") && card.containsKey("serialNumber"));

        // The script is given the card folder and a new serial; waitFor makes sure the new token
        // exists before the module is initialised again.
        new ProcessBuilder("bash", TestEnv.CARD.getParent().getParent().resolve("stubs/card.sh").toString(),
                TestEnv.CARD.toString(), "98765432109").inheritIO().start().waitFor();
        // SoftHSM reads its token folder when the module is initialised: finalise it, and load it under
        // another path so that the JDK initialises it again, as a reader sees an inserted card.
        PKCS11.getInstance(CardType.SOFTHSM.getLibName(), "C_GetFunctionList", null, false).C_Finalize(null);
        // The returned instance is discarded; the call is made only for the initialisation it
        // triggers.
        PKCS11.getInstance(CardType.SOFTHSM.getLibName().replace("/softhsm/", "/softhsm/./"), "C_GetFunctionList", null, false);
        List<Map<String, Object>> three = json(process);
        assertEquals(3, three.size());
        // The third entry is the card just made, found by its new tax number.
        assertTrue(three.stream().anyMatch(entry -> "98765432109".equals(entry.get("taxNumber"))));
    }

    private static List<Map<String, Object>> json(Process process) throws Exception {
        Gson gson = new Gson();
        // A round trip through Gson turns each entry into a map keyed by field name, so the
        // assertions see what the JSON output holds.
        return gson.fromJson(gson.toJson(process.getCertificates()), new TypeToken<List<Map<String, Object>>>() {}.getType());
    }

    @Test
    void signerSignsOnTheCardWithTheCertificatesKey() throws Exception {
        TestEnv.process();
        SmartCard card = new SmartCard();
        card.Open(TestEnv.SERIAL);
        // GetCertificate returns a pair, and the certificate is its second element.
        ECertificate cert = card.GetCertificate(TestEnv.SERIAL).getObject2();
        BaseSigner signer = card.GetSigner(cert, TestEnv.PIN, null);
        byte[] data = "imzalanacak veri".getBytes();
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(cert.asX509Certificate().getPublicKey());
        verifier.update(data);
        // Verifying with SHA256withRSA and the certificate's public key proves the signer used
        // that certificate's key on the card.
        assertTrue(verifier.verify(signer.sign(data)));
        // Not in a finally block, so a failed assertion leaves the card open.
        card.Close();
    }

    @Test
    void wrongPinFailsWithTheTokensError() throws Exception {
        Process process = TestEnv.process();
        // PIN differs from the card's PIN, so the token rejects the login.
        process.setCertPin("9999");
        Exception e = assertThrows(Exception.class,
                () -> process.signCades(TestEnv.file("pin.txt", "x".getBytes()).toString(), null, null, false, false, false));
        // The token's own PKCS#11 error code must appear in the message.
        assertTrue(e.getMessage().contains("CKR_PIN_INCORRECT"), e.getMessage());
    }

    @Test
    void unknownSerialIsNotFound() throws Exception {
        Process process = TestEnv.process();
        process.setCertSerial("11111111111");
        Exception e = assertThrows(Exception.class,
                () -> process.signCades(TestEnv.file("serial.txt", "x".getBytes()).toString(), null, null, false, false, false));
        // The exact message, with the unknown serial at the start.
        assertEquals("11111111111 Seri Nolu Sertifika Bulunamadı !", e.getMessage());
    }

    @Test
    void refusesCallersOutsideTheApplication() throws Exception {
        // Created by reflection, the caller on the stack is a JDK class.
        InvocationTargetException e = assertThrows(InvocationTargetException.class,
                () -> SmartCard.class.getConstructor().newInstance());
        // Reflection wraps the constructor's exception, so the message is read from the cause.
        assertEquals("Not Supported This Application.!", e.getCause().getMessage());
    }
}
