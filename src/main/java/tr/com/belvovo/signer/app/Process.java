/*
 * Signs files with a smart card certificate and fetches time stamps for files. loadConfig fills
 * the static license, config and profile paths in ContextManager, and initCard and loginCert check
 * those paths before they touch the card, so loadConfig must run first. Each sign method logs in
 * with the serial, PIN and algorithm stored through the setters. It then gives the file's bytes,
 * or its parsed DOM, to a fresh Cert bound to the opened card and closes the card in a finally
 * block. TimeStamp does not use the card: it digests a file, queries a time stamp server and
 * either returns the token or throws. validateApp compares an environment token against hashes
 * built from fixed strings and the token's own date.
 */
package tr.com.belvovo.signer.app;

import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import sun.security.pkcs11.wrapper.PKCS11Exception;

import tr.com.belvovo.signer.core.Cert;
import tr.com.belvovo.signer.core.CertInfo;
import tr.com.belvovo.signer.core.ContextManager;
import tr.com.belvovo.signer.core.DocumentUtil;
import tr.com.belvovo.signer.core.Helper;
import tr.com.belvovo.signer.core.SmartCard;
import tr.com.belvovo.signer.core.dsig.MultipleSignatureTypes;
import tr.com.belvovo.signer.core.dsig.SignatureProfiles;
import tr.com.belvovo.signer.core.dsig.SignatureStructures;
import tr.com.belvovo.signer.core.dsig.SignatureTypes;
import tr.com.belvovo.signer.core.xades.SignatureDocument;
import tr.com.belvovo.signer.core.xades.SignatureProperties;
import tr.gov.tubitak.uekae.esya.api.asn.pkixtsp.ETimeStampResponse;
import tr.gov.tubitak.uekae.esya.api.cmssignature.signature.ESignatureType;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.common.util.StringUtil;
import tr.gov.tubitak.uekae.esya.api.crypto.util.DigestUtil;
import tr.gov.tubitak.uekae.esya.api.infra.tsclient.TSClient;
import tr.gov.tubitak.uekae.esya.api.infra.tsclient.TSSettings;
import tr.gov.tubitak.uekae.esya.api.pades.pdfbox.PAdESContext;
import tr.gov.tubitak.uekae.esya.api.signature.SignatureException;
import tr.gov.tubitak.uekae.esya.api.signature.config.TimestampConfig;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.XMLSignatureException;

public class Process {
    
    private static final Logger logger = LoggerFactory.getLogger(Process.class);
    
    /**
     * Parses XML files into DOM documents for the XAdES and counter signing paths.
     */
    private final DocumentUtil documentUtil = new DocumentUtil();
    
    /**
     * Created lazily by initCard and kept across calls, while cert is replaced on every loginCert.
     */
    private SmartCard card;
    private Cert cert;
    /**
     * Must be set before any sign call. loginCert rejects a null or empty serial or PIN, but it
     * passes certAlgo through without checking it.
     */
    private String certSerial;
    private String certPin;
    private String certAlgo;

    public String getCertSerial() {
        return certSerial;
    }

    public void setCertSerial(String certSerial) {
        this.certSerial = certSerial;
    }

    public String getCertPin() {
        return certPin;
    }

    public void setCertPin(String certPin) {
        this.certPin = certPin;
    }

    public String getCertAlgo() {
        return certAlgo;
    }

    public void setCertAlgo(String certAlgo) {
        this.certAlgo = certAlgo;
    }
    
