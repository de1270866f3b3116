// Stand-in for the e-signature library's PAdES signature (see README.md, "Stand-ins"): incremental saves with PDFBox, CMS with BouncyCastle.
package tr.gov.tubitak.uekae.esya.api.pades.pdfbox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TimeStampToken;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.cmssignature.signature.BaseSignedData;
import tr.gov.tubitak.uekae.esya.api.cmssignature.signature.ESignatureType;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.tubitak.uekae.esya.api.signature.Signature;
import tr.gov.tubitak.uekae.esya.api.signature.SignatureException;
import tr.gov.tubitak.uekae.esya.api.signature.SignatureType;

class PAdESSignature implements Signature {

    private final PAdESContainer container;
    private final ECertificate cert;
    /** The certificates of the signature and its time-stamps, for the /DSS. */
    private final Set<X509CertificateHolder> certificates = new LinkedHashSet<>();
    private Calendar signingTime;

    PAdESSignature(PAdESContainer container, ECertificate cert) {
        this.container = container;
        this.cert = cert;
    }

    @Override
    public void setSigningTime(Calendar time) {
        this.signingTime = time;
    }

    /** An ETSI.CAdES.detached signature, with a signature time-stamp when the context asks for one. */
    @Override
    public void sign(BaseSigner signer) throws SignatureException {
        update(doc -> {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
            signature.setSignDate(signingTime == null ? Calendar.getInstance() : signingTime);
            doc.addSignature(signature, signing(content -> cms(content, signer)));
        });
    }

    /** ES_XL adds a /DSS with the certificates, ES_A a document time-stamp. */
    @Override
    public void upgrade(SignatureType type) throws SignatureException {
        if (type == SignatureType.ES_XL) {
            update(doc -> {
                COSArray certs = new COSArray();
                for (X509CertificateHolder holder : certificates) {
                    COSStream stream = doc.getDocument().createCOSStream();
                    try (OutputStream out = stream.createOutputStream()) {
                        out.write(holder.getEncoded());
                    }
                    certs.add(stream);
                }
                COSDictionary dss = new COSDictionary();
                dss.setItem(COSName.CERTS, certs);
                COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();
                catalog.setItem(COSName.DSS, dss);
                catalog.setNeedToBeUpdated(true);
            });
        } else if (type == SignatureType.ES_A) {
            update(doc -> {
                PDSignature stamp = new PDSignature();
                stamp.setType(COSName.DOC_TIME_STAMP);
                stamp.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
                stamp.setSubFilter(PAdESContainer.RFC3161);
                doc.addSignature(stamp, signing(content -> timestamp(content).getEncoded()));
            });
        } else {
            throw new SignatureException(type + " seviyesine yükseltme desteklenmiyor; yalnız ES_XL ve ES_A.");
        }
    }

    /** CMS signed-data over the signed byte range, signed attributes signed through the BaseSigner. */
    private byte[] cms(byte[] content, BaseSigner signer) throws Exception {
        X509CertificateHolder holder = new X509CertificateHolder(cert.getEncoded());
        CMSSignedDataGenerator generator = BaseSignedData.generator(ESignatureType.TYPE_BES, cert, signer, null, null);
        generator.addCertificate(holder);
        certificates.add(holder);
        CMSSignedData cms = generator.generate(new CMSProcessableByteArray(content), false);
        if (!container.context.isSignWithTimestamp())
            return cms.getEncoded();
        SignerInformation info = cms.getSignerInfos().iterator().next();
        SignerInformation stamped = SignerInformation.replaceUnsignedAttributes(info, new AttributeTable(
                new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(timestamp(info.getSignature())))));
        return CMSSignedData.replaceSigners(cms, new SignerInformationStore(stamped)).getEncoded();
    }

    /** A time-stamp token over the data from the config's server. */
    private ContentInfo timestamp(byte[] data) throws Exception {
        ContentInfo token = container.context.getConfig().getTimestampConfig().timestamp(data);
        certificates.addAll(new TimeStampToken(token).getCertificates().getMatches(null));
        return token;
    }

    /** Loads the PDF, applies the change and appends it as an incremental save. */
    private void update(Change change) throws SignatureException {
        try (PDDocument doc = Loader.loadPDF(container.pdf)) {
            change.apply(doc);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.saveIncremental(out);
            container.pdf = out.toByteArray();
        } catch (Exception e) {
            throw new SignatureException("PDF imzalanamadı: " + e.getMessage(), e);
        }
    }

    private static SignatureInterface signing(Content sign) {
        return content -> {
            try {
                return sign.apply(content.readAllBytes());
            } catch (Exception e) {
                throw new IOException(e.getMessage(), e);
            }
        };
    }

    private interface Change {
        void apply(PDDocument doc) throws Exception;
    }

    private interface Content {
        byte[] apply(byte[] content) throws Exception;
    }
}
