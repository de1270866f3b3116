// Stand-in for the e-signature library's Signer (see README.md, "Stand-ins"): one SignerInfo of a signed-data.
package tr.gov.tubitak.uekae.esya.api.cmssignature.signature;

import java.util.List;
import java.util.Map;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.IAttribute;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;

public class Signer {

    private final BaseSignedData signedData;
    private SignerInformation info;

    Signer(BaseSignedData signedData, SignerInformation info) {
        this.signedData = signedData;
        this.info = info;
    }

    /** A countersignature over this signer's signature value. */
    public void addCounterSigner(ESignatureType type, ECertificate cert, BaseSigner signer,
            List<IAttribute> optionalAttributes, Map<String, Object> params) throws ESYAException {
        SignerInformationStore counterSigners;
        try {
            counterSigners = BaseSignedData.generator(type, cert, signer, optionalAttributes, params).generateCounterSigners(info);
        } catch (CMSException | RuntimeException e) {
            throw new ESYAException("Karşı imza oluşturulamadı: " + e.getMessage(), e);
        }
        SignerInformation updated = SignerInformation.addCounterSigners(info, counterSigners);
        signedData.replaceSigner(info, updated, cert);
        info = updated;
    }
}