    /**
     * Builds the hex string from BigInteger with signum 1, so the digest reads as positive and no
     * minus sign appears. toString(16) drops leading zeros, which the loop puts back on the left.
     * The input bytes use the platform default charset.
     */
    private String encryptThisString(String input) {
        try {
            // getInstance() method is called with algorithm SHA-384 
            MessageDigest md = MessageDigest.getInstance("SHA-384");

            // digest() method is called 
            // to calculate message digest of the input string 
            // returned as array of byte 
            byte[] messageDigest = md.digest(input.getBytes());

            // Convert byte array into signum representation 
            BigInteger no = new BigInteger(1, messageDigest);

            // Convert message digest into hex value 
            String hashtext = no.toString(16);

            // Add preceding 0s to make it at least 32 characters 
            while (hashtext.length() < 32) {
                hashtext = "0" + hashtext;
            }

            // return the HashText 
            return hashtext;
        } // For specifying wrong message digest algorithms 
        catch (NoSuchAlgorithmException e) {
            // SHA-384 is a standard JDK algorithm, so the checked exception is wrapped as
            // unchecked instead of being declared.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Expects SignerToken as a 14-digit timestamp, an underscore, then text, and uses only the
     * first two underscore-separated parts. A token with no underscore makes index 1 throw
     * ArrayIndexOutOfBoundsException, and an unparseable date throws ParseException. Returns true
     * only if the second part ends with one of the three hashes.
     */
    public boolean validateApp() throws ParseException {
        String Token = System.getenv("SignerToken");
        if (!Strings.isNullOrEmpty(Token)) {
            File tempFile = null;
            String rkey = Token;
            if (!Strings.isNullOrEmpty(rkey)) {
                String date = Token.split("_")[0];
                String t  = Token.split("_")[1];
                // The timestamp is reformatted into the dd.MM.yyyy layout before hashing, so the
                // token's date must match the instant embedded in the expected hash.
                Date dateTime = new SimpleDateFormat("yyyyMMddhhmmss").parse(date);
                String formattedDateString = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss").format(dateTime);
                String[] keys = new String[] {
                    encryptThisString("APP_KEY_PLACEHOLDER_1|SampleClient|" + formattedDateString),
                    encryptThisString("APP_KEY_PLACEHOLDER_2|testhost|" + formattedDateString),
                    encryptThisString("APP_KEY_PLACEHOLDER_2|SignerTest|" + formattedDateString)
                };
                // endsWith lets any prefix come before the matching hash in the second part of the
                // token.
                for (String key : keys) {
                    if (t.endsWith(key)) return true;
                }
            }
        }
        // Reached when the variable is missing or empty, or when no key matches.
        logger.error("Not Found SignerToken Value!");
        return false;
    }
    
    /**
     * Reads config.properties from the working directory if it exists, and otherwise uses defaults
     * under data/config. A key missing from the file leaves the matching ContextManager field
     * null, which later fails the empty checks in initCard or loginCert.
     */
    public void loadConfig() throws IOException {
        // The canonical working directory is the base for all default paths.
        String appPath = new File(".").getCanonicalPath();
        
        logger.info("Uygulama Ayarları Okunuyor...");
        
        Properties prop = new Properties();
        if (new File("config.properties").exists()) {
            try (InputStream input = new FileInputStream("config.properties")) {
                prop.load(input);
            }
        } else {
            prop.setProperty("licence.path", Helper.PathCombine(appPath, "data" + File.separator + "config" + File.separator + "lisans.xml"));
            prop.setProperty("config.path", Helper.PathCombine(appPath, "data" + File.separator + "config"));
            prop.setProperty("profile.path", Helper.PathCombine(appPath, "data" + File.separator + "config" + File.separator + "profiller"));
        }
        
        ContextManager.LicensePath = prop.getProperty("licence.path");
        ContextManager.ConfigDir = prop.getProperty("config.path");
        ContextManager.ProfilePath = prop.getProperty("profile.path");
    }
    
    /**
     * Needs only the license path: it does not open the card, log in or need a PIN.
     */
    public List<CertInfo> getCertificates() throws PKCS11Exception, ESYAException, IOException {
        initCard();
        return card.GetCertificates();
    }
    
    /**
     * Reads the whole PDF into memory before signing.
     */
    public byte[] signPdf(String pdfFileName, boolean timeStamp) throws PKCS11Exception, ESYAException, IOException, SignatureException {
        // Each sign call logs in again, opening the card and building a fresh Cert. The card is
        // closed once signing returns or fails.
        loginCert(certSerial, certPin, certAlgo);
        try {
            Path pdfPath = Paths.get(pdfFileName);
            return cert.SignPdf(Files.readAllBytes(pdfPath), timeStamp);
        } finally {
            // Runs even when SignPdf throws. If loginCert itself throws, the try is never entered,
            // so Close is not called here.
            card.Close();
        }
    }
    
    /**
     * Maps the app's SignatureTypes onto the library's ESignatureType. A null type, XMLDSig, or
     * any value not listed in the switch stays TYPE_BES.
     */
    public byte[] signCades(
        String fileName,
        SignatureTypes eSignType,
        MultipleSignatureTypes multipleSignType,
        boolean isSplit,
        boolean addSignatureTime,
        boolean timeStamp
    ) throws Exception {
        loginCert(certSerial, certPin, certAlgo);
        try {
            ESignatureType signType = ESignatureType.TYPE_BES;
            if (eSignType != null) {
                switch(eSignType) {
                    case XMLDSig: case ES_BES: signType = ESignatureType.TYPE_BES; break;
                    case ES_EPES: signType = ESignatureType.TYPE_EPES; break;
                    case ES_T: signType = ESignatureType.TYPE_EST; break;
                    case ES_C: signType = ESignatureType.TYPE_ESC; break;
                    case ES_X_Type1: signType = ESignatureType.TYPE_ESX_Type1; break;
                    case ES_X_Type2: signType = ESignatureType.TYPE_ESX_Type2; break;
                    case ES_XL: signType = ESignatureType.TYPE_ESXLong; break;
                    case ES_XL_Type1: signType = ESignatureType.TYPE_ESXLong_Type1; break;
                    case ES_XL_Type2: signType = ESignatureType.TYPE_ESXLong_Type2; break;
                    case ES_A: signType = ESignatureType.TYPE_ESA; break;
                }
            }
            Path filePath = Paths.get(fileName);
            // The whole input file is read into memory and signed as bytes.
            return cert.SignCAdeS(Files.readAllBytes(filePath), multipleSignType, isSplit, signType, addSignatureTime);
        } finally {
            card.Close();
        }
    }
    
    /**
     * Parses the XML file and signs it at the given XPath, using the chosen structure, profile and
     * properties.
     */
    public byte[] signXades(
        String xmlFileName,
        String xadesXPath,
        SignatureTypes eSignType,
        SignatureStructures structure,
        SignatureProfiles profile,
        MultipleSignatureTypes multipleSignType,
        SignatureDocument addDocument,
        SignatureProperties xadesProperties,
        boolean setAttributeSignatureId
    ) throws PKCS11Exception, ESYAException, IOException, SignatureException {
        loginCert(certSerial, certPin, certAlgo);
        try {
            Document doc = documentUtil.createDocFromFile(xmlFileName);
            // SignXAdeS takes a set of types, so the single requested type is wrapped in one. A
            // null eSignType becomes a null element in the set.
            Set<SignatureTypes> typesMap = new HashSet<>();
            typesMap.add(eSignType);
            return cert.SignXAdeS(
                doc,
                xadesXPath,
                typesMap,
                structure,
                profile,
                multipleSignType,
                addDocument,
                xadesProperties,
                setAttributeSignatureId
            );
        } finally {
            card.Close();
        }
    }
    
    public byte[] signCounter(String fileName) throws ESYAException, XMLSignatureException, PKCS11Exception, IOException {
        // Logs in like the other sign calls, since an earlier call has already closed its card
        // session.
        loginCert(certSerial, certPin, certAlgo);
        try {
            // The file is parsed as XML, and SignCounter adds a counter signature to the document.
            Document doc = documentUtil.createDocFromFile(fileName);
            return cert.SignCounter(doc);
        } finally {
            card.Close();
        }
    }
    
    /**
     * The license path is checked before anything else. An existing SmartCard is reused rather
     * than created again.
     */
    private void initCard() throws IOException, ESYAException, PKCS11Exception {
        if (StringUtil.isNullorEmpty(ContextManager.LicensePath))
            throw new NullPointerException("Lisans Path Boş Olamaz");
        
        if (card == null)
            card = new SmartCard();
    }
    
    /**
     * Checks the serial, the PIN, then the config and profile paths, and throws
     * NullPointerException on the first one that is empty. It then opens the card slot for that
     * serial and binds a new Cert to it, so the card field must stay set for the caller's finally
     * block.
     */
    private void loginCert(String serial, String pin, String algo) throws IOException, ESYAException, PKCS11Exception {
        if (StringUtil.isNullorEmpty(serial))
            throw new NullPointerException("Sertifika Seri No Boş Geçilemez.");

        if (StringUtil.isNullorEmpty(pin))
            throw new NullPointerException("PIN Boş Geçilemez.");

        if (StringUtil.isNullorEmpty(ContextManager.ConfigDir))
            throw new NullPointerException("Config Path Boş Olamaz");
        
        if (StringUtil.isNullorEmpty(ContextManager.ProfilePath))
            throw new NullPointerException("Profil Path Boş Olamaz");
        
        initCard();
        card.Open(serial);
        cert = new Cert();
        cert.init(card, serial, pin, algo);
    }
    
    /**
     * Logs timings at three points: the server round trip, the whole call on failure, and the
     * whole call on success.
     */
    public byte[] TimeStamp(String filePath) throws ESYAException, IOException {
        long startTs = System.currentTimeMillis();
        
        logger.info("Zaman Damgası İşlemi Başladı. Veri Okunuyor.");
        Path path = Paths.get(filePath);
        byte[] data = Files.readAllBytes(path);
        
        // The digest algorithm and the server settings both come from the same timestamp config,
        // so the digest sent matches what that configuration expects.
        PAdESContext context = ContextManager.createPAdESContext();
        TimestampConfig config = context.getConfig().getTimestampConfig();
        logger.info(String.format("Zaman Damgası Veri Özeti Okunuyor. Algorithm: %s", config.getDigestAlg().getName()));
        // Only this digest goes to the server, never the file contents.
        byte[] dataTbs = DigestUtil.digest(config.getDigestAlg(), data);
        // loglama için
        String dataHash = Base64.getEncoder().encodeToString(dataTbs);
        logger.info(String.format("Veri Özet Değeri: %s", dataHash));
        
        TSSettings settings = config.getSettings();
        TSClient tsClient = new TSClient();
        logger.info("TS Server İstek Gönderiliyor.");
        
        long startTss = System.currentTimeMillis();
        ETimeStampResponse response = tsClient.timestamp(dataTbs, settings);
        long responseTime = System.currentTimeMillis() - startTss;
        logger.info(String.format("TS Server Cevap Döndü. (%s ms)", responseTime));
        
        // Statuses 0 and 1 count as success. Any other value, including one outside 0 to 5, leaves
        // isSucceeded false, and for values outside 0 to 5 statusStr also stays null.
        boolean isSucceeded = false;
        String statusStr = null;
        // PKIStatus values of the time stamp response
        switch((int)response.getStatus()) {
            case 0:
                statusStr = "Granted";
                isSucceeded = true;
                break;
            case 1:
                statusStr = "GrantedWithMods";
                isSucceeded = true;
                break;
            case 2:
                statusStr = "Rejection";
                break;
            case 3:
                statusStr = "Waiting";
                break;
            case 4:
                statusStr = "RevocationWarning";
                break;
            case 5:
                statusStr = "RevocationNotification";
                break;
        }
        
        String message = response.getStatusString();
        
        // On failure a failStr is chosen by failInfo, and an unmatched value leaves it null. %x
        // prints the codes in hex: status 2 with failInfo 5 prints "2 - Rejection" and "5 - Bad
        // Data Format", while failInfo 14 prints "e - Time Not Available".
        if (!isSucceeded) {
            String failStr = null;
            // PKIFailureInfo bit positions
            switch(response.getFailInfo()) {
                case 0: failStr = "Bad Algorithm"; break;
                case 2: failStr = "Bad Request"; break;
                case 5: failStr = "Bad Data Format"; break;
                case 14: failStr = "Time Not Available"; break;
                case 15: failStr = "Unaccepted Policy"; break;
                case 16: failStr = "Unaccepted Extension"; break;
                case 17: failStr = "Add Info Not Available"; break;
                case 25: failStr = "System Failure"; break;
            }
            long elapsedTime = System.currentTimeMillis() - startTs;
            logger.error(String.format("TS İşleminde Hata. (%s ms)", elapsedTime));
            throw new RuntimeException(String.format(
                "TS Server Hatası: Durum Kodu: %x - %s, Hata Kodu: %x - %s , Mesaj: %s",
                (int) response.getStatus(),
                statusStr,
                response.getFailInfo(),
                failStr,
                message
            ));
        }
        
        logger.info(String.format("TS Sunucu, Durum Kodu: %x - %s,  Mesaj: %s", (int) response.getStatus(), statusStr, message));
        long elapsedTime = System.currentTimeMillis() - startTs;
        logger.info(String.format("TS İşlemi Tamam. (%s ms)", elapsedTime));
        // Returns the encoded ContentInfo of the response, which is the time stamp token itself
        // rather than the full response.
        return response.getContentInfo().getEncoded();
    }
    
}
