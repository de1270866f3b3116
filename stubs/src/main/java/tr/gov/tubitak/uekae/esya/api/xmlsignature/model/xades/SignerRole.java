// Stand-in for the e-signature library's SignerRole (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature.model.xades;

import tr.gov.tubitak.uekae.esya.api.xmlsignature.Context;

public class SignerRole {

    final ClaimedRole[] claimedRoles;

    public SignerRole(Context context, ClaimedRole[] claimedRoles) {
        this.claimedRoles = claimedRoles;
    }
}
