// Stand-in for the e-signature library's BaseSignedData (see README.md, "Stand-ins"): CMS signed-data on BouncyCastle.
package tr.gov.tubitak.uekae.esya.api.cmssignature.signature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.CertificateStatus;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.CertificateValidation;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.check.certificate.CertificateStatusInfo;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.policy.ValidationPolicy;
import tr.gov.tubitak.uekae.esya.api.cmssignature.ISignable;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.EParameters;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.IAttribute;
import tr.gov.tubitak.uekae.esya.api.cmssignature.validation.CertificateValidationException;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;

public class BaseSignedData {

    private CMSSignedData signedData;
    private byte[] content;
    private boolean encapsulate = true;

    public BaseSignedData() {
    }

    /** Parses an encoded signed-data, so that signers can be added to it. */
    public BaseSignedData(byte[] encoded) throws ESYAException {
        try {
            signedData = new CMSSignedData(encoded);
        } catch (CMSException | RuntimeException e) {
            throw new ESYAException("İmzalı veri (CMS SignedData) çözülemedi: " + e.getMessage(), e);
        }
        content = signedData.getSignedContent() == null ? null : (byte[]) signedData.getSignedContent().getContent();
        encapsulate = content != null;
    }

    public void addContent(ISignable signable, boolean encapsulate) {
        this.content = signable.getContentData();
        this.encapsulate = encapsulate;
    }

    /** A signer over the content; on a parsed signed-data, a parallel signer beside the others. */
    public void addSigner(ESignatureType type, ECertificate cert, BaseSigner signer, List<IAttribute> optionalAttributes,
            Map<String, Object> params) throws ESYAException {
        if (content == null)
            throw new ESYAException("İmzalanacak içerik yok: içeriği dışarıda olan imzaya paralel imza eklenemez.");
        CMSSignedDataGenerator generator = generator(type, cert, signer, optionalAttributes, params);
        try {
            if (signedData != null)
                generator.addSigners(signedData.getSignerInfos());
            CMSSignedData generated = generator.generate(new CMSProcessableByteArray(content), encapsulate);
            signedData = CMSSignedData.replaceCertificatesAndCRLs(generated, certificates(cert),
                    generated.getAttributeCertificates(), generated.getCRLs());
        } catch (CMSException | RuntimeException e) {
            throw new ESYAException("İmza oluşturulamadı: " + e.getMessage(), e);
        }
    }

    public List<Signer> getSignerList() {
        List<Signer> signers = new ArrayList<>();
        if (signedData != null)
            for (SignerInformation info : signedData.getSignerInfos().getSigners())
                signers.add(new Signer(this, info));
        return signers;
    }

    public byte[] getEncoded() throws ESYAException {
        try {
            return signedData.getEncoded();
        } catch (IOException e) {
            throw new ESYAException("İmzalı veri kodlanamadı: " + e.getMessage(), e);
        }
    }

