/*
 * Signs XML through Process.signXades and Cert, then checks the structure and uses Santuario to
 * verify the signature value against the KeyInfo certificate. It covers enveloped signing at the
 * root and at an XPath node, an EC key, enveloping and detached data, upgrade levels and a
 * profile, counter-signing, UBL placement, XAdES validation, and the refusals. Each signing writes
 * name_Signed.xml to the working directory, which the counter-signing test reads back.
 */
package tr.com.belvovo.signer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;
import static tr.com.belvovo.signer.core.dsig.SignatureStructures.*;
import static tr.com.belvovo.signer.core.dsig.SignatureTypes.*;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.resolver.implementations.ResolverLocalFilesystem;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.com.belvovo.signer.app.Process;
import tr.com.belvovo.signer.core.Cert;
import tr.com.belvovo.signer.core.SmartCard;
import tr.com.belvovo.signer.core.dsig.SignatureProfiles;
import tr.com.belvovo.signer.core.dsig.SignatureStructures;
import tr.com.belvovo.signer.core.dsig.SignatureTypes;
import tr.com.belvovo.signer.core.xades.SignatureDocument;
import tr.com.belvovo.signer.core.xades.SignatureProperties;
import tr.gov.tubitak.uekae.esya.api.signature.ValidationResultType;

class XadesTest {

    /**
     * The XML-DSig namespace, used to find the Signature, SignatureMethod and Transform elements.
     */
    private static final String DS = "http://www.w3.org/2000/09/xmldsig#";
    /**
     * A minimal UBL Invoice: its root namespace and the ext prefix are declared, but it has no
     * extension elements.
     */
    private static final byte[] INVOICE = ("<Invoice xmlns=\"urn:oasis:names:specification:ubl:schema:xsd:Invoice-2\" xmlns:ext=\"urn:ext\">"
            + "<ID>F1</ID></Invoice>").getBytes(UTF_8);

    // -xades as App runs it without -split
    private static Document xades(Process process, String name, String xml, String xpath, SignatureTypes type,
            SignatureStructures structure, SignatureProfiles profile, String uri, SignatureProperties props) throws Exception {
        SignatureDocument document = new SignatureDocument();
        document.setDocumentURI(uri);
        document.setEmbed(true);
        String in = TestEnv.file(name + ".xml", xml.getBytes(UTF_8)).toString();
        // The null argument and the final false are passed as App passes them without -split; the
        // result is the signed XML as bytes.
        byte[] out = process.signXades(in, xpath, type, structure, profile, null, document, props, false);
        // Written beside the input so that counterSignsAgain can read hesap_Signed.xml.
        TestEnv.file(name + "_Signed.xml", out);
        return parse(out);
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static Element first(Document doc, String ns, String name) {
        // Returns null when no element matches, since item(0) is null for an empty list.
        return (Element) doc.getElementsByTagNameNS(ns, name).item(0);
    }

    private static String text(Document doc, String name) {
        // "*" matches any namespace; a missing element fails here with a NullPointerException.
        return first(doc, "*", name).getTextContent();
    }

    // Santuario's check, with the KeyInfo certificate (the card's)
    private static void verifies(Document doc) throws Exception {
        // The DOM has no schema that marks Id as an ID attribute, so each one is registered by
        // hand; otherwise Santuario can't resolve "#id" references such as the one to
        // SignedProperties.
        NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++)
            if (((Element) all.item(i)).hasAttribute("Id"))
                ((Element) all.item(i)).setIdAttribute("Id", true);
        // An empty base URI leaves references as written, and the file-system resolver fetches the
        // file: URIs used by the enveloping and detached signatures.
        XMLSignature signature = new XMLSignature(first(doc, DS, "Signature"), "");
        signature.addResourceResolver(new ResolverLocalFilesystem());
        // Shows that the signature matches the certificate in KeyInfo, not that the certificate is
        // trusted.
        assertTrue(signature.checkSignatureValue(signature.getKeyInfo().getX509Certificate()));
    }

