/*
 * Signs data with a certificate loaded from a smart card and checks XML signatures, using the ESYA
 * signature libraries. init must run first: it fills the cert, publicKey and signer fields, and
 * every sign method reads them. SignXAdeS, SignCounter and SignUbl build XML signatures over DOM
 * documents. SignPdf and SignCAdeS sign raw bytes as PAdES and CAdES. ValidateXAdES parses XML
 * text through getXAdESSignatures and returns per-signature results in ValidationResponse objects.
 * aPolicyList is filled by the constructor and feeds certificateStatusInfo.
 */
package tr.com.belvovo.signer.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sun.security.pkcs11.wrapper.PKCS11Exception;

import tr.com.belvovo.signer.core.dsig.MultipleSignatureTypes;
import tr.com.belvovo.signer.core.dsig.SignatureProfiles;
import tr.com.belvovo.signer.core.dsig.SignatureStructures;
import tr.com.belvovo.signer.core.dsig.SignatureTypes;
import tr.com.belvovo.signer.core.xades.SignatureDocument;
import tr.com.belvovo.signer.core.xades.SignatureProperties;
import tr.com.belvovo.signer.core.xades.SigningPlace;
import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.CertificateStatus;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.CertificateValidation;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.ValidationSystem;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.check.certificate.CertificateStatusInfo;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.policy.ValidationPolicy;
import tr.gov.tubitak.uekae.esya.api.cmssignature.ISignable;
import tr.gov.tubitak.uekae.esya.api.cmssignature.SignableByteArray;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.EParameters;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.IAttribute;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.SigningTimeAttr;
import tr.gov.tubitak.uekae.esya.api.cmssignature.signature.BaseSignedData;
import tr.gov.tubitak.uekae.esya.api.cmssignature.signature.ESignatureType;
import tr.gov.tubitak.uekae.esya.api.cmssignature.signature.Signer;
import tr.gov.tubitak.uekae.esya.api.cmssignature.validation.CertificateValidationException;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.tubitak.uekae.esya.api.crypto.util.KeyUtil;
import tr.gov.tubitak.uekae.esya.api.pades.pdfbox.PAdESContext;
import tr.gov.tubitak.uekae.esya.api.signature.Signature;
import tr.gov.tubitak.uekae.esya.api.signature.SignatureContainer;
import tr.gov.tubitak.uekae.esya.api.signature.SignatureException;
import tr.gov.tubitak.uekae.esya.api.signature.SignatureFactory;
import tr.gov.tubitak.uekae.esya.api.signature.SignatureFormat;
import tr.gov.tubitak.uekae.esya.api.signature.SignatureType;
import tr.gov.tubitak.uekae.esya.api.signature.ValidationResultType;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.Context;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.DigestMethod;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.SignatureMethod;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.SignatureValidationResult;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.TransformType;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.XMLSignature;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.XMLSignatureException;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.document.StreamingDocument;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.model.Reference;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.model.Transform;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.model.Transforms;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.model.keyinfo.KeyInfoElement;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.model.keyinfo.KeyValue;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.model.xades.ClaimedRole;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.model.xades.SignatureProductionPlace;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.model.xades.SignerRole;

/**
 * İmza Yapacak Sertifika Sınıfıdır
 */
public class Cert {

    private static final Logger logger = LoggerFactory.getLogger(Cert.class);

    /**
     * One shared instance for every Cert. It finds a node by XPath in SignXAdeS and serializes
     * whole DOM documents to a string in SignXAdeS and SignUbl.
     */
    private static final DocumentUtil documentUtil = new DocumentUtil();

    /**
     * The signing handle that init gets from the smart card for the chosen certificate, PIN and
     * algorithm. Every sign method passes it to the library's sign or addSigner call.
     */
    private BaseSigner signer;
    /**
     * Stays null until init runs. SignXAdeS and SignUbl check it and throw IllegalStateException
     * while it is still null.
     */
    private ECertificate cert;
    private String certPin;
    /**
     * Decoded in init from the certificate's SubjectPublicKeyInfo. SignXAdeS and SignUbl put it in
     * a KeyValue element next to the certificate.
     */
    private PublicKey publicKey;

    /**
     * aPolicyList is a field initializer, so it already exists when this body runs, even though it
     * is declared further down. The two OIDs added here become the initial policy set in
     * certificateStatusInfo.
     */
    public Cert() {
        aPolicyList.add("2.16.792.1.2.1.1.5.7.4.1");
        aPolicyList.add("2.16.792.1.2.1.1.5.7.1.1");
    }

