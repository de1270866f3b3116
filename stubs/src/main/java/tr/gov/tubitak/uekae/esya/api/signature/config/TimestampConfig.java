// Stand-in for the e-signature library's TimestampConfig (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.signature.config;

import org.bouncycastle.asn1.cms.ContentInfo;

import tr.gov.tubitak.uekae.esya.api.asn.pkixtsp.ETimeStampResponse;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.crypto.util.DigestAlg;
import tr.gov.tubitak.uekae.esya.api.crypto.util.DigestUtil;
import tr.gov.tubitak.uekae.esya.api.infra.tsclient.TSClient;
import tr.gov.tubitak.uekae.esya.api.infra.tsclient.TSSettings;

public class TimestampConfig {

    private final TSSettings settings;

    TimestampConfig(TSSettings settings) {
        this.settings = settings;
    }

    public DigestAlg getDigestAlg() {
        return settings.getDigestAlg();
    }

    public TSSettings getSettings() {
        return settings;
    }

    /** A time-stamp token over the data's digest from this config's server. */
    public ContentInfo timestamp(byte[] data) throws ESYAException {
        ETimeStampResponse response = new TSClient().timestamp(DigestUtil.digest(getDigestAlg(), data), settings);
        if (response.getContentInfo() == null)
            throw new ESYAException("Zaman damgası alınamadı: durum " + response.getStatus() + " " + response.getStatusString());
        return response.getContentInfo();
    }
}