    @Test
    void transformedEnvelopedVerifies() throws Exception {
        Process process = TestEnv.process();
        SignatureProperties role = new SignatureProperties();
        role.setSignerRole("Muhasebe");
        Document flat = xades(process, "duz", "<belge><veri>bir</veri></belge>", null, ES_BES, TRANSFORMED_ENVELOPED, null, null, role);
        // The signer role given in SignatureProperties comes out as ClaimedRole.
        assertEquals("Muhasebe", text(flat, "ClaimedRole"));
        verifies(flat);
        Document nested = xades(process, "ic", "<kayit xmlns=\"urn:k\"><a><b>iki</b></a></kayit>", "//*[local-name()='b']",
                ES_BES, TRANSFORMED_ENVELOPED, null, null, null);
        // The XPath selects b, and the signature is placed as a child of that node.
        assertEquals("b", first(nested, DS, "Signature").getParentNode().getLocalName());
        verifies(nested);
    }

    @Test
    void ecKeySignsWithEcdsa() throws Exception {
        Process process = TestEnv.process();
        process.setCertSerial(TestEnv.EC_SERIAL);
        Document doc = xades(process, "ec", "<belge><veri>bir</veri></belge>", null, ES_BES, TRANSFORMED_ENVELOPED, null, null, null);
        // With the EC card's P-384 key, the signature method must be ECDSA with SHA-384.
        assertEquals("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384", first(doc, DS, "SignatureMethod").getAttribute("Algorithm"));
        verifies(doc);
    }

    @Test
    void envelopingHoldsTheDataAndDetachedVerifies() throws Exception {
        Process process = TestEnv.process();
        // The external data is given by its file: URI.
        String uri = TestEnv.file("veri.txt", "dış veri".getBytes(UTF_8)).toUri().toString();
        Document enveloping = xades(process, "kapsayan", "<belge/>", null, ES_BES, ENVELOPING, null, uri, null);
        // Enveloping embeds the data in Object as base64; the MIME decoder accepts line breaks in
        // the text.
        assertEquals("dış veri", new String(Base64.getMimeDecoder().decode(text(enveloping, "Object")), UTF_8));
        verifies(enveloping);
        // The same URI signed detached must also verify through the file-system resolver.
        verifies(xades(process, "ayrik", "<belge/>", null, ES_BES, DETACHED, null, uri, null));
    }

