// Stand-in for the e-signature library's XMLSignature (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignatureByteInput;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.CertificateStatus;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.CertificateValidation;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.check.certificate.CertificateStatusInfo;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.policy.ValidationPolicy;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.tubitak.uekae.esya.api.crypto.util.DigestAlg;
import tr.gov.tubitak.uekae.esya.api.crypto.util.DigestUtil;
import tr.gov.tubitak.uekae.esya.api.signature.SignatureType;
import tr.gov.tubitak.uekae.esya.api.signature.ValidationResultType;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.document.StreamingDocument;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.model.Reference;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.model.SignedInfo;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.model.Transform;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.model.Transforms;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.model.keyinfo.KeyInfo;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.model.xades.QualifyingProperties;

/** The ds:Signature element is the state; Santuario digests, canonicalizes and checks. */
public class XMLSignature {

    private static final String DS = "http://www.w3.org/2000/09/xmldsig#";
    private static final String XA = "http://uri.etsi.org/01903/v1.3.2#";
    private static final String SIGNED_PROPERTIES = "http://uri.etsi.org/01903#SignedProperties";
    private static final String C14N = Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS;

    static {
        org.apache.xml.security.Init.init();
    }

    private final Context context;
    private final Element element;
    private final List<Reference> references = new ArrayList<>();
    private final SignedInfo signedInfo;
    private KeyInfo keyInfo;
    private QualifyingProperties qualifyingProperties;

    /** In the context's document (the caller places it), else a new one. */
    public XMLSignature(Context context, boolean addDefaults) throws XMLSignatureException {
        this.context = context;
        var doc = context.getDocument();
        try {
            element = (doc != null ? doc : DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument())
                    .createElementNS(DS, "ds:Signature");
        } catch (Exception e) {
            throw new XMLSignatureException(e.getMessage(), e);
        }
        if (doc == null)
            element.getOwnerDocument().appendChild(element);
        element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:ds", DS);
        setId(element, "Signature");
        Element si = add(element, "ds:SignedInfo", null);
        add(si, "ds:CanonicalizationMethod", null).setAttribute("Algorithm", C14N);
        add(si, "ds:SignatureMethod", null).setAttribute("Algorithm", SignatureMethod.RSA_SHA256.getUrl());
        add(element, "ds:SignatureValue", null);
        signedInfo = new SignedInfo(si, references);
    }

    public XMLSignature(Element element, Context context) {
        this.context = context;
        this.element = element;
        Element si = child(element, DS, "SignedInfo");
        NodeList refs = si.getElementsByTagNameNS(DS, "Reference");
        for (int i = 0; i < refs.getLength(); i++) {
            Element ref = (Element) refs.item(i);
            NodeList ts = ref.getElementsByTagNameNS(DS, "Transform");
            Transforms transforms = child(ref, DS, "Transforms") == null ? null : new Transforms(context);
            for (int j = 0; transforms != null && j < ts.getLength(); j++)
                transforms.addTransform(new Transform(context, ((Element) ts.item(j)).getAttribute("Algorithm")));
            references.add(new Reference(ref, transforms));
        }
        signedInfo = new SignedInfo(si, references);
        Element ki = child(element, DS, "KeyInfo");
        keyInfo = ki == null ? null : new KeyInfo(ki);
        Element qp = (Element) element.getElementsByTagNameNS(XA, "QualifyingProperties").item(0);
        qualifyingProperties = qp == null ? null : new QualifyingProperties(qp);
    }

    public static XMLSignature parse(StreamingDocument document, Context context) throws XMLSignatureException {
        Element signature = (Element) document.getDocument().getElementsByTagNameNS(DS, "Signature").item(0);
        if (signature == null)
            throw new XMLSignatureException("Belgede imza bulunamadı.");
        return new XMLSignature(signature, context);
    }

    public Element getElement() {
        return element;
    }

    public String getId() {
        return element.getAttribute("Id");
    }

