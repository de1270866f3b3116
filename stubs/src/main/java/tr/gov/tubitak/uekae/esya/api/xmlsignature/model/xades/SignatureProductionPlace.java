// Stand-in for the e-signature library's SignatureProductionPlace (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature.model.xades;

import tr.gov.tubitak.uekae.esya.api.xmlsignature.Context;

public class SignatureProductionPlace {

    static final String[] NAMES = {"City", "StateOrProvince", "PostalCode", "CountryName"};

    final String[] parts;

    public SignatureProductionPlace(Context context, String city, String stateOrProvince, String postalCode, String countryName) {
        parts = new String[] {city, stateOrProvince, postalCode, countryName};
    }
}
