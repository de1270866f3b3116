package tr.com.belvovo.signer.core.dsig;

/**
 * valueOf is case-sensitive, so "P1" resolves but "p1" throws IllegalArgumentException.
 */
public enum SignatureProfiles {
	P1,
	P2,
	P3,
	P4,
	
	/*
	 * Arşive uygun muhafaza politikasına göre 
	 * bir doğrulama bilgisinin arşivleme zaman damgası
	 * ya da eşdeğer bir yöntemle kriptografik olarak bağlanması gerekmektedir.
	 * Arşiv imza formatları sayesinde, kriptografik gelişmelere ve doğrulama gereksinimlerine karşılık
	 * doğrulama bilgisinin optimizasyonu için bir çerçeve sağlanmıştır.  
	 */
	ARCHIVE
}