    @Test
    void upgradesAddTheirLevels() throws Exception {
        Process process = TestEnv.process();
        Document archive = xades(process, "arsiv", "<belge/>", null, ES_A, TRANSFORMED_ENVELOPED, null, null, null);
        for (String level : "SignatureTimeStamp CompleteCertificateRefs SigAndRefsTimeStamp CertificateValues ArchiveTimeStamp".split(" "))
            assertEquals(1, archive.getElementsByTagNameNS("*", level).getLength(), level);
        verifies(archive);
        // the signature time-stamp covers the canonical SignatureValue
        String value = "<ds:SignatureValue xmlns:ds=\"" + DS + "\">" + text(archive, "SignatureValue") + "</ds:SignatureValue>";
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(value.getBytes()), new TimeStampToken(new CMSSignedData(
                Base64.getMimeDecoder().decode(text(archive, "EncapsulatedTimeStamp")))).getTimeStampInfo().getMessageImprintDigest());
        // An ES_BES signature under profile P2 still gains a policy Identifier and a signature
        // time-stamp.
        Document p2 = xades(process, "p2", "<belge/>", null, ES_BES, TRANSFORMED_ENVELOPED, SignatureProfiles.P2, null, null);
        assertEquals("urn:oid:2.16.792.1.61.0.1.5070.3.1.1", text(p2, "Identifier"));
        assertEquals(1, p2.getElementsByTagNameNS("*", "SignatureTimeStamp").getLength());
        verifies(p2);
    }

    @Test
    void counterSignsAgain() throws Exception {
        Process process = TestEnv.process();
        Document doc = xades(process, "hesap", "<hesap><ad>x</ad></hesap>", null, ES_BES, TRANSFORMED_ENVELOPED, null, null, null);
        // after -xades in the same run, then alone
        for (Process run : new Process[] {process, TestEnv.process()}) {
            // The root of the counter-signed output replaces the first ds:Signature in doc, so the
            // verifies call below checks it in place of the one found there.
            Element again = parse(run.signCounter(TestEnv.RUN.resolve("hesap_Signed.xml").toString())).getDocumentElement();
            doc.getDocumentElement().replaceChild(doc.importNode(again, true), first(doc, DS, "Signature"));
            // The new signature must carry two Transform elements.
            assertEquals(2, again.getElementsByTagNameNS(DS, "Transform").getLength());
            verifies(doc);
        }
    }

    private static Cert cert(SmartCard card) throws Exception {
        // Ensures the config exists; the card is opened on the caller's SmartCard, which the
        // caller has to close.
        TestEnv.process();
        card.Open(TestEnv.SERIAL);
        Cert cert = new Cert();
        // Binds the card, serial and PIN into the Cert; the last argument is passed as null here,
        // as in SmartCardTest's GetSigner call.
        cert.init(card, TestEnv.SERIAL, TestEnv.PIN, null);
        return cert;
    }

    @Test
    void signsUblDocumentsItKnows() throws Exception {
        SmartCard card = new SmartCard();
        Cert cert = cert(card);
        Document invoice = parse(cert.SignUbl(parse(INVOICE)));
        // For an Invoice the signature goes inside ExtensionContent.
        assertEquals("ExtensionContent", first(invoice, DS, "Signature").getParentNode().getLocalName());
        verifies(invoice);
        Document account = parse(cert.SignUbl(parse(("<ProcessUserAccount xmlns:oa=\"urn:oa\"><oa:Signature/></ProcessUserAccount>")
                .getBytes(UTF_8))));
        // For ProcessUserAccount the signature goes inside the existing oa:Signature element, as
        // the prefixed node name shows.
        assertEquals("oa:Signature", first(account, DS, "Signature").getParentNode().getNodeName());
        verifies(account);
        card.Close();
    }

    @Test
    void validatesAUblSignature() throws Exception {
        SmartCard card = new SmartCard();
        Cert cert = cert(card);
        // ValidateXAdES takes the signed XML as a string; the first result is checked.
        assertEquals(ValidationResultType.VALID,
                cert.ValidateXAdES(new String(cert.SignUbl(parse(INVOICE)), UTF_8)).get(0).getValidationResultType());
        card.Close();
    }

    @Test
    void refusesWhatItCannotSign() throws Exception {
        Exception e = assertThrows(IllegalStateException.class, () -> xades(TestEnv.process(), "yok", "<belge/>", "//yok",
                ES_BES, TRANSFORMED_ENVELOPED, null, null, null));
        // An XPath matching no node fails before signing, and the message names the expression.
        assertEquals("XML Dosyasında, //yok Adres Düğümü Bulunamadı.", e.getMessage());
        SmartCard card = new SmartCard();
        Cert cert = cert(card);
        e = assertThrows(IllegalStateException.class, () -> cert.SignUbl(parse("<Fatura/>".getBytes(UTF_8))));
        // An unknown UBL root is refused with its element name in the message.
        assertEquals("Not Support Fatura Ubl Document", e.getMessage());
        Cert.ValidationResponse response = cert.ValidateXAdES(new String(cert.SignUbl(parse(INVOICE)), UTF_8)
                .replaceFirst("<ds:Transforms>.*?</ds:Transforms>", "")).get(0);
        assertEquals(ValidationResultType.INVALID, response.getValidationResultType());
        assertEquals("imza Enveloped yapıda değil", response.getErrorMessage());
        // one reference only: signed with no document
        response = cert.ValidateXAdES(new String(cert.SignXAdeS(parse("<belge/>".getBytes(UTF_8)), null, null, ENVELOPED, null, null,
                null, null, false), UTF_8)).get(0);
        assertEquals(ValidationResultType.INVALID, response.getValidationResultType());
        // The same message as for the missing Transforms, so both cases fail the same
        // enveloped-structure check.
        assertEquals("imza Enveloped yapıda değil", response.getErrorMessage());
        card.Close();
    }
}
