// Stand-in for the e-signature library's SignatureFactory (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.signature;

import java.io.InputStream;

import tr.gov.tubitak.uekae.esya.api.pades.pdfbox.PAdESContext;

public class SignatureFactory {

    public static SignatureContainer readContainer(SignatureFormat format, InputStream in, PAdESContext context)
            throws SignatureException {
        throw new UnsupportedOperationException("issue 4");
    }
}
