/*
 * Wraps PKCS#11 smart card access for signing: detecting card terminals and their slots, reading
 * each card's signature certificates, opening one session, and building a signer that logs in with
 * a PIN on that session. Construction checks the calling class's package and loads the license
 * from ContextManager.LicensePath. The smartCard, sessionId, slotId and cardType fields hold the
 * single open session, which the Open methods set and Close clears. GetCertificates and
 * GetCertificate read from that session when one is open and otherwise open a short session on
 * every detected card. GetSigner throws unless Open ran first. Separately, LoadLibrary loads
 * driver modules directly, and LoadProvider registers and logs into a SunPKCS11 provider.
 */
package tr.com.belvovo.signer.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;

import org.apache.log4j.BasicConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.common.crypto.Algorithms;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.tubitak.uekae.esya.api.common.util.LicenseUtil;
import tr.gov.tubitak.uekae.esya.api.common.util.StringUtil;
import tr.gov.tubitak.uekae.esya.api.common.util.bag.Pair;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.CardType;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.P11SmartCard;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartCardException;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartOp;
import tr.gov.tubitak.uekae.esya.api.smartcard.util.SCSignerWithCertSerialNo;

public class SmartCard {

    private static final Logger logger = LoggerFactory.getLogger(SmartCard.class);

    /**
     * Never returns false. A null package or one outside tr.com.belvovo throws instead.
     */
    public boolean verifyApplication(String packageName) {
        if (packageName != null && packageName.startsWith("tr.com.belvovo"))
            return true;
        throw new RuntimeException("Not Supported This Application.!");
    }

    public SmartCard() throws IOException, ESYAException, PKCS11Exception {
        // call from context
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Element 0 is getStackTrace and element 1 is this constructor, so element 2 is taken as
        // the class that invoked the constructor.
        String fullClassName = stackTrace[2].getClassName();
        try { //package name in runtime
            // verifyApplication throws a RuntimeException for any package outside tr.com.belvovo.
            // Such a caller gets no instance, and init does not run.
            String packageName = Class.forName(fullClassName).getPackage().getName();
            verifyApplication(packageName);
            init();
        } catch (ClassNotFoundException e) {
            // If the caller class cannot be loaded, the exception is only printed: both the
            // package check and init are skipped, and the constructor returns normally.
            e.printStackTrace();
        }
    }

    /**
     * The card of the currently open session, or null when none is open; Close resets it to null.
     */
    private tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartCard smartCard;

    private CardType cardType;
    /**
     * Slot of the open session, set by both Open overloads and handed to the signer. Close does
     * not reset it.
     */
    private long slotId;
    /**
     * Filled by LoadLibrary with one entry per driver library that reports at least one slot with
     * a token present. Each entry pairs the card type named by the library with its slot IDs.
     */
    private List<Pair<CardType, long[]>> slotList;

    /**
     * The SunPKCS11 provider configured and logged into by LoadProvider; it is also registered
     * globally with Security.
     */
    private Provider pkcs11Provider;

    /**
     * Handle of the open session. Zero means none is open, which both Close and GetSigner test.
     */
    private long sessionId;

    /**
     * Applies log4j's default console configuration and installs the license, so
     * ContextManager.LicensePath must be set before construction.
     */
    private void init() throws IOException, ESYAException, PKCS11Exception {
        BasicConfigurator.configure();
        LicenseUtil.setLicenseXml(new FileInputStream(ContextManager.LicensePath));
    }

    /**
     * Starts slotList over only when a list is given; a null argument leaves earlier results
     * untouched and throws nothing. Once all libraries are loaded, an IOException is raised if
     * none reported a slot with a token, for example when two libraries both return empty slot
     * lists.
     */
    public void LoadLibraries(List<Pair<String, String>> libraries) throws PKCS11Exception, IOException {
        logger.info("PKCS11 Driver Kütüphaneleri Yükleniyor...");
        if (libraries != null) {
            slotList = new ArrayList<>();
            for (Pair<String, String> lib : libraries)
                LoadLibrary(lib);

            if (slotList == null || slotList.size() == 0)
                throw new IOException("Takılı bir İmza Cihazı Bulunamadı !");
        }
    }

