// Stand-in for the e-signature library's SignableByteArray (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.cmssignature;

public class SignableByteArray implements ISignable {

    private final byte[] data;

    public SignableByteArray(byte[] data) {
        this.data = data;
    }

    @Override
    public byte[] getContentData() {
        return data;
    }
}