    /** "" is the context's document; with embed, other URIs' data goes into a ds:Object. */
    public void addDocument(String uri, String mimeType, Transforms transforms, DigestMethod digestMethod, boolean embed)
            throws XMLSignatureException {
        if (uri.isEmpty() && context.getDocument() == null)
            throw new XMLSignatureException("Boş URI için bağlamda belge yok.");
        if (embed && !uri.isEmpty()) {
            Element object = add(element, "ds:Object", b64(context.resolve(uri)));
            if (mimeType != null)
                object.setAttribute("MimeType", mimeType);
            object.setAttribute("Encoding", DS + "base64");
            uri = "#" + setId(object, "Object");
        }
        Element ref = reference(uri, digestMethod == null ? DigestMethod.SHA_256 : digestMethod);
        child(element, DS, "SignedInfo").appendChild(ref);
        references.add(new Reference(ref, transforms));
    }

    public void addDocument(String uri, String mimeType, DigestMethod digestMethod, boolean embed) throws XMLSignatureException {
        addDocument(uri, mimeType, null, digestMethod, embed);
    }

    public void addDocument(String uri, String mimeType, boolean embed) throws XMLSignatureException {
        addDocument(uri, mimeType, null, null, embed);
    }

    public void setSignatureMethod(SignatureMethod method) {
        child(child(element, DS, "SignedInfo"), DS, "SignatureMethod").setAttribute("Algorithm", method.getUrl());
    }

    public KeyInfo createOrGetKeyInfo() {
        if (keyInfo == null)
            keyInfo = new KeyInfo((Element) element.insertBefore(create("ds:KeyInfo"), child(element, DS, "Object")));
        return keyInfo;
    }

    public KeyInfo getKeyInfo() {
        return keyInfo;
    }

    public void addKeyInfo(ECertificate cert) {
        Element data = create("ds:X509Data");
        add(data, "ds:X509Certificate", b64(cert.getEncoded()));
        createOrGetKeyInfo().put(data);
    }

    public QualifyingProperties createOrGetQualifyingProperties() {
        if (qualifyingProperties == null) {
            Element qp = add(add(element, "ds:Object", null), "xades:QualifyingProperties", null);
            qp.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xades", XA);
            qp.setAttribute("Target", "#" + getId());
            Element signedProperties = add(qp, "xades:SignedProperties", null);
            setId(signedProperties, "SignedProperties");
            add(signedProperties, "xades:SignedSignatureProperties", null);
            qualifyingProperties = new QualifyingProperties(qp);
        }
        return qualifyingProperties;
    }

    public QualifyingProperties getQualifyingProperties() {
        return qualifyingProperties;
    }

    public void setSigningTime(Calendar time) {
        createOrGetQualifyingProperties().getSignedSignatureProperties().setSigningTime(time);
    }

    public void setPolicyIdentifier(int[] oid, String description, String url) throws ESYAException {
        String urn = "urn:oid:" + Arrays.stream(oid).mapToObj(String::valueOf).collect(Collectors.joining("."));
        Element identifier = create("xades:SignaturePolicyIdentifier");
        Element policyId = add(identifier, "xades:SignaturePolicyId", null);
        Element sigPolicyId = add(policyId, "xades:SigPolicyId", null);
        add(sigPolicyId, "xades:Identifier", urn).setAttribute("Qualifier", "OIDAsURN");
        add(sigPolicyId, "xades:Description", description);
        digest(add(policyId, "xades:SigPolicyHash", null), context.resolve(urn));
        add(add(add(policyId, "xades:SigPolicyQualifiers", null), "xades:SigPolicyQualifier", null), "xades:SPURI", url);
        createOrGetQualifyingProperties().getSignedSignatureProperties().put(identifier);
    }

