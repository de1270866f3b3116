// Stand-in for the e-signature library's SigningTimeAttr (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.cmssignature.attribute;

import java.util.Calendar;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;

public class SigningTimeAttr implements IAttribute {

    private final Calendar time;

    public SigningTimeAttr(Calendar time) {
        this.time = time;
    }

    @Override
    public Attribute toAttribute() {
        return new Attribute(CMSAttributes.signingTime, new DERSet(new Time(time.getTime())));
    }
}
