// Stand-in for the e-signature library's ValidationSystem (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.certificate.validation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import tr.gov.tubitak.uekae.esya.api.certificate.validation.policy.ValidationPolicy;

public class ValidationSystem {

    final ValidationPolicy policy;
    Calendar baseValidationTime = Calendar.getInstance();
    List<String> userInitialPolicySet = new ArrayList<>();

    ValidationSystem(ValidationPolicy policy) {
        this.policy = policy;
    }

    public void setBaseValidationTime(Calendar baseValidationTime) {
        this.baseValidationTime = baseValidationTime;
    }

    public void setUserInitialPolicySet(List<String> userInitialPolicySet) {
        this.userInitialPolicySet = userInitialPolicySet;
    }
}
