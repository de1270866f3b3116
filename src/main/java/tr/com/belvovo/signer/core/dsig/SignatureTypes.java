/*
 * Enumerates eleven signature types, from plain XMLDSig through ES_A.
 */
package tr.com.belvovo.signer.core.dsig;

public enum SignatureTypes {
	XMLDSig,
	ES_BES,
	ES_EPES,
	ES_T,
	ES_C,
	ES_X_Type1,
	ES_X_Type2,
	ES_XL,
	ES_XL_Type1,
	ES_XL_Type2,
	ES_A
}
