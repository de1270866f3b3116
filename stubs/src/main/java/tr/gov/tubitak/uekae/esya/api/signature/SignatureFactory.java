// Stand-in for the e-signature library's SignatureFactory (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.signature;

import java.io.IOException;
import java.io.InputStream;

import tr.gov.tubitak.uekae.esya.api.pades.pdfbox.PAdESContainer;
import tr.gov.tubitak.uekae.esya.api.pades.pdfbox.PAdESContext;

public class SignatureFactory {

    /** The one format here is PAdES: the PDF in the stream, signed and checked with PDFBox. */
    public static SignatureContainer readContainer(SignatureFormat format, InputStream in, PAdESContext context)
            throws SignatureException {
        try (InputStream stream = in) {
            return new PAdESContainer(stream.readAllBytes(), context);
        } catch (IOException e) {
            throw new SignatureException("Belge okunamadı: " + e.getMessage(), e);
        }
    }
}
