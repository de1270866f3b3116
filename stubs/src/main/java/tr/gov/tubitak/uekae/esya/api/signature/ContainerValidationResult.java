// Stand-in for the e-signature library's ContainerValidationResult (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.signature;

import java.util.List;

public class ContainerValidationResult {

    public List<Object> getSignatureValidationResults() {
        throw new UnsupportedOperationException("issue 4");
    }

    public List<Object> getInvalidValidationResults() {
        throw new UnsupportedOperationException("issue 4");
    }
}
