// Stand-in for the e-signature library's ContainerValidationResult (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.signature;

import java.util.ArrayList;
import java.util.List;

public class ContainerValidationResult {

    private final List<Object> results = new ArrayList<>();
    private final List<Object> invalidResults = new ArrayList<>();

    /** One signature's result: its name, the result type and the checks made, as one readable line. */
    public void addResult(String signature, ValidationResultType type, List<String> checks) {
        String result = signature + ": " + type + " (" + String.join("; ", checks) + ")";
        results.add(result);
        if (type == ValidationResultType.INVALID)
            invalidResults.add(result);
    }

    public List<Object> getSignatureValidationResults() {
        return results;
    }

    public List<Object> getInvalidValidationResults() {
        return invalidResults;
    }

    @Override
    public String toString() {
        return "İmza doğrulama sonuçları: " + results.size() + " imza, " + invalidResults.size() + " geçersiz " + results;
    }
}