    /**
     * İmza İçin Tekite Bağlanır
     * @param smartCard
     * @param serial
     * @param pin
     * @param algo
     * @throws ESYAException
     * @throws IOException
     * @throws PKCS11Exception
     */
    public void init(SmartCard smartCard, String serial, String pin, String algo) throws ESYAException, IOException, PKCS11Exception {
        logger.info(serial + " Seri Nolu Sertifika Yükleniyor...");
        this.certPin = pin;
        // The certificate is looked up by its serial and then taken from the second slot of the
        // returned pair. Both the public key and the signer below are derived from it, so it has
        // to be loaded first.
        this.cert = smartCard.GetCertificate(serial).getObject2();
        this.publicKey = KeyUtil.decodePublicKey(this.cert.getSubjectPublicKeyInfo());
        // The PIN and algorithm go straight to the smart card, and any failure there comes out as
        // one of the declared exceptions.
        this.signer = smartCard.GetSigner(this.cert, pin, algo);
    }

    /**
     * Xades İmza Attık
     * @param doc
     * @param signatureXPath
     * @param types
     * @param structure
     * @param profile
     * @param multipleType
     * @param addDocument
     * @param signatureProperties
     * @param setAttributeSignatureId
     * @return
     * @throws XMLSignatureException
     * @throws ESYAException
     */
    public byte[] SignXAdeS(
            Document doc, String signatureXPath, Set<SignatureTypes> types,
            SignatureStructures structure, SignatureProfiles profile, MultipleSignatureTypes multipleType,
            SignatureDocument addDocument, SignatureProperties signatureProperties, boolean setAttributeSignatureId) throws XMLSignatureException, ESYAException {

        logger.info("XAdeS İmza Atılıyor...");

        if ( this.cert == null )
            throw new IllegalStateException("Sertifika Henüz Yüklenmedi... Daha Sonra Tekrar Deneyin.");

        // Enveloped structures need a context bound to doc, because the signature element becomes
        // part of that document. Every other structure, null included, gets a context with no
        // document.
        Context eContext;
        if ( structure == SignatureStructures.ENVELOPED || structure == SignatureStructures.TRANSFORMED_ENVELOPED ) {
            eContext = ContextManager.createXadesContext(doc);
        } else eContext = ContextManager.createXadesContext();

        logger.info("XAdeS Context Oluşturuldu...");

        XMLSignature signature = new XMLSignature(eContext, false);

        logger.info("XAdeS, XMLSignature Signature Oluşturuldu...");

        // With no XPath the signature is appended as the last child of the root element. With an
        // XPath it goes under the matching node, and a path that matches nothing throws before any
        // signing work.
        if ( structure == SignatureStructures.ENVELOPED || structure == SignatureStructures.TRANSFORMED_ENVELOPED ) {
            if ( Helper.isNullOrEmpty(signatureXPath) ) {
                doc.getDocumentElement().appendChild(signature.getElement());
            } else {
                Node signContent = documentUtil.findNodeByPath(doc, signatureXPath);
                if ( signContent == null )
                    throw new IllegalStateException(String.format("XML Dosyasında, %s Adres Düğümü Bulunamadı.", signatureXPath));
                logger.info(String.format("%s Adres Düğümü Bulundu.", signatureXPath));
                signContent.appendChild(signature.getElement());
            }
        }

        if ( addDocument != null ) {

            // The structure can override the document's own embed flag: ENVELOPING always embeds
            // and DETACHED never does. Other structures keep isEmbed(). For example, a document
            // with isEmbed()=true signed as DETACHED is referenced but not embedded.
            boolean isEmbeded = addDocument.isEmbed();
            if ( structure != null ) {
                switch (structure) {
                    case ENVELOPING:
                        isEmbeded = true;
                        break;
                    case DETACHED:
                        isEmbeded = false;
                        break;
                }
            }

            // TRANSFORMED_ENVELOPED adds the enveloped transform, so the digest leaves out the
            // signature element itself. This branch passes the digest method as given. The other
            // two branches only differ in whether a digest method is passed, and with none the
            // library picks its own.
            if (structure == SignatureStructures.TRANSFORMED_ENVELOPED) {
                Transforms transforms = new Transforms(eContext);
                transforms.addTransform(new Transform(eContext, TransformType.ENVELOPED.getUrl()));
                logger.info("XAdeS, XML Transformer Oluşturuldu.");
                signature.addDocument(
                        addDocument.getDocumentURI(),
                        addDocument.getMimeType(),
                        transforms,
                        addDocument.getDigestMethod(),
                        isEmbeded);
            } else if (addDocument.getDigestMethod() != null){
                signature.addDocument(
                        addDocument.getDocumentURI(),
                        addDocument.getMimeType(),
                        addDocument.getDigestMethod(),
                        isEmbeded);
            } else {
                signature.addDocument(
                        addDocument.getDocumentURI(),
                        addDocument.getMimeType(),
                        isEmbeded);
            }

            logger.info("XAdeS İmza İçine Document Eklendi");

        }

        // The signer's own key decides: an EC key signs with ECDSA_SHA384, any other keeps
        // RSA_SHA256. The same rule is repeated in SignCounter and SignUbl.
        SignatureMethod signatureMethod = SignatureMethod.RSA_SHA256;

        if( this.cert.asX509Certificate().getPublicKey().getAlgorithm().equals("EC") )
        {
            signatureMethod = SignatureMethod.ECDSA_SHA384;
        }

        signature.setSignatureMethod(signatureMethod);

        logger.info(String.format("XAdeS İmza Metodu: %s", signatureMethod));

        // Both containers are created here so that the later calls reaching through getKeyInfo()
        // and getQualifyingProperties() find them.
        signature.createOrGetKeyInfo();
        signature.createOrGetQualifyingProperties();

        signature.addKeyInfo(this.cert);

        // The role is added only when properties exist and the role text is non-empty. An empty
        // role adds no SignerRole element.
        if ( signatureProperties != null && !Helper.isNullOrEmpty(signatureProperties.getSignerRole()) ) {
            signature.getQualifyingProperties()
                    .getSignedSignatureProperties()
                    .setSignerRole(
                            new SignerRole(eContext, new ClaimedRole[]{
                                    new ClaimedRole(eContext, signatureProperties.getSignerRole())
                            })
                    );
        logger.info("XAdeS İmzacı Sıfatı Bilgisi Eklendi.");
        }

        // City, state or province, postal code and country go into the production place in that
        // order.
        if ( signatureProperties != null && signatureProperties.getSigningPlace() != null ) {
            SigningPlace place = signatureProperties.getSigningPlace();
            signature.getQualifyingProperties()
                    .getSignedSignatureProperties()
                    .setSignatureProductionPlace(
                            new SignatureProductionPlace(
                                    eContext,
                                    place.getCity(),
                                    place.getStateOrProvince(),
                                    place.getPostalCode(),
                                    place.getCountryName()));
        logger.info("XAdeS İmza Üretim Yer Bilgisi Eklendi.");
        }

        // This signing time is a signed-signature property from Helper.getTime(). The profile
        // block further down may also call signature.setSigningTime with Calendar.getInstance().
        if ( signatureProperties != null && signatureProperties.isSigningTime() ) {
            signature.getQualifyingProperties()
                    .getSignedSignatureProperties()
                    .setSigningTime(Helper.getTime());
            logger.info("XAdeS İmza Zamanı Bilgisi Eklendi.");
        }

        // The key value goes next to the certificate already added by addKeyInfo, so the KeyInfo
        // holds both.
        KeyInfoElement ki = new KeyValue(eContext, this.publicKey);
        signature.getKeyInfo().add(ki);

        logger.info("XAdeS İmza içine, İmzacı Sertifika Paylaşımlı Anahtırı Eklendi.");


        // The attribute is set to getId(). The lookup is by the qualified name "ds:Signature" and
        // takes the first match in doc. If there is none, nothing is set.
        if(setAttributeSignatureId)
        {
            String signatureID = signature.getId();

            Element dsSignature = (Element)doc.getDocumentElement().getElementsByTagName("ds:Signature").item(0);

            if( dsSignature != null )
            {
                dsSignature.setAttribute("Id", signatureID);
                logger.info(String.format("XAdeS Nitelik Eklendi. Id=%s", signatureID));
            }

        }



        // P1, P2 and P3 each set the signing time to now. P4 does not, and neither does a null
        // profile.
        if ( profile != null ) {
            if (profile.equals(SignatureProfiles.P1))
                signature.setSigningTime(Calendar.getInstance());
            if (profile.equals(SignatureProfiles.P2))
                signature.setSigningTime(Calendar.getInstance());
            if (profile.equals(SignatureProfiles.P3))
                signature.setSigningTime(Calendar.getInstance());

            // P2, P3 and P4 each attach their own signature-policy OID together with a description
            // and a reference document. P1 attaches no policy.
            if ( profile.equals(SignatureProfiles.P2) )
                signature.setPolicyIdentifier(
                        new int[]{2,16,792,1,61,0,1,5070,3,1,1},
                        "Kısa Dönemli ve SİL Kontrollü Güvenli Elektronik İmza Politikası",
                        "http://www.tk.gov.tr/bilgi_teknolojileri/elektronik_imza/dosyalar/Elektronik_Imza_Kullanim_Profilleri_Rehberi.pdf"
                );
            else if ( profile.equals(SignatureProfiles.P3) )
                signature.setPolicyIdentifier(
                        new int[] { 2, 16, 792, 1, 61, 0, 1, 5070, 3, 2, 1},
                        "Uzun Dönemli ve SİL Kontrollü Güvenli Elektronik İmza Politikası",
                        "http://www.tk.gov.tr/bilgi_teknolojileri/elektronik_imza/dosyalar/Elektronik_Imza_Kullanim_Profilleri_Rehberi.pdf"
                );
            else if ( profile.equals(SignatureProfiles.P4) )
                signature.setPolicyIdentifier(
                        new int[] {2,16,792,1,61,0,1,5070,3,3,1},
                        "Uzun Dönemli ve ÇİSDuP Kontrollü Güvenli Elektronik İmza Politikası",
                        "http://www.tk.gov.tr/bilgi_teknolojileri/elektronik_imza/dosyalar/Elektronik_Imza_Kullanim_Profilleri_Rehberi.pdf"
                );
        }

        logger.info("XAdeS İmzama Başladı.");

        long startSign = System.currentTimeMillis();
        // Everything set above is fixed by this call, so all of it must be in place first. The
        // upgrades below work on the finished signature.
        signature.sign(signer);
        long signTime = System.currentTimeMillis() - startSign;

        logger.info(String.format("XAdeS İmzalandı. (%s ms)", signTime));

        // Types are applied in the set's own iteration order, and each later upgrade builds on the
        // earlier ones. An EnumSet, for example, gives declaration order. A constant that has no
        // case in the switch is logged and timed but changes nothing.
        if ( types != null ) {
            for (SignatureTypes type: types) {
                logger.info(String.format("%s Tipi İmza Uygulanıyor..", type.name()));
                long startTimeStamp = System.currentTimeMillis();
                switch (type) {
                    case ES_EPES:
                        signature.upgrade(SignatureType.ES_EPES);
                        break;
                    case ES_T:
                        signature.upgradeToXAdES_T();
                        break;
                    case ES_C:
                        signature.upgradeToXAdES_C();
                        break;
                    case ES_X_Type1:
                        signature.upgradeToXAdES_X1();
                        break;
                    case ES_X_Type2:
                        signature.upgradeToXAdES_X2();
                        break;
                    case ES_XL:
                        signature.upgradeToXAdES_XL();
                        break;
                    case ES_XL_Type1:
                        signature.upgrade(SignatureType.ES_XL_Type1);
                        break;
                    case ES_XL_Type2:
                        signature.upgrade(SignatureType.ES_XL_Type2);
                        break;
                    case ES_A:
                        signature.upgradeToXAdES_A();
                        break;
                }
                long timeStamptime = System.currentTimeMillis() - startTimeStamp;
                logger.info(String.format("%s Tipi İmza Uygulandı... (%s ms)", type.name(), timeStamptime));
            }
        }

        // The profile adds one more upgrade after any requested types: ES_T for P2 and P3, ES_XL
        // for P4, and none for P1. This runs even if the same level was already reached through
        // types.
        if ( profile != null ) {
            if ( profile.equals(SignatureProfiles.P2) || profile.equals(SignatureProfiles.P3) )
                signature.upgrade(SignatureType.ES_T);
            else if ( profile.equals(SignatureProfiles.P4) )
                signature.upgrade(SignatureType.ES_XL);
        }

        // Enveloped results are the whole serialized document, since the signature lives inside
        // doc. All other structures, including null, return only the signature written by the
        // library.
        if ( structure != null ) {
            if ( structure == SignatureStructures.ENVELOPED || structure == SignatureStructures.TRANSFORMED_ENVELOPED ) {
                Source source = new DOMSource(doc);
                return documentUtil.xmlTransform(source).getBytes(StandardCharsets.UTF_8);
            }
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        signature.write(baos);
        return baos.toByteArray();
    }

    /**
     * Karşı İmza Attık
     * @param xmlDoc
     * @return
     * @throws XMLSignatureException
     * @throws ESYAException
     */
    public byte[] SignCounter( Document xmlDoc ) throws XMLSignatureException, ESYAException {
        logger.info("Counter İmza Atılıyor...");
        // The context is bound to xmlDoc. The XMLSignature wraps the first element with the
        // qualified name ds:Signature, and every step below changes and signs that object.
        Context eContext = ContextManager.createXadesContext(xmlDoc);
        XMLSignature counterSignature =
                new XMLSignature((Element)xmlDoc.getDocumentElement().getElementsByTagName("ds:Signature").item(0), eContext);

        Transforms aTransforms;
        Reference reference;

        // The reference at index 1 gets a Transforms list if it has none. Inclusive
        // canonicalization is then appended unless a transform with that algorithm URI is already
        // there; the match ignores case. Running this twice on the same reference adds the
        // transform only once.
        reference = counterSignature.getSignedInfo().getReference(1);
        aTransforms = reference.getTransforms();
        if (aTransforms == null) {
            aTransforms = new Transforms(eContext);
            reference.setTransforms(aTransforms);
        }

        boolean hasC14nTransform = false;
        for (int aIndex = 0; aIndex < aTransforms.getTransformCount(); aIndex++)
        {
            if (CanonicalizationMethod.INCLUSIVE.equalsIgnoreCase(aTransforms.getTransform(aIndex).getAlgorithm()))
            {
                hasC14nTransform = true;
                break;
            }
        }
        if (!hasC14nTransform)
        {
            aTransforms.addTransform(new Transform(eContext,
                    CanonicalizationMethod.INCLUSIVE));
        }

        // Same key-type rule as in SignXAdeS: an EC key gives ECDSA_SHA384, any other key gives
        // RSA_SHA256.
        SignatureMethod signatureMethod = SignatureMethod.RSA_SHA256;

        if( this.cert.asX509Certificate().getPublicKey().getAlgorithm().equals("EC") )
        {
            signatureMethod = SignatureMethod.ECDSA_SHA384;
        }

        counterSignature.setSignatureMethod(signatureMethod);
        counterSignature.addKeyInfo(this.cert);

        // The claimed role is always the fixed text "Supplier", whatever the caller wants.
        SignerRole signerRole = new SignerRole(eContext, new ClaimedRole[]{
                new ClaimedRole(eContext, "Supplier")
        });

        counterSignature.getQualifyingProperties()
                .getSignedSignatureProperties()
                .setSignerRole(signerRole);

        // This gives the same key as the publicKey field, but rebuilt from the encoded certificate
        // instead of reading the cached value.
        PublicKey pk = KeyUtil.decodePublicKey(new ECertificate(this.cert.getEncoded()).getSubjectPublicKeyInfo());
        KeyInfoElement ki = new KeyValue(eContext, pk);
        counterSignature.getKeyInfo().add(ki);

        counterSignature.getQualifyingProperties()
                .getSignedSignatureProperties()
                .setSigningTime(Helper.getTime());

        counterSignature.sign(signer);

        // Only the signature object is written, so the returned bytes are the signature and not
        // the whole xmlDoc.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        counterSignature.write(baos);

        return baos.toByteArray();

    }

    /**
     * Signs a UBL-style document in place with an enveloped signature. The root element's name
     * picks where the signature element is placed, and the whole document comes back as UTF-8
     * bytes.
     */
    public byte[] SignUbl(Document doc) throws XMLSignatureException, ESYAException {

        logger.info("UBL İmza Atılıyor...");

        if ( cert == null )
            throw new IllegalStateException("Sertifika Henüz Yüklenmedi... Daha Sonra Tekrar Deneyin.");

        Context eContext = ContextManager.createXadesContext(doc);

        XMLSignature signature = new XMLSignature(eContext, false);

        // The enveloped transform leaves the signature out of the digest of the whole document,
        // which the empty URI in addDocument below points to.
        Transforms transforms = new Transforms(eContext);
        transforms.addTransform(new Transform(eContext, TransformType.ENVELOPED.getUrl()));
        Node extensionContent = null;
        // Names are matched as substrings, so a root named "Invoice" or "inv:Invoice" both take
        // the first branch. A name matching none of the lists throws IllegalStateException.
        String documentType = doc.getDocumentElement().getNodeName();

        // doc.getFirstChild() is used as the root element throughout, so the document must not
        // start with a comment or processing-instruction node.
        Node root = doc.getFirstChild();
        if (documentType.contains("Invoice") || documentType.contains("DespatchAdvice") || documentType.contains("ApplicationResponse")) {
            // Any earlier UBLExtensions child, matched by local name, is removed, so the fresh
            // block below holds only this signature. DOM item() returns null past the last index,
            // and the null check skips that.
            int nodeCount = doc.getFirstChild().getChildNodes().getLength();
            for(int i=0; i <= nodeCount;i++){
                Node firstDocNode = doc.getFirstChild().getChildNodes().item(i);
                if(firstDocNode != null && firstDocNode.getLocalName() != null && firstDocNode.getLocalName().equals("UBLExtensions")){
                    doc.getFirstChild().removeChild(firstDocNode);
                    break;
                }
            }
            Element ublExtensionsElement = doc.createElement("ext:UBLExtensions");
            Element ublExtensionElement = doc.createElement("ext:UBLExtension");
            Element extensionContentElement = doc.createElement("ext:ExtensionContent");
            ublExtensionElement.appendChild(extensionContentElement);
            ublExtensionsElement.appendChild(ublExtensionElement);
            Node firstNode = doc.getFirstChild().getFirstChild();
            // Inserting before the old first child makes the new UBLExtensions block child 0 of
            // the root.
            doc.getFirstChild().insertBefore(ublExtensionsElement, firstNode);
            doc.getFirstChild().normalize();
            // Walks child 0 three times, from UBLExtensions to UBLExtension to ExtensionContent.
            // Each of the two new elements has exactly one child, so the walk ends at the new
            // ExtensionContent.
            extensionContent =  doc.getFirstChild().getChildNodes().item(0).getChildNodes().item(0).getChildNodes().item(0);
        } else if (documentType.contains("eArsivRaporu")){
            int nodeCount = doc.getFirstChild().getChildNodes().getLength();
            // The signature goes under the first root child named "baslik". If there is none,
            // extensionContent stays null and the appendChild below throws NullPointerException.
            for(int i=0; i <= nodeCount;i++){
                Node eArsivNode = doc.getFirstChild().getChildNodes().item(i);
                if(eArsivNode != null && eArsivNode.getNodeName().equals("baslik")) {
                    extensionContent = doc.getFirstChild().getChildNodes().item(i);
                    break;
                }
            }
            root.normalize();
        } else if(documentType.contains("ProcessUserAccount") || documentType.contains("CancelUserAccount")) {

            // Account documents must have at most one oa:Signature, and the signature is placed
            // inside it. With none, item(0) is null and the appendChild below throws
            // NullPointerException.
            NodeList signatureNodeList = doc.getElementsByTagName("oa:Signature");

            if (signatureNodeList.getLength() > 1){
                throw new IllegalStateException("UBL birden fazla oa:signature elementi içeriyor ! ");
            }
            int nodeCount = doc.getFirstChild().getChildNodes().getLength();
            for(int i=0; i <= nodeCount;i++){
                Node firstDocNode = doc.getFirstChild().getChildNodes().item(i);
                if(firstDocNode != null && firstDocNode.getLocalName() != null && firstDocNode.getLocalName().equals("UBLExtensions")){
                    root.removeChild(firstDocNode);
                    break;
                }
            }
            extensionContent = signatureNodeList.item(0);
        } else {
            throw new IllegalStateException("Not Support " + documentType +  " Ubl Document");
        }

        // The element is attached before addDocument and signing, so the enveloped transform can
        // find and leave out the signature inside the same document.
        extensionContent.appendChild(signature.getElement());

        // The empty URI points to the whole document, digested with SHA-256. The false flag leaves
        // the content unembedded.
        signature.addDocument("", "text/xml", transforms, DigestMethod.SHA_256, false);

        SignatureMethod signatureMethod = SignatureMethod.RSA_SHA256;

        if( cert.asX509Certificate().getPublicKey().getAlgorithm().equals("EC") )
        {
            signatureMethod = SignatureMethod.ECDSA_SHA384;
        }

        signature.setSignatureMethod(signatureMethod);

        signature.createOrGetKeyInfo();
        signature.createOrGetQualifyingProperties();

        signature.addKeyInfo(cert);

        SignerRole signerRole = new SignerRole(eContext, new ClaimedRole[]{
                new ClaimedRole(eContext, "Supplier")
        });


        signature.getQualifyingProperties()
                .getSignedSignatureProperties()
                .setSignerRole(signerRole);


        KeyInfoElement kie = new KeyValue(eContext, publicKey);

        signature.getKeyInfo().add(kie);

        // Only these three kinds get the Id attribute. The signature was attached at this point,
        // so the lookup by qualified name can reach it.
        if (documentType.contains("Invoice") || documentType.contains("DespatchAdvice") || documentType.contains("ApplicationResponse")) {
            String signatureID = signature.getId();

            Element dsSignature = (Element) doc.getDocumentElement().getElementsByTagName("ds:Signature").item(0);

            dsSignature.setAttribute("Id", signatureID);
        }

        signature.getQualifyingProperties()
                .getSignedSignatureProperties()
                .setSigningTime(Helper.getTime());

        logger.info("UBL İmzama Başladı.");

        long startSign = System.currentTimeMillis();
        signature.sign(signer);
        long signTime = System.currentTimeMillis() - startSign;

        logger.info(String.format("UBL İmzalandı. (%s ms)", signTime));

        // An exact match here, unlike the substring match above, so only a root named exactly
        // eArsivRaporu gets the chain of timestamp and validation-data upgrades. The upgrades run
        // in order from T to A, each building on the one before it.
        if(documentType.equals("eArsivRaporu")) {
            logger.info("Zaman Damgası Atılıyor");
            long startTimeStamp = System.currentTimeMillis();
            signature.upgradeToXAdES_T();
            signature.upgradeToXAdES_C();
            signature.upgradeToXAdES_X1();
            signature.upgradeToXAdES_XL();
            signature.upgradeToXAdES_A();
            long timeStamptime = System.currentTimeMillis() - startTimeStamp;
            logger.info(String.format("Zaman Damgası Atıldı. (%s ms)", timeStamptime));
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        signature.write(baos);

        // The result is the whole document, with the signature nested where it was attached above.
        Source source = new DOMSource(doc);
        return documentUtil.xmlTransform(source).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Pdfi İmzaladık
     * @param pdfData
     * @param addTimeStamp
     * @return
     * @throws SignatureException
     */
    public byte[] SignPdf(byte[] pdfData, boolean addTimeStamp) throws SignatureException {

        logger.info("PDF İmza Atılıyor...");

        if ( addTimeStamp )
            logger.info("Zaman Damgası Aktif");

        // With addTimeStamp set, the context adds a timestamp when signing.
        PAdESContext context = ContextManager.createPAdESContext();
        context.setSignWithTimestamp(addTimeStamp);

        // The PDF bytes are read into a PAdES container. The new signature is created for the
        // loaded certificate with the signing time set to now, and then signed with the smart-card
        // signer.
        SignatureContainer signatureContainer = SignatureFactory.readContainer(
                SignatureFormat.PAdES,
                new ByteArrayInputStream(pdfData),
                context);

        Signature signature = signatureContainer.createSignature(this.cert);
        signature.setSigningTime(Calendar.getInstance());

        signature.sign(signer);

        // With a timestamp requested, the signature is raised to ES_XL and then to ES_A. Without
        // one it stays at the level sign produced.
        if ( addTimeStamp ) {
            logger.info("Signature ES_XL Upgrade");
            signature.upgrade(SignatureType.ES_XL);
            logger.info("Signature ES_A Upgrade");
            signature.upgrade(SignatureType.ES_A);
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The whole container is written, so the output is the full signed PDF and not just the
        // signature.
        signatureContainer.write(os);
        return os.toByteArray();
    }

    /**
     * Builds or extends CMS signed data. With type None the input is raw content to sign. With
     * Serial or Parallel the input must already be encoded signed data, and a new signature is
     * added to it.
     */
    public byte[] SignCAdeS(
            byte [] data,
            MultipleSignatureTypes type,
            boolean isSplitSignature,
            ESignatureType eSignType,
            boolean addSigningTime) throws Exception {

        logger.info("CAdES İmza Atılıyor...");

        // A null type counts as None and a null signature type counts as TYPE_BES, so both may be
        // left out.
        if ( type == null ) type = MultipleSignatureTypes.None;
        if ( eSignType == null ) eSignType = ESignatureType.TYPE_BES;

        BaseSignedData bs = null;
        ISignable content = null;
        if ( type != MultipleSignatureTypes.None ) {
            bs = new BaseSignedData(data);
        } else {
            bs = new BaseSignedData();
            content = new SignableByteArray(data);
        }

        // Certificate validation before signing is turned off, but a validation policy is still
        // passed in the parameters.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(EParameters.P_VALIDATE_CERTIFICATE_BEFORE_SIGNING, false);
        params.put(EParameters.P_CERT_VALIDATION_POLICY, ContextManager.ValidatePolicy());

        Signer firstSigner = null;
        // A serial signature counter-signs the first signer in the existing list, index 0. The
        // input must therefore already contain at least one signer.
        if ( type == MultipleSignatureTypes.Serial )
            firstSigner = (Signer)bs.getSignerList().get(0);

        List<IAttribute> optionalAttributes = null;

        try {
            // Without addSigningTime, optionalAttributes stays null and no signing-time attribute
            // is added.
            if ( addSigningTime ) {
                optionalAttributes = new ArrayList<IAttribute>();
                optionalAttributes.add(new SigningTimeAttr(Calendar.getInstance()));
            }

            if ( type == MultipleSignatureTypes.Serial ) {
                firstSigner.addCounterSigner(eSignType, this.cert, this.signer, optionalAttributes, params);
            } else if ( type == MultipleSignatureTypes.Parallel ) {
                bs.addSigner(eSignType, this.cert, this.signer, optionalAttributes, params);
            } else {
                // isSplitSignature decides whether the content is kept inside the structure. For
                // example, false passes true here and the data is embedded, while true leaves the
                // signature detached.
                bs.addContent(content, !isSplitSignature);
                bs.addSigner(eSignType, this.cert, this.signer, optionalAttributes, params);
            }

        } catch ( CertificateValidationException cve ) {
            // A certificate validation failure comes out as a plain Exception carrying only the
            // status info's detailed message.
            throw new Exception(cve.getCertStatusInfo().getDetailedMessage());
        }

        return bs.getEncoded();
    }


    /**
     * A holder that ValidateXAdES fills with the certificate status, the result type, an error
     * message and per-line result texts. Its fields are package-private and are also reached
     * through getters and setters.
     */
    public static class ValidationResponse{
        CertificateStatus certificateStatus;
        ValidationResultType validationResultType;
        String message;
        String errorMessage;
        String[] results;

        public CertificateStatus getCertificateStatus() {
            return certificateStatus;
        }

        public void setCertificateStatus(CertificateStatus certificateStatus) {
            this.certificateStatus = certificateStatus;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String[] getResults() {
            return results;
        }

        public void setResults(String[] results) {
            this.results = results;
        }

        public ValidationResultType getValidationResultType() {
            return validationResultType;
        }

        public void setValidationResultType(ValidationResultType validationResultType) {
            this.validationResultType = validationResultType;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Filled in the constructor with two policy OIDs, and given to the validation system as its
     * initial policy set.
     */
    List<String> aPolicyList = new ArrayList<String>();

    /**
     * Each string is encoded as UTF-8 and parsed into one signature, all using the caller's
     * context. The list keeps the order of the arguments.
     */
    public List<XMLSignature> getXAdESSignatures(Context eContext, String... xmlStrings)
            throws XMLSignatureException
    {
        List<XMLSignature> xmlSignatures = new ArrayList<XMLSignature>();
        for (String xml : xmlStrings)
        {
            InputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
            XMLSignature signature = XMLSignature.parse(new StreamingDocument(stream, null, null, null), eContext);
            xmlSignatures.add(signature);
        }
        return xmlSignatures;
    }

    /**
     * The check runs against the current time with aPolicyList as the initial policies. The cert
     * parameter is checked, not the loaded field.
     */
    public CertificateStatusInfo certificateStatusInfo(ValidationPolicy policy, ECertificate cert) throws ESYAException {
        ValidationSystem validationSystem = CertificateValidation.createValidationSystem(policy);

        validationSystem.setBaseValidationTime(Calendar.getInstance());
        validationSystem.setUserInitialPolicySet(aPolicyList);

        return CertificateValidation.validateCertificate(validationSystem, cert);
    }


    /**
     * Before verification, the signature must use RSA_SHA256, have exactly two references, and
     * reference 1, where there is one, must carry exactly one transform, the enveloped one. Each
     * failed check sets INVALID and overwrites the error message. The library's own result type is
     * applied only when every check passed.
     */
    public List<ValidationResponse> ValidateXAdES(String xml) throws XMLSignatureException {
        Context context = ContextManager.createXadesContext();
        List<ValidationResponse> results = new ArrayList<ValidationResponse>();
        try {
            // The single string is parsed through the same helper that takes many strings, so the
            // list holds one parsed signature.
            List<XMLSignature> signatures = getXAdESSignatures(context, new String[]{xml});
            ValidationResponse validationResponse = new ValidationResponse();
            boolean hasError = false;
            for (XMLSignature signature : signatures) {
                if(signature.getSignedInfo().getSignatureMethod() != SignatureMethod.RSA_SHA256)
                {
                    validationResponse.setValidationResultType(ValidationResultType.INVALID);
                    validationResponse.setErrorMessage("Geçersiz DigestAlgorithm değeri : "+signature.getSignedInfo().getSignatureMethod().getUrl());
                    hasError = true;
                }
                if(signature.getSignedInfo().getReferenceCount() != 2)
                {
                    validationResponse.setValidationResultType(ValidationResultType.INVALID);
                    validationResponse.setErrorMessage("imza Enveloped yapıda değil");
                    hasError = true;
                }
                if(signature.getSignedInfo().getReferenceCount() > 1 &&
                        (signature.getSignedInfo().getReference(1).getTransforms() == null|| signature.getSignedInfo().getReference(1).getTransforms().getTransformCount() != 1))
                {
                    validationResponse.setValidationResultType(ValidationResultType.INVALID);
                    validationResponse.setErrorMessage("imza Enveloped yapıda değil");
                    hasError = true;
                }
                if(signature.getSignedInfo().getReferenceCount() > 1 && signature.getSignedInfo().getReference(1).getTransforms() != null &&
                        signature.getSignedInfo().getReference(1).getTransforms().getTransformCount() != 1)
                {
                    validationResponse.setValidationResultType(ValidationResultType.INVALID);
                    validationResponse.setErrorMessage("imza Enveloped yapıda değil");
                    hasError = true;
                }
                if(signature.getSignedInfo().getReferenceCount() > 1 && signature.getSignedInfo().getReference(1).getTransforms() != null &&
                        !signature.getSignedInfo().getReference(1).getTransforms().getTransform(0).getAlgorithm().equals(TransformType.ENVELOPED.getUrl()))
                {
                    validationResponse.setValidationResultType(ValidationResultType.INVALID);
                    validationResponse.setErrorMessage("imza Enveloped yapıda değil");
                    hasError = true;
                }

                // Verification runs whether or not the checks above found a problem.
                signature.getSigningCertificate();
                SignatureValidationResult validationResult = (SignatureValidationResult)signature.verify();
                CertificateStatusInfo certificateStatusInfo = validationResult.getCertificateStatusInfo();
                ArrayList<String> resultMessages= new ArrayList<String>();

                // The certificate check results are split into one entry per line, and the
                // certificate status is recorded even when a structural check failed.
                if(certificateStatusInfo!= null)
                {
                    String resultMSg = certificateStatusInfo.checkResultsToString();

                    resultMessages.addAll(Arrays.asList(resultMSg.split("\n")));
                    validationResponse.setCertificateStatus(certificateStatusInfo.getCertificateStatus());
                }
                // With no structural error, the library's result type and its result lines are
                // added. Otherwise the type stays INVALID and only the certificate lines are kept.
                if(!hasError)
                {
                    validationResponse.setValidationResultType(validationResult.getResultType());
                    resultMessages.addAll(Arrays.asList(validationResult.toString().split("\n")));
                }
                validationResponse.setResults(resultMessages.toArray(new String[resultMessages.size()]));
                results.add(validationResponse);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            throw e;
        }
        return results;
    }
}