    /**
     * The pair's first element is the card type name and its second is the driver library file
     * path.
     */
    public void LoadLibrary(Pair<String, String> lib) throws PKCS11Exception, IOException {
        logger.info("PKCS11 Driver Kütüphane Yükleniyor...");
        // For a path "C:\drivers\x.dll", the directory "C:\drivers" is appended to
        // java.library.path after a ';' separator.
        String libraryPath = String.valueOf(Paths.get(lib.getObject2()).getParent());
        System.setProperty("java.library.path", System.getProperty("java.library.path") + ";" + libraryPath);
        PKCS11 p11 = PKCS11.getInstance(lib.getObject2(), "C_GetFunctionList", null, false);
        logger.info(lib.getObject1() + " PKCS11 Driver Loaded: " + p11);

        // The true argument asks only for slots that have a token present.
        long[] slotIdList = p11.C_GetSlotList(true);
        if (slotList == null) slotList = new ArrayList<>();
        // A library with no such slot adds nothing. The card type is looked up from the name in
        // the pair's first element.
        if (slotIdList != null && slotIdList.length > 0)
            slotList.add(new Pair<>(CardType.getCardTypeFromName(lib.getObject1()), slotIdList));
        // The number logged is the count of libraries recorded so far, not the slot count of this
        // library.
        logger.info(String.format("%s PKCS11 Bulunan Slot Sayısı: %d", lib.getObject1(), slotList.size()));
    }

    public void LoadProvider(String cardTypeName, String library, long slotId, String PIN) throws LoginException {
        // load Provider
        logger.info(cardTypeName + " PKCS11 Provider Loading..");

        /**
         * Supplies the PIN to the PKCS11 provider login.
         */
        CallbackHandler myCallbackHandler = new CallbackHandler() {

            Logger loggerProvider = LoggerFactory.getLogger("Provider CallbackHandler");

            @Override
            public void handle(Callback[] callbacks)
                            {
                loggerProvider.info("Provider Callbacks  Size : " + callbacks.length);

                for (Callback callback: callbacks) {
                    System.out.println(callback.getClass().getName());
                    loggerProvider.info("Callback : " + callback.getClass());

                    if (callback instanceof PasswordCallback) {
                        PasswordCallback passwordCallback = (PasswordCallback)callback;
                        // The PIN from the enclosing call is copied into the password callback;
                        // callbacks of any other type are only logged.
                        passwordCallback.setPassword(PIN.toCharArray());
                        loggerProvider.info("PasswordCallback : "+ passwordCallback);
                    }
                }
            }

        };

        // Inline configuration text for the given library path and slot.
        String config = LoadConfig(cardTypeName, library, slotId);

        logger.info(cardTypeName + " Create PKCS11 Provider");
        // The leading "--" makes SunPKCS11 read the argument as configuration text rather than as
        // a file name. configure returns a new provider instance, and the base provider is left
        // unchanged.
        pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + config);
        Security.addProvider(pkcs11Provider);
        // The login that follows runs the callback handler above to supply the PIN; a rejected
        // login surfaces as LoginException.
        logger.info(cardTypeName + " Login PKCS11 Provider");

        ((SunPKCS11) pkcs11Provider).login(null, myCallbackHandler);

