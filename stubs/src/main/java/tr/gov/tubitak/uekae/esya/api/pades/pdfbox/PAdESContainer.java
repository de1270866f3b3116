// Stand-in for the e-signature library's PAdES container (see README.md, "Stand-ins"): a PDF signed and checked with PDFBox.
package tr.gov.tubitak.uekae.esya.api.pades.pdfbox;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.CertificateStatus;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.CertificateValidation;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.ValidationSystem;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.check.certificate.CertificateStatusInfo;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.policy.ValidationPolicy;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.signature.ContainerValidationResult;
import tr.gov.tubitak.uekae.esya.api.signature.Signature;
import tr.gov.tubitak.uekae.esya.api.signature.SignatureContainer;
import tr.gov.tubitak.uekae.esya.api.signature.SignatureException;
import tr.gov.tubitak.uekae.esya.api.signature.ValidationResultType;

public class PAdESContainer implements SignatureContainer {

    static final COSName RFC3161 = COSName.getPDFName("ETSI.RFC3161");

    /** The PDF as it is now; every signing step appends an incremental save to it. */
    byte[] pdf;
    final PAdESContext context;

    public PAdESContainer(byte[] pdf, PAdESContext context) {
        this.pdf = pdf;
        this.context = context;
    }

    @Override
    public Signature createSignature(ECertificate cert) {
        return new PAdESSignature(this, cert);
    }

    @Override
    public void write(OutputStream out) throws SignatureException {
        try {
            out.write(pdf);
        } catch (IOException e) {
            throw new SignatureException("PDF yazılamadı: " + e.getMessage(), e);
        }
    }

    /** Each signature and document time-stamp of the PDF, checked against the policy the config names. */
    @Override
    public ContainerValidationResult verifyAll() throws SignatureException {
        ContainerValidationResult result = new ContainerValidationResult();
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            ValidationPolicy policy = context.getConfig().readValidationPolicy();
            if (policy == null)
                throw new SignatureException("Ayarlarda doğrulama politikası (validation-policy) yok.");
            int n = 0;
            for (PDSignature signature : doc.getSignatureDictionaries()) {
                boolean stamp = RFC3161.equals(signature.getCOSObject().getCOSName(COSName.SUB_FILTER));
                List<String> checks = new ArrayList<>();
                ValidationResultType type = ValidationResultType.VALID;
                try {
                    verify(signature, stamp, policy, checks);
                } catch (Exception e) {
                    checks.add(e.getMessage());
                    type = ValidationResultType.INVALID;
                }
                result.addResult(++n + ". " + (stamp ? "Belge zaman damgası" : "İmza"), type, checks);
            }
        } catch (IOException | ESYAException e) {
            throw new SignatureException("PDF imzaları doğrulanamadı: " + e.getMessage(), e);
        }
        return result;
    }

    /** Byte-range digest, CMS signature, time-stamps, then the signer certificate at the signing time. */
    private void verify(PDSignature signature, boolean stamp, ValidationPolicy policy, List<String> checks) throws Exception {
        byte[] signed = signature.getSignedContent(pdf);
        X509CertificateHolder signer;
        Calendar time = Calendar.getInstance();
        if (stamp) {
            TimeStampToken token = checkToken(new TimeStampToken(contents(signature)), signed, checks);
            signer = certificate(token.getCertificates(), token.getSID());
            time.setTime(token.getTimeStampInfo().getGenTime());
        } else {
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signed), contents(signature));
            SignerInformation info = cms.getSignerInfos().iterator().next();
            signer = certificate(cms.getCertificates(), info.getSID());
            try {
                if (!info.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signer)))
                    throw new SignatureException("İmza değeri imzacı sertifikasıyla doğrulanamadı.");
            } catch (CMSSignerDigestMismatchException e) {
                throw new SignatureException("İmzalı bölümün özeti imzadakiyle uyuşmuyor: belge değiştirilmiş.");
            }
            checks.add("İmzalı bölümün özeti ve imza değeri doğru");
            if (signature.getSignDate() != null)
                time = signature.getSignDate();
            Attribute attribute = info.getUnsignedAttributes() == null ? null
                    : info.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
            if (attribute != null)
                time.setTime(checkToken(new TimeStampToken(ContentInfo.getInstance(attribute.getAttrValues().getObjectAt(0))),
                        info.getSignature(), checks).getTimeStampInfo().getGenTime());
        }
        ValidationSystem system = CertificateValidation.createValidationSystem(policy);
        system.setBaseValidationTime(time);
        CertificateStatusInfo status = CertificateValidation.validateCertificate(system, new ECertificate(signer.getEncoded()));
        checks.addAll(Arrays.asList(status.checkResultsToString().split("\n")));
        if (status.getCertificateStatus() != CertificateStatus.VALID)
            throw new SignatureException("İmzacı sertifikası geçersiz: " + status.getCertificateStatus());
    }

    /** The token's signature with its TSA certificate, and its message imprint against the data. */
    private static TimeStampToken checkToken(TimeStampToken token, byte[] data, List<String> checks) throws Exception {
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(certificate(token.getCertificates(), token.getSID())));
        DigestCalculator digest = new JcaDigestCalculatorProviderBuilder().build().get(token.getTimeStampInfo().getHashAlgorithm());
        digest.getOutputStream().write(data);
        if (!Arrays.equals(digest.getDigest(), token.getTimeStampInfo().getMessageImprintDigest()))
            throw new SignatureException("Zaman damgasının özeti damgalanan veriyle uyuşmuyor.");
        checks.add("Zaman damgası doğru: " + token.getTimeStampInfo().getGenTime());
        return token;
    }

    /** The CMS in /Contents, without the zero padding after it. */
    private static ContentInfo contents(PDSignature signature) throws IOException {
        try (ASN1InputStream in = new ASN1InputStream(signature.getContents())) {
            return ContentInfo.getInstance(in.readObject());
        }
    }

    private static X509CertificateHolder certificate(Store<X509CertificateHolder> store, SignerId sid) throws SignatureException {
        Iterator<X509CertificateHolder> found = store.getMatches(sid).iterator();
        if (!found.hasNext())
            throw new SignatureException("İmzacı sertifikası imzada bulunamadı.");
        return found.next();
    }
}
