/*
 * Enumerates three options for multiple signatures: none, parallel or serial.
 */
package tr.com.belvovo.signer.core.dsig;

public enum MultipleSignatureTypes {
	None,
	Parallel,
	Serial
}