        logger.info("Security Add Provider Name: " + pkcs11Provider.getName());
    }

    private String LoadConfig(String cardTypeName, String library, long slotId) {
        logger.info(cardTypeName + " PKCS11 Provider Config Generate..");
        // Template with two placeholders, filled in order by the library path (%s) and the slot
        // number (%d). The attribute blocks set defaults for token objects and for secret, private
        // and public keys handled by the provider.
        String LunaConfig = "name = Luna\n" +
                "library = %s\n" +
                "description = Luna config\n" +
                "slot = %d\n" +
                "attributes(*,*,*) = {\n" +
                "CKA_TOKEN = true\n" +
                "}\n" +
                "attributes(*,CKO_SECRET_KEY,*) = {\n" +
                "CKA_CLASS=4\n" +
                "CKA_PRIVATE= true\n" +
                "CKA_KEY_TYPE = 21\n" +
                "CKA_SENSITIVE= true\n" +
                "CKA_ENCRYPT= true\n" +
                "CKA_DECRYPT= true\n" +
                "CKA_WRAP= true\n" +
                "CKA_UNWRAP= true\n" +
                "}\n" +
                "attributes(*,CKO_PRIVATE_KEY,*) = {\n" +
                "CKA_CLASS=3\n" +
                "CKA_LABEL=true\n" +
                "CKA_PRIVATE = true\n" +
                "CKA_DECRYPT=true\n" +
                "CKA_SIGN=true\n" +
                "CKA_UNWRAP=true\n" +
                "}\n" +
                "attributes(*,CKO_PUBLIC_KEY,*) = {\n" +
                "CKA_CLASS=2\n" +
                "CKA_LABEL=true\n" +
                "CKA_ENCRYPT = true\n" +
                "CKA_VERIFY=true\n" +
                "CKA_WRAP=true\n" +
                "}";

        // For example, library "/usr/lib/p11.so" and slot 1 give the lines "library =
        // /usr/lib/p11.so" and "slot = 1".
        String config = String.format(LunaConfig, library, slotId);
        logger.info("PKCS11 Provider Config :\r\n" + config);
        return config;
    }

    /**
     * Finds the card holding a certificate with this subject serial number and opens a session on
     * its slot. If a session is already open, the search covers only that session and yields its
     * stored slot. Throws IOException when nothing matches.
     */
    public void Open(String CertSerial) throws PKCS11Exception, ESYAException, IOException {
        Pair<Long, ECertificate> certificate = GetCertificate(CertSerial);
        Open(certificate.getObject1());
    }

    /**
     * Opens only if a detected terminal reports this slot, closing a session already open.
     * Otherwise nothing is opened and no error is raised.
     */
    public void Open(long slotId) throws PKCS11Exception, IOException, SmartCardException {
        logger.info("Smart Cart Oturum Açılıyor...");
        List<SmartCardInfo> smartCardList = GetSmartCardList();
        // Every terminal that reports the slot counts as a match. If several do, each match closes
        // the previous session, and the last one stays open.
        for (SmartCardInfo scInfo : smartCardList)
            if (slotId == scInfo.getSlotId()) {
                if (smartCard != null)
                    Close();
                smartCard = new tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartCard(scInfo.getCardType());
                // The session handle is kept for later certificate reads and signing.
                sessionId = smartCard.openSession(slotId);
                this.slotId = slotId;
                this.cardType = scInfo.getCardType();
            }
    }

    /**
     * Opens without checking the detected terminals, closing a session already open.
     */
    public void Open(CardType cardType, long slotId) throws PKCS11Exception, IOException, SmartCardException {
        logger.info("Smart Cart Oturum Açılıyor...");
        if (smartCard != null)
            Close();
        this.cardType = cardType;
        this.slotId = slotId;
        smartCard = new tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartCard(cardType);
        sessionId = smartCard.openSession(slotId);
    }

    /**
     * Closes only after a session was opened. The closed card and session are dropped, so a later
     * Open looks the certificate up on the inserted cards again instead of in the closed session,
     * and GetSigner reports that no session is open.
     */
    public void Close() throws SmartCardException, PKCS11Exception {
        logger.info("Smart Cart Oturum Kapatılıyor...");
        // A sessionId of zero means no session was opened, so nothing is closed.
        if (smartCard != null && sessionId > 0) {
            smartCard.closeSession(sessionId);
            smartCard = null;
            sessionId = 0;
        }
    }

    /**
     * Builds one entry per detected terminal with its slot and card type. Any failure while
     * reading terminals becomes an IOException, and finding no terminals gives an empty list.
     */
    private List<SmartCardInfo> GetSmartCardList() throws IOException, SmartCardException, PKCS11Exception {
        String[] terminals = null;
        try {
            logger.info("Cihazlar Okunuyor..");
            terminals = SmartOp.getCardTerminals();
            logger.info(String.format("Bulunan Cihaz : %s Adet", terminals.length));
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException("Mali Mühür Bulunamadı!");
        }

        List<SmartCardInfo> smartCardList = new ArrayList<>();
        for (String terminal : terminals) {
            // The pair holds the slot first and the card type second.
            Pair<Long, CardType> slotAndCardType = SmartOp.getSlotAndCardType(terminal);
            CardType cardType = slotAndCardType.getObject2();
            Long slotID = slotAndCardType.getObject1();
            SmartCardInfo smartCardInfo = new SmartCardInfo();
            smartCardInfo.setCardType(cardType);
            smartCardInfo.setDevice(terminal);
            smartCardInfo.setSlotId(slotID);
            smartCardList.add(smartCardInfo);
        }
        return smartCardList;
    }

    /**
     * Returns one entry per detected card when no session is open, or a single entry for the open
     * session otherwise.
     */
    public List<CertInfo> GetCertificates() throws ESYAException, PKCS11Exception, IOException {
        logger.info("Smart Kart'a Yüklü Sertifikalar Okunuyor..");
        List<CertInfo> certInfoList = new ArrayList<>();

        if (this.smartCard == null) {
            List<SmartCardInfo> smartCardInfoList = GetSmartCardList();
            for (SmartCardInfo smartCardInfo : smartCardInfoList) {
                // A separate short session on each card, closed once its certificates are read; it
                // never touches the smartCard field.
                P11SmartCard smartCard = new P11SmartCard(smartCardInfo.getCardType());
                smartCard.openSession(smartCardInfo.getSlotId());

                ECertificate ecertificate = null;
                CertInfo certInfo = new CertInfo();
                certInfo.setSerialNumber(StringUtil.toString(smartCard.getSerial()));
                certInfo.setSlotId(smartCardInfo.getSlotId());
                certInfo.setCardType(smartCardInfo.getCardType().getName());
                certInfo.setDevice(smartCardInfo.getDevice());
                System.out.println(certInfo.getSerialNumber());

                // When a card holds several signature certificates, each one overwrites the
                // fields, so the entry keeps the values of the last. A card with none keeps only
                // serial, slot, card type and device.
                for (byte[] item : smartCard.getSignatureCertificates()) {
                    ecertificate = new ECertificate(item);
                    ecertificate.getSubject().stringValue();
                    String issuer = ecertificate.getIssuer().stringValue();
                    String signatureAlgorithm = ecertificate.asX509Certificate().getSigAlgName();
                    certInfo.setTaxNumber(ecertificate.getSubject().getSerialNumberAttribute());
                    certInfo.setCompanyName(ecertificate.getSubject().getCommonNameAttribute());
                    certInfo.setEndDate(ecertificate.getNotAfter());
                    certInfo.setStartDate(ecertificate.getNotBefore());
                    certInfo.setIssuer(issuer);
                    certInfo.setSignatureAlgorithm(signatureAlgorithm);
                }
                smartCard.closeSession();

                certInfoList.add(certInfo);
            }
        } else {
            ECertificate ecertificate = null;
            CertInfo certInfo = new CertInfo();
            // In this branch the token serial is read through the open session, and the device
            // name stays unset.
            certInfo.setSerialNumber(StringUtil.toString(this.smartCard.getTokenSerialNo(sessionId)));
            certInfo.setSlotId(slotId);
            certInfo.setCardType(this.cardType.getName());
            System.out.println(certInfo.getSerialNumber());

            for (byte[] item : this.smartCard.getSignatureCertificates(sessionId)) {
                ecertificate = new ECertificate(item);
                ecertificate.getSubject().stringValue();
                String issuer = ecertificate.getIssuer().stringValue();
                String signatureAlgorithm = ecertificate.asX509Certificate().getSigAlgName();
                certInfo.setTaxNumber(ecertificate.getSubject().getSerialNumberAttribute());
                certInfo.setCompanyName(ecertificate.getSubject().getCommonNameAttribute());
                certInfo.setEndDate(ecertificate.getNotAfter());
                certInfo.setStartDate(ecertificate.getNotBefore());
                certInfo.setIssuer(issuer);
                certInfo.setSignatureAlgorithm(signatureAlgorithm);
            }
            certInfoList.add(certInfo);
        }
        return certInfoList;
    }

    /**
     * Matches on the subject's serialNumber attribute, not the certificate serial number, and
     * returns the slot with the first match.
     */
    public Pair<Long, ECertificate> GetCertificate(String Serial) throws ESYAException, PKCS11Exception, IOException {
        logger.info(Serial + " Seri nolu Sertifika Okunuyor...");
        if (this.smartCard == null) {
            List<SmartCardInfo> smartCardInfoList = GetSmartCardList();
            for (SmartCardInfo smartCardInfo : smartCardInfoList) {
                P11SmartCard smartCard = new P11SmartCard(smartCardInfo.getCardType());
                smartCard.openSession(smartCardInfo.getSlotId());

                for (byte[] item : smartCard.getSignatureCertificates()) {
                    ECertificate ecertificate = new ECertificate(item);
                    String subjectSerial = ecertificate.getSubject().getSerialNumberAttribute();
                    if (subjectSerial.equals(Serial)) {
                        smartCard.closeSession();
                        // The temporary session is closed before the card's slot number is
                        // returned.
                        return new Pair<>(smartCard.getSlotNo(), ecertificate);
                    }
                }
                smartCard.closeSession();
            }
        } else {
            // The session's certificate list is read twice: once to log every subject, then again
            // to match.
            StringBuilder certMsg = new StringBuilder();
            for (byte[] item : this.smartCard.getSignatureCertificates(sessionId))
                certMsg.append("\r\n").append(new ECertificate(item).getSubject().stringValue());
            logger.info("Bulunan Sertifikalar :" + certMsg);

            for (byte[] item : this.smartCard.getSignatureCertificates(sessionId)) {
                ECertificate ecertificate = new ECertificate(item);
                String subjectSerial = ecertificate.getSubject().getSerialNumberAttribute();
                if (subjectSerial.equals(Serial)) {
                    logger.info(ecertificate.getSubject().stringValue() + " Eşleşti !.");
                    // Returns the slot stored by Open rather than one read from the card.
                    return new Pair<>(slotId, ecertificate);
                }
            }
        }
        // Reached when no card or session holds a match, including when no terminals are detected.
        throw new IOException(String.format("%s Seri Nolu Sertifika Bulunamadı !", Serial));
    }

    /**
     * Requires a session opened by one of the Open methods. The PIN logs into that session, and
     * the signer uses the same session and slot.
     */
    public BaseSigner GetSigner(ECertificate cert, String pin, String Algo) throws ESYAException, PKCS11Exception {
        logger.info(cert.getSubject().stringValue() + " Sertifika İçin Login Olunuyor...");

        if (sessionId <= 0)
            throw new SmartCardException("SmartCard Açık Oturum Bulunamdı.");
        logger.info("CardType: " + smartCard.getCardType().getName() + " Session: " + sessionId + " PKCS: " + smartCard.getPKCS11());
        smartCard.login(sessionId, pin);

        logger.info(String.format("Sertifika İmzalama Algoritması : %s", cert.asX509Certificate().getSigAlgName()));
        String algorithm = Algo;
        // A null or empty Algo defaults to RSA-SHA256, or ECDSA-SHA384 when the certificate holds
        // an EC key.
        if ((algorithm == null) || (algorithm.equals(""))) {
            algorithm = Algorithms.SIGNATURE_RSA_SHA256;
            if (cert.asX509Certificate().getPublicKey().getAlgorithm().equals("EC"))
                algorithm = Algorithms.SIGNATURE_ECDSA_SHA384;
        }

        logger.info(cert.getSubject().stringValue() + " Signer Oluşturuluyor...");
        // BigInteger.toByteArray gives two's-complement bytes, so a certificate serial of 128 is
        // passed as {0x00, 0x80}.
        return new SCSignerWithCertSerialNo(smartCard, sessionId, slotId,
                cert.asX509Certificate().getSerialNumber().toByteArray(), algorithm);
    }

    /**
     * Finds the certificate by subject serial, in the open session or else on the inserted cards,
     * then delegates. Signing itself still needs an open session.
     */
    public BaseSigner GetSigner(String Serial, String pin, String algo) throws ESYAException, PKCS11Exception, IOException {
        ECertificate certificate = GetCertificate(Serial).getObject2();
        return GetSigner(certificate, pin, algo);
    }

}