    public void sign(BaseSigner signer) throws ESYAException {
        ECertificate cert = getSigningCertificate();
        if (cert == null)
            throw new XMLSignatureException("İmzacı sertifikası yok.");
        QualifyingProperties qp = createOrGetQualifyingProperties();
        Element sc = create("xades:SigningCertificate");
        sc.appendChild(certRef(cert));
        qp.getSignedSignatureProperties().put(sc);
        if (references.isEmpty() || !SIGNED_PROPERTIES.equals(references.get(0).getElement().getAttribute("Type"))) {
            Element ref = reference("#" + child(qp.getElement(), XA, "SignedProperties").getAttribute("Id"), DigestMethod.SHA_256);
            ref.setAttribute("Type", SIGNED_PROPERTIES);
            child(element, DS, "SignedInfo").insertBefore(ref, references.isEmpty() ? null : references.get(0).getElement());
            references.add(0, new Reference(ref, null));
        }
        for (Reference reference : references)
            writeTransforms(reference);
        try {
            org.apache.xml.security.signature.SignedInfo si = santuario().getSignedInfo();
            for (int i = 0; i < si.getLength(); i++)
                si.item(i).generateDigestValue();
            byte[] value = signer.sign(si.getCanonicalizedOctetStream());
            if (signedInfo.getSignatureMethod() == SignatureMethod.ECDSA_SHA384) {
                // the signer's DER as r||s
                BigInteger order = ((ECPublicKey) cert.asX509Certificate().getPublicKey()).getParams().getOrder();
                BigInteger[] rs = StandardDSAEncoding.INSTANCE.decode(order, value);
                value = PlainDSAEncoding.INSTANCE.encode(order, rs[0], rs[1]);
            }
            child(element, DS, "SignatureValue").setTextContent(b64(value));
        } catch (XMLSecurityException | IOException e) {
            throw new XMLSignatureException("İmzalanamadı: " + e.getMessage(), e);
        }
    }

    public void upgradeToXAdES_T() throws ESYAException {
        if (!has("SignatureTimeStamp"))
            timeStamp("SignatureTimeStamp", "SignatureValue");
    }

    /** No revocation source here: empty revocation refs and values. */
    public void upgradeToXAdES_C() throws ESYAException {
        upgradeToXAdES_T();
        if (has("CompleteCertificateRefs"))
            return;
        List<ECertificate> chain = chain();
        Element refs = add(add(unsigned(), "xades:CompleteCertificateRefs", null), "xades:CertRefs", null);
        for (ECertificate cert : chain.subList(1, chain.size()))
            refs.appendChild(certRef(cert));
        add(unsigned(), "xades:CompleteRevocationRefs", null);
    }

    public void upgradeToXAdES_X1() throws ESYAException {
        upgradeToXAdES_C();
        if (!has("SigAndRefsTimeStamp"))
            timeStamp("SigAndRefsTimeStamp", "SignatureValue", "SignatureTimeStamp", "CompleteCertificateRefs", "CompleteRevocationRefs");
    }

    public void upgradeToXAdES_X2() throws ESYAException {
        upgradeToXAdES_C();
        if (!has("RefsOnlyTimeStamp"))
            timeStamp("RefsOnlyTimeStamp", "CompleteCertificateRefs", "CompleteRevocationRefs");
    }

    public void upgradeToXAdES_XL() throws ESYAException {
        if (!has("RefsOnlyTimeStamp"))
            upgradeToXAdES_X1();
        if (has("CertificateValues"))
            return;
        Element values = add(unsigned(), "xades:CertificateValues", null);
        for (ECertificate cert : chain())
            add(values, "xades:EncapsulatedX509Certificate", b64(cert.getEncoded()));
        add(unsigned(), "xades:RevocationValues", null);
    }

    public void upgradeToXAdES_A() throws ESYAException {
        upgradeToXAdES_XL();
        // The archive time-stamp here covers only these four elements and leaves out the
        // referenced data objects, which the XAdES archive time-stamp also covers.
        timeStamp("ArchiveTimeStamp", "SignedInfo", "SignatureValue", "KeyInfo", "UnsignedSignatureProperties");
    }

    public void upgrade(SignatureType type) throws ESYAException {
        switch (type) {
            case ES_EPES -> {
                if (!has("SignaturePolicyIdentifier"))
                    throw new XMLSignatureException("ES_EPES için önce imza politikası belirtilmeli.");
            }
            case ES_T -> upgradeToXAdES_T();
            case ES_XL -> upgradeToXAdES_XL();
            case ES_XL_Type1 -> {
                upgradeToXAdES_X1();
                upgradeToXAdES_XL();
            }
            case ES_XL_Type2 -> {
                upgradeToXAdES_X2();
                upgradeToXAdES_XL();
            }
            default -> throw new XMLSignatureException("Bu seviyeye yükseltilemez: " + type);
        }
    }

