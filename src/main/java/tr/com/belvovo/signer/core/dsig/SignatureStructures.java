/*
 * Lists four structures: enveloping, enveloped, detached and transformed enveloped.
 */
package tr.com.belvovo.signer.core.dsig;

/*
 * Enveloping - Kapsayan
 */

public enum SignatureStructures {
	ENVELOPING,
	ENVELOPED,
	DETACHED,
	TRANSFORMED_ENVELOPED
}
