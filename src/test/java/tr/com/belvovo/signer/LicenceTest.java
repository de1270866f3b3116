/*
 * Checks that validateApp returns false when the SignerToken environment variable is absent; if
 * the variable is set, assumeTrue skips the test instead of failing it.
 */
package tr.com.belvovo.signer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.junit.jupiter.api.Test;

import tr.com.belvovo.signer.app.Process;

class LicenceTest {

    @Test
    void refusesToRunWithoutSignerToken() throws Exception {
        assumeTrue(System.getenv("SignerToken") == null);
        assertFalse(new Process().validateApp());
    }
}