    public void write(OutputStream out) throws XMLSignatureException {
        try {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(element), new StreamResult(out));
        } catch (TransformerException e) {
            throw new XMLSignatureException(e.getMessage(), e);
        }
    }

    public SignedInfo getSignedInfo() {
        return signedInfo;
    }

    public ECertificate getSigningCertificate() throws XMLSignatureException {
        Node cert = element.getElementsByTagNameNS(DS, "X509Certificate").item(0);
        try {
            return cert == null ? null : new ECertificate(Base64.getMimeDecoder().decode(cert.getTextContent()));
        } catch (ESYAException e) {
            throw new XMLSignatureException(e.getMessage(), e);
        }
    }

    /** With the KeyInfo certificate; the config's policy, if any, validates it. */
    public SignatureValidationResult verify() throws XMLSignatureException {
        try {
            ECertificate cert = getSigningCertificate();
            boolean valid = cert != null && santuario().checkSignatureValue(cert.asX509Certificate());
            String text = valid ? "İmza ve referanslar doğru." : "İmza ya da referans özeti tutmuyor.";
            ValidationPolicy policy = context.getConfig().readValidationPolicy();
            CertificateStatusInfo status = null;
            if (policy != null && cert != null) {
                status = CertificateValidation.validateCertificate(CertificateValidation.createValidationSystem(policy), cert);
                valid &= status.getCertificateStatus() == CertificateStatus.VALID;
                text += "\nSertifika durumu: " + status.getCertificateStatus();
            }
            return new SignatureValidationResult(valid ? ValidationResultType.VALID : ValidationResultType.INVALID, status, text);
        } catch (ESYAException | XMLSecurityException e) {
            throw new XMLSignatureException("İmza doğrulanamadı: " + e.getMessage(), e);
        }
    }

    /** With Id attributes as DOM IDs and other URIs resolved by the context. */
    private org.apache.xml.security.signature.XMLSignature santuario() throws XMLSecurityException {
        NodeList all = element.getOwnerDocument().getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++)
            if (((Element) all.item(i)).hasAttribute("Id"))
                ((Element) all.item(i)).setIdAttribute("Id", true);
        var signature = new org.apache.xml.security.signature.XMLSignature(element, null);
        signature.addResourceResolver(new ResourceResolverSpi() {
            public boolean engineCanResolveURI(ResourceResolverContext c) {
                return !c.uriToResolve.isEmpty() && !c.uriToResolve.startsWith("#");
            }

            public XMLSignatureInput engineResolveURI(ResourceResolverContext c) throws ResourceResolverException {
                try {
                    return new XMLSignatureByteInput(context.resolve(c.uriToResolve));
                } catch (XMLSignatureException e) {
                    throw new ResourceResolverException(e, c.uriToResolve, c.baseUri, "generic.EmptyMessage", new Object[] {e.getMessage()});
                }
            }
        });
        return signature;
    }

    private void writeTransforms(Reference reference) {
        Element ref = reference.getElement();
        Element old = child(ref, DS, "Transforms");
        if (old != null)
            ref.removeChild(old);
        Transforms transforms = reference.getTransforms();
        if (transforms == null || transforms.getTransformCount() == 0)
            return;
        Element ts = create("ds:Transforms");
        for (int i = 0; i < transforms.getTransformCount(); i++)
            add(ts, "ds:Transform", null).setAttribute("Algorithm", transforms.getTransform(i).getAlgorithm());
        ref.insertBefore(ts, ref.getFirstChild());
    }

    /** The signer's certificate and the policy's trusted certificate that issued it. */
    private List<ECertificate> chain() throws ESYAException {
        // In this stub the chain is the signer plus any policy-trusted certificate whose subject
        // equals the signer's issuer, so intermediate certificates are never looked up; the
        // library instead builds the full certification path through certificate validation.
        ECertificate cert = getSigningCertificate();
        List<ECertificate> chain = new ArrayList<>(List.of(cert));
        ValidationPolicy policy = context.getConfig().readValidationPolicy();
        try {
            for (X509Certificate trusted : policy == null ? List.<X509Certificate>of() : policy.getTrustedCertificates())
                if (trusted.getSubjectX500Principal().equals(cert.asX509Certificate().getIssuerX500Principal()))
                    chain.add(new ECertificate(trusted.getEncoded()));
        } catch (CertificateEncodingException e) {
            throw new XMLSignatureException(e.getMessage(), e);
        }
        return chain;
    }

    /** A time-stamp over the canonical named elements, in document order. */
    private void timeStamp(String name, String... covered) throws ESYAException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        NodeList all = element.getElementsByTagName("*");
        String token;
        try {
            for (int i = 0; i < all.getLength(); i++)
                if (Arrays.asList(covered).contains(all.item(i).getLocalName()))
                    Canonicalizer.getInstance(C14N).canonicalizeSubtree(all.item(i), data);
            token = b64(context.getConfig().getTimestampConfig().timestamp(data.toByteArray()).getEncoded());
        } catch (XMLSecurityException | IOException e) {
            throw new XMLSignatureException(e.getMessage(), e);
        }
        Element stamp = add(unsigned(), "xades:" + name, null);
        setId(stamp, name);
        add(stamp, "ds:CanonicalizationMethod", null).setAttribute("Algorithm", C14N);
        add(stamp, "xades:EncapsulatedTimeStamp", token);
    }

    private boolean has(String property) {
        return qualifyingProperties != null && qualifyingProperties.getElement().getElementsByTagNameNS(XA, property).getLength() > 0;
    }

    private Element unsigned() {
        Element up = child(createOrGetQualifyingProperties().getElement(), XA, "UnsignedProperties");
        if (up == null)
            up = add(qualifyingProperties.getElement(), "xades:UnsignedProperties", null);
        Element usp = child(up, XA, "UnsignedSignatureProperties");
        return usp != null ? usp : add(up, "xades:UnsignedSignatureProperties", null);
    }

    private Element certRef(ECertificate cert) throws ESYAException {
        Element ref = create("xades:Cert");
        digest(add(ref, "xades:CertDigest", null), cert.getEncoded());
        Element issuerSerial = add(ref, "xades:IssuerSerial", null);
        add(issuerSerial, "ds:X509IssuerName", cert.asX509Certificate().getIssuerX500Principal().getName());
        add(issuerSerial, "ds:X509SerialNumber", cert.asX509Certificate().getSerialNumber().toString());
        return ref;
    }

    private void digest(Element parent, byte[] data) throws ESYAException {
        add(parent, "ds:DigestMethod", null).setAttribute("Algorithm", DigestMethod.SHA_256.getUrl());
        add(parent, "ds:DigestValue", b64(DigestUtil.digest(DigestAlg.SHA256, data)));
    }

    private Element reference(String uri, DigestMethod digestMethod) {
        Element ref = create("ds:Reference");
        ref.setAttribute("URI", uri);
        add(ref, "ds:DigestMethod", null).setAttribute("Algorithm", digestMethod.getUrl());
        add(ref, "ds:DigestValue", null);
        return ref;
    }

    private static String setId(Element e, String prefix) {
        String id = prefix + "-" + UUID.randomUUID();
        e.setAttribute("Id", id);
        return id;
    }

    private Element create(String name) {
        return element.getOwnerDocument().createElementNS(name.startsWith("ds:") ? DS : XA, name);
    }

    private Element add(Element parent, String name, String text) {
        Element e = (Element) parent.appendChild(create(name));
        if (text != null)
            e.setTextContent(text);
        return e;
    }

    private static Element child(Element parent, String ns, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (localName.equals(n.getLocalName()) && ns.equals(n.getNamespaceURI()))
                return (Element) n;
        return null;
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
