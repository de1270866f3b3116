// Stand-in for the e-signature library's ETimeStampResponse (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.asn.pkixtsp;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.tsp.TimeStampResponse;

public class ETimeStampResponse {

    private final TimeStampResponse response;

    public ETimeStampResponse(TimeStampResponse response) {
        this.response = response;
    }

    /** The PKIStatus value. */
    public int getStatus() {
        return response.getStatus();
    }

    public String getStatusString() {
        return response.getStatusString();
    }

    /** The bit position of the first PKIFailureInfo bit that is set, or -1 when none is. */
    public int getFailInfo() {
        PKIFailureInfo failInfo = response.getFailInfo();
        if (failInfo == null)
            return -1;
        byte[] bits = failInfo.getBytes();
        for (int i = 0; i < bits.length * 8; i++)
            if ((bits[i / 8] & (0x80 >> (i % 8))) != 0)
                return i;
        return -1;
    }

    /** The time-stamp token, or null when the server granted none. */
    public ContentInfo getContentInfo() {
        return response.getTimeStampToken() == null ? null : response.getTimeStampToken().toCMSSignedData().toASN1Structure();
    }
}
