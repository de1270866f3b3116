// Stand-in for the e-signature library's StreamingDocument (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature.document;

import java.io.InputStream;

public class StreamingDocument {

    public StreamingDocument(InputStream stream, String uri, String mimeType, String encoding) {
        throw new UnsupportedOperationException("issue 6");
    }
}
