// Stand-in for the e-signature library's BaseSigner (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.common.crypto;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public interface BaseSigner {

    /** Hashes the data and signs the hash. */
    byte[] sign(byte[] data) throws ESYAException;
}
