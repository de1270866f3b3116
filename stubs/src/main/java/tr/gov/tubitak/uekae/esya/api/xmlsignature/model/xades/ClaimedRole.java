// Stand-in for the e-signature library's ClaimedRole (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature.model.xades;

import tr.gov.tubitak.uekae.esya.api.xmlsignature.Context;

public class ClaimedRole {

    final String role;

    public ClaimedRole(Context context, String role) {
        this.role = role;
    }
}
