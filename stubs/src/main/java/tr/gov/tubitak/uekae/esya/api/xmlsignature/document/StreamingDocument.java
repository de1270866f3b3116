// Stand-in for the e-signature library's StreamingDocument (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature.document;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import tr.gov.tubitak.uekae.esya.api.xmlsignature.XMLSignatureException;

public class StreamingDocument {

    private final Document document;

    public StreamingDocument(InputStream stream, String uri, String mimeType, String encoding) throws XMLSignatureException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(stream);
        } catch (Exception e) {
            throw new XMLSignatureException("XML okunamadı: " + e.getMessage(), e);
        }
    }

    public Document getDocument() {
        return document;
    }
}
