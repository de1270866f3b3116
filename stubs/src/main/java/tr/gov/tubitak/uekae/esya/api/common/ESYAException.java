// Stand-in for the e-signature library's ESYAException (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.common;

public class ESYAException extends Exception {

    public ESYAException(String message) {
        super(message);
    }

    public ESYAException(String message, Throwable cause) {
        super(message, cause);
    }
}