    /** Puts the updated signer in the place of the old one and adds the certificate. */
    void replaceSigner(SignerInformation old, SignerInformation updated, ECertificate cert) throws ESYAException {
        List<SignerInformation> signers = new ArrayList<>(signedData.getSignerInfos().getSigners());
        signers.set(signers.indexOf(old), updated);
        try {
            CMSSignedData replaced = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signers));
            signedData = CMSSignedData.replaceCertificatesAndCRLs(replaced, certificates(cert),
                    replaced.getAttributeCertificates(), replaced.getCRLs());
        } catch (CMSException e) {
            throw new ESYAException("Karşı imza eklenemedi: " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private Store<X509CertificateHolder> certificates(ECertificate cert) throws ESYAException {
        Set<X509CertificateHolder> all = new LinkedHashSet<>();
        try {
            if (signedData != null)
                all.addAll(signedData.getCertificates().getMatches(null));
            all.add(new X509CertificateHolder(cert.getEncoded()));
            return new JcaCertStore(all);
        } catch (Exception e) {
            throw new ESYAException("Sertifika eklenemedi: " + e.getMessage(), e);
        }
    }

    /**
     * A generator with one signer: content-type (when there is a content type), message-digest,
     * signing-certificate-v2 and the optional attributes, signed through the BaseSigner.
     */
    public static CMSSignedDataGenerator generator(ESignatureType type, ECertificate cert, BaseSigner signer,
            List<IAttribute> optionalAttributes, Map<String, Object> params) throws ESYAException {
        // EPES and every type except BES are refused here whatever params holds, even though the
        // messages name a missing parameter as the cause. The library builds those types when
        // params carries the signature-policy or time-stamp settings, so this stub can only
        // produce BES signatures.
        if (type == ESignatureType.TYPE_EPES)
            throw new ESYAException(type + " imza tipi imza politikası parametresi gerektirir; parametre verilmedi.");
        if (type != ESignatureType.TYPE_BES)
            throw new ESYAException(type + " imza tipi zaman damgası ayarları (TSSettings) parametresi gerektirir; parametre verilmedi.");
        validate(cert, params);
        try {
            X509CertificateHolder holder = new X509CertificateHolder(cert.getEncoded());
            String algorithm = "EC".equals(cert.asX509Certificate().getPublicKey().getAlgorithm()) ? "SHA384withECDSA" : "SHA256withRSA";
            AlgorithmIdentifier algorithmId = new DefaultSignatureAlgorithmIdentifierFinder().find(algorithm);
            ContentSigner contentSigner = new ContentSigner() {
                private final ByteArrayOutputStream data = new ByteArrayOutputStream();

                public AlgorithmIdentifier getAlgorithmIdentifier() {
                    return algorithmId;
                }

                public OutputStream getOutputStream() {
                    return data;
                }

                public byte[] getSignature() {
                    try {
                        return signer.sign(data.toByteArray());
                    } catch (ESYAException e) {
                        throw new RuntimeOperatorException(e.getMessage(), e);
                    }
                }
            };
            Attribute signingCertificate = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                    new DERSet(new SigningCertificateV2(new ESSCertIDv2(
                            MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()),
                            new IssuerSerial(new GeneralNames(new GeneralName(holder.getIssuer())), holder.getSerialNumber())))));
            CMSAttributeTableGenerator signedAttributes = parameters -> {
                Hashtable<ASN1ObjectIdentifier, Attribute> table = new Hashtable<>();
                Object contentType = parameters.get(CMSAttributeTableGenerator.CONTENT_TYPE);
                if (contentType != null)
                    table.put(CMSAttributes.contentType, new Attribute(CMSAttributes.contentType, new DERSet((ASN1ObjectIdentifier) contentType)));
                table.put(CMSAttributes.messageDigest, new Attribute(CMSAttributes.messageDigest,
                        new DERSet(new DEROctetString((byte[]) parameters.get(CMSAttributeTableGenerator.DIGEST)))));
                table.put(PKCSObjectIdentifiers.id_aa_signingCertificateV2, signingCertificate);
                if (optionalAttributes != null)
                    for (IAttribute attribute : optionalAttributes)
                        table.put(attribute.toAttribute().getAttrType(), attribute.toAttribute());
                return new AttributeTable(table);
            };
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .setSignedAttributeGenerator(signedAttributes).build(contentSigner, holder));
            return generator;
        } catch (Exception e) {
            throw new ESYAException("İmzacı hazırlanamadı: " + e.getMessage(), e);
        }
    }

    private static void validate(ECertificate cert, Map<String, Object> params) throws ESYAException {
        if (params == null || !Boolean.TRUE.equals(params.get(EParameters.P_VALIDATE_CERTIFICATE_BEFORE_SIGNING)))
            return;
        ValidationPolicy policy = (ValidationPolicy) params.get(EParameters.P_CERT_VALIDATION_POLICY);
        if (policy == null)
            throw new ESYAException("Sertifika doğrulaması için doğrulama politikası parametresi verilmedi.");
        CertificateStatusInfo info = CertificateValidation.validateCertificate(CertificateValidation.createValidationSystem(policy), cert);
        if (info.getCertificateStatus() != CertificateStatus.VALID)
            throw new CertificateValidationException(info);
    }
}
