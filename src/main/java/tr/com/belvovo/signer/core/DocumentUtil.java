/*
 * Helper methods for the XML signing code: one parses a file into a namespace-aware DOM, one finds
 * a node by XPath, and one turns a Source back into a string. Parsing failures become
 * ESYAException, while XPath and transform failures become IllegalStateException, so callers see
 * two different exception types.
 */
package tr.com.belvovo.signer.core;

import java.io.File;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public class DocumentUtil {

    public Document createDocFromFile(String fileName) throws ESYAException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness keeps namespace URIs and local names on elements, which
            // getElementsByTagNameNS and namespace-based lookups on signature elements need;
            // without it those lookups find nothing.
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new File(fileName));
        } catch (Exception e) {
            // Every failure, whether a missing file, malformed XML or parser setup, becomes this
            // exception, with the file name in the message and the original kept as the cause.
            throw new ESYAException(String.format("%s XML Dosyası Okunamadı.", fileName), e);
        }
    }

    /**
     * The first node the XPath expression selects, or null when it selects none.
     */
    public Node findNodeByPath(Document doc, String path) {
        try {
            // A new XPath object is built on each call, so the method keeps no state between
            // calls.
            return (Node) XPathFactory.newInstance().newXPath().evaluate(path, doc, XPathConstants.NODE);
        } catch (Exception e) {
            // A malformed expression or a failed evaluation is reported with the expression text.
            throw new IllegalStateException(String.format("Geçersiz XPath: %s", path), e);
        }
    }

    public String xmlTransform(Source source) {
        try {
            StringWriter writer = new StringWriter();
            // newTransformer with no stylesheet is an identity copy, so the string holds the same
            // tree; by default the output starts with an XML declaration.
            TransformerFactory.newInstance().newTransformer().transform(source, new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
