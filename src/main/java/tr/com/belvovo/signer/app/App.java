/*
 * Command-line entry point that parses the options into static fields, checks the runtime through
 * one shared Process, then runs each requested operation in a fixed order: timestamping a file,
 * exporting the certificate list as JSON, PDF, CAdES, XAdES and counter signing, and PDF signature
 * validation. Each signing branch first passes serial, PIN and algorithm to that same Process,
 * calls its sign method and writes the returned bytes next to the input file. Results and any
 * exception go into one Output object, which is written to output.json in the working directory at
 * the end.
 */
package tr.com.belvovo.signer.app;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.codehaus.plexus.util.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tr.com.belvovo.signer.core.CertInfo;
import tr.com.belvovo.signer.core.Helper;
import tr.com.belvovo.signer.core.Validation;
import tr.com.belvovo.signer.core.dsig.MultipleSignatureTypes;
import tr.com.belvovo.signer.core.dsig.SignatureProfiles;
import tr.com.belvovo.signer.core.dsig.SignatureStructures;
import tr.com.belvovo.signer.core.dsig.SignatureTypes;
import tr.com.belvovo.signer.core.xades.SignatureDocument;
import tr.com.belvovo.signer.core.xades.SignatureProperties;
import tr.com.belvovo.signer.core.xades.SigningPlace;
import tr.gov.tubitak.uekae.esya.api.signature.ContainerValidationResult;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.DigestMethod;

public class App {

	private static final Logger logger = LoggerFactory.getLogger(App.class);
	/**
	 * HTML escaping is off, so characters such as < and & in certificate fields appear as-is in
	 * the JSON; dates are written in local time with no zone suffix.
	 */
	private static final Gson gson = new GsonBuilder().disableHtmlEscaping().setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
			.create();
	/**
	 * One Process serves every operation in a run, so credentials set by an earlier branch stay on
	 * it until the next branch sets them again.
	 */
	private static final Process process = new Process();

	@Parameter(names = { "--CertInfo", "-i" }, description = "Sertifika Bilgilerini JSON dosyasına  Kayıt eder.")
	private static String certListFilePath;

	@Parameter(names = { "--Counter", "-c" }, description = "Counter XML Dosya Adı: HSM tarafından imzalanmış UserAccount Dosyasına Müşteri imzası atar")
	private static String counterFileName;

	@Parameter(names = { "--Pdf", "-pdf" }, description = "PDF Dosya Adı: İmzalanmak istenen PDF dosyası belirtilir.")
	private static String pdfFileName;

	@Parameter(names = { "--Cades", "-cades" }, description = "Veri Dosya Adı: İmzalanmak istenen Veri dosyası belirtilir.")
	private static String cadesFileName;

	@Parameter(names = { "--Xades", "-xades" }, description = "XML Dosya Adı: İmzalanmak istenen XML dosyası belirtilir.")
	private static String xadesFileName;

	@Parameter(names = { "--XadesXPath", "-xpath" }, description = "XML İçinde İmzanın Oluşturulacağı Tag Adresi.")
	private static String xadesXPath;

	/**
	 * Passed only to the CAdES and XAdES paths; PDF signing ignores it.
	 */
	@Parameter(names = { "--AddTime", "-t" }, description = "İmzaya, İmzalam Zamanı Ekler.")
	private static boolean addSignatureTime;

	/**
	 * Used by the PDF and CAdES paths; the XAdES call takes no timestamp flag.
	 */
	@Parameter(names = { "--TimeStamp", "-ts" }, description = "İmzaya Zaman Damgası atar.")
	private static boolean timeStamp;

	@Parameter(names = { "--ESignType", "-est" }, description = "Elektornik İmza Tipi")
	private static SignatureTypes eSignType;

	/**
	 * Sent to CAdES as is, and inverted into the embed flag of the XAdES document, so a split
	 * signature does not embed the document.
	 */
	@Parameter(names = { "--Split", "-split" }, description = "Ayrışık İmza")
	private static boolean split;

	@Parameter(names = { "--MultipleSignType", "-mst" }, description = "Çoklu İmza Tipi")
	private static MultipleSignatureTypes multipleSignType;

	@Parameter(names = { "--Structure", "-st" }, description = "İmza Yapısı")
	private static SignatureStructures structure;

	@Parameter(names = { "--Profile", "-pr" }, description = "İmza Profili")
	private static SignatureProfiles profile;

	@Parameter(names = { "--SignerRole", "-sr" }, description = "İmza Atan Rolü")
	private static String signerRole;

	@Parameter(names = { "--ClaimedRole", "-cr" }, description = "İmza İsteyen Rolü")
	private static String claimedRole;

	@Parameter(names = { "--CertRole", "-cert_role" }, description = "Sertifika Rolü")
	private static String certRole;

	@Parameter(names = { "--SigningCountry", "-country" }, description = "İmzanın Oluşturulduğu Ülke")
	private static String signingCountry;

	@Parameter(names = { "--SigningCity", "-city" }, description = "İmzanın Oluşturulduğu Şehir")
	private static String signingCity;

	@Parameter(names = { "--SigningState", "-state" }, description = "İmzanın Oluşturulduğu İlçe")
	private static String signingState;

	@Parameter(names = { "--SigningPostCode", "-post_code" }, description = "İmzanın Oluşturulduğu Yerin Posta Kodu")
	private static String signingPostCode;

	/**
	 * This and the next two options are set on the XAdES SignatureDocument even when they were not
	 * given, so null values reach signXades.
	 */
	@Parameter(names = { "--SignatureDocumentUri", "-sd_uri" }, description = "İmzaya Eklenen Doküman URI")
	private static String signatureDocumentUri;

	@Parameter(names = { "--SignatureDocumentMimeType",
			"-sd_mime" }, description = "İmzaya Eklenen Mime Tip")
	private static String signatureDocumentMimeType;

	@Parameter(names = { "--SignatureDocumentDigestMethod",
			"-sd_digest" }, description = "İmzaya Eklenen Dosya Özet Değer Tipi")
	private static DigestMethod signatureDocumentDigestMethod;

	@Parameter(names = { "--SetAttributeSignatureId", "-set_id" }, description = "İmza Attribute ID Doldur")
	private static boolean setAttributeSignatureId;

	/**
	 * Only files with a pdf extension, in any letter case, can be validated; any other extension
	 * raises an IOException that ends in a failed output.
	 */
	@Parameter(names = { "--Validation", "-v" }, description = "Validation Dosya Adı:  İmzalnamış Dosyasının doğrulunu kontrol eder.")
	private static String validateFileName;

	/**
	 * Unlike the other file options, this one is checked with isNullOrEmpty, so an empty value
	 * skips the timestamp step instead of running it.
	 */
	@Parameter(names = { "--TimeStampFile", "-tsfile" }, description = "Validation Dosya Adı:  İmzalnamış Dosyasının doğrulunu kontrol eder.")
	private static String timeStampFileName;

	/**
	 * Serial, PIN and algorithm are shared by all four signing paths; a run that requests several
	 * signatures signs them all with the same certificate.
	 */
	@Parameter(names = { "--Serial", "-serial" }, description = "İmza Atacak Sertifika Seri No belirtilir")
	private static String serial;

	@Parameter(names = { "--Slot", "-s" }, description = "Hangi Slot Nolu cihaz ile imzalanacağı bleirtilir.")
	private static Long slotId;

	@Parameter(names = { "--Pin", "-p" }, description = "Sertifikanın pini belirtilir.")
	private static String pin;

	@Parameter(names = { "--Algo", "-a" }, description = "İmzalama Algoritması belirtilir.")
	private static String Algorithm;

	/**
	 * Holds the result of the runtime check; when it is false, main throws before any operation
	 * runs.
	 */
	static boolean runApp = false;

	public static void main(String[] args) throws IOException, InterruptedException, ParseException {
		logger.info("_______________________________________________");
		logger.info("_______       App Signer v1.0.3      __________");
		logger.info("_______________________________________________");
		logger.info(String.format("MA3API v%6s     Build Date: %s", "2.3.11", "07.08.2022 12:40"));
		logger.info("_______________________________________________");
		logger.info("_______  https://www.signer.example  __________");
		logger.info("_______  TEL: +90 555 000 0000_________________");
		logger.info(" ");
		logger.info(" ");
		logger.info(" ");
		logger.info("Uygulama Açıldı.");
		logger.info("Runtime Doğrulanıyor...");
		App handle = new App();
		// JCommander fills the @Parameter fields from args here; every later step reads those
		// static fields, so parsing must come before the runtime check and the operations.
		new JCommander(handle, args);
		logger.info("Runtime Token Doğrulanıyor...");
		// This check runs outside the try block, so a failure throws straight out of main and no
		// output.json is written.
		runApp = process.validateApp();
		if (!runApp) {
			logger.error("Required License !");
			throw new RuntimeException("Required License!");
		}

		// Each branch that runs calls setData with its own output path, in the order below, so
		// when several options are given the calls from later branches come after earlier ones.
		Output output = new Output();
		try {
			// Loading config inside the try turns a config error into a failed output.json instead
			// of an uncaught exception.
			process.loadConfig();
			if (!Strings.isNullOrEmpty(timeStampFileName)) {
				logger.info("TS İsteği Alındı.");
				byte[] tsData = process.TimeStamp(timeStampFileName);
				// The suffix is added to the full name, so a.pdf gives a.pdf.zd.
				FileUtils.writeByteArrayToFile(new File(timeStampFileName + ".zd"), tsData);
				logger.info(String.format("TS Oluşturuldu. %s", timeStampFileName + ".zd"));
				output.setData(timeStampFileName + ".zd");
			}
			if (certListFilePath != null) {
				logger.info("Sertifika Listesi İsteği Alındı.");
				// The list is serialized with the shared Gson and written as UTF-8 to the path
				// given with the option.
				List<CertInfo> certList = process.getCertificates();
				String jsonData = gson.toJson(certList);
				FileUtils.writeStringToFile(new File(certListFilePath), jsonData, "UTF-8");
				logger.info(String.format("Sertifika Listesi Oluşturuldu. %s", certListFilePath));
				output.setData(certListFilePath);
			}

			if (pdfFileName != null) {
				logger.info(String.format("PDF İmzalama İsteği Alındı. %s", pdfFileName));
				// Serial, PIN and algorithm are set on the shared Process before each signing
				// call.
				process.setCertSerial(serial);
				process.setCertPin(pin);
				process.setCertAlgo(Algorithm);
				byte[] signedData = process.signPdf(pdfFileName, timeStamp);
				// Only the last extension is stripped: report.v2.pdf becomes report.v2_Signed.pdf.
				String removedExt = FilenameUtils.removeExtension(pdfFileName);
				FileUtils.writeByteArrayToFile(new File(removedExt + "_Signed.pdf"), signedData);
				logger.info(String.format("PDF İmzalandı. %s", removedExt + "_Signed.pdf"));
				output.setData(removedExt + "_Signed.pdf");
			}

			if (cadesFileName != null) {
				logger.info(String.format("CAdES İmzalama İsteği Alındı. %s", cadesFileName));
				process.setCertSerial(serial);
				process.setCertPin(pin);
				process.setCertAlgo(Algorithm);
				byte[] signedData = process.signCades(cadesFileName, eSignType, multipleSignType, split,
						addSignatureTime, timeStamp);
				String removedExt = FilenameUtils.removeExtension(cadesFileName);
				// The output keeps no extension: data.txt becomes data_Signed.
				FileUtils.writeByteArrayToFile(new File(removedExt + "_Signed"), signedData);
				logger.info(String.format("Dosya İmzalandı. %s", removedExt + "_Signed"));
				output.setData(removedExt + "_Signed");
			}

			if (xadesFileName != null) {
				logger.info(String.format("XAdES İmzalama İsteği Alındı. %s", xadesFileName));
				process.setCertSerial(serial);
				process.setCertPin(pin);
				process.setCertAlgo(Algorithm);
				SignatureProperties xadesProperties = new SignatureProperties();
				// Roles are set only when non-empty, so empty option values leave the
				// SignatureProperties defaults in place.
				if (!Helper.isNullOrEmpty(certRole)) {
					xadesProperties.setCertRole(certRole);
				}
				if (!Helper.isNullOrEmpty(signerRole)) {
					xadesProperties.setSignerRole(signerRole);
				}
				if (!Helper.isNullOrEmpty(claimedRole)) {
					xadesProperties.setClaimedRole(claimedRole);
				}
				// Set on every XAdES run, unlike the roles, so false is passed when the option is
				// absent.
				xadesProperties.setSigningTime(addSignatureTime);
				// A SigningPlace is built when at least one of the four place options is
				// non-empty; the others are then passed through, possibly null, e.g. only a city
				// given still sets country, state and postal code to null.
				if (!Helper.isNullOrEmpty(signingCountry) || !Helper.isNullOrEmpty(signingCity)
						|| !Helper.isNullOrEmpty(signingPostCode) || !Helper.isNullOrEmpty(signingState)) {
					SigningPlace place = new SigningPlace();
					place.setCountryName(signingCountry);
					place.setCity(signingCity);
					place.setStateOrProvince(signingState);
					place.setPostalCode(signingPostCode);
					xadesProperties.setSigningPlace(place);
				}

				SignatureDocument addDocument = new SignatureDocument();
				addDocument.setDocumentURI(signatureDocumentUri);
				addDocument.setMimeType(signatureDocumentMimeType);
				addDocument.setDigestMethod(signatureDocumentDigestMethod);
				addDocument.setEmbed(!split);

				// Profile, structure and the XPath target are used only by this call; the XPath
				// may be null when the option is absent.
				byte[] signedData = process.signXades(xadesFileName, xadesXPath, eSignType, structure, profile,
						multipleSignType, addDocument, xadesProperties, setAttributeSignatureId);
				String removedExt = FilenameUtils.removeExtension(xadesFileName);
				FileUtils.writeByteArrayToFile(new File(removedExt + "_Signed.xml"), signedData);
				logger.info(String.format("Dosya İmzalandı. %s", removedExt + "_Signed.xml"));
				output.setData(removedExt + "_Signed.xml");
			}

			if (counterFileName != null) {
				logger.info(String.format("Counter XML İmzalama İsteği Alındı. %s", counterFileName));
				process.setCertSerial(serial);
				process.setCertPin(pin);
				process.setCertAlgo(Algorithm);
				// Only the file name is passed; the signature options used by the other paths do
				// not apply here.
				byte[] signedData = process.signCounter(counterFileName);
				String removedExt = FilenameUtils.removeExtension(counterFileName);
				FileUtils.writeByteArrayToFile(new File(removedExt + "_Signed.xml"), signedData);
				logger.info(String.format("Counter XML İmzalandı. %s", removedExt + "_Signed.xml"));
				output.setData(removedExt + "_Signed.xml");
			}

			if (validateFileName != null) {
				Validation valid = new Validation();
				Path pdfPath = Paths.get(validateFileName);
				ContainerValidationResult result = null;
				String ext = FilenameUtils.getExtension(validateFileName);
				// The extension is compared in lower case, so REPORT.PDF is accepted too.
				if (ext.toLowerCase().equals("pdf")) {
					result = valid.validatePdf(Files.readAllBytes(pdfPath));
				} else {
					throw new IOException("Geçersiz Dosya Formatı");
				}
				// The signature counts as valid exactly when the invalid-results list is empty; an
				// empty container with no failures therefore also reports success.
				boolean isValid = result.getInvalidValidationResults().size() == 0;
				output.setSucceed(isValid);
				output.setMessage(isValid ? "İmza Doğrulama Başarılı" : "Geçersiz İmza");
				if (!isValid) {
					// On failure the detail lists the failing results; on success it lists all
					// signature results instead.
					output.setDetail(result.getInvalidValidationResults().toString());
				} else {
					output.setDetail(result.getSignatureValidationResults().toString());
				}
			}

			// the validation result carries its own status and message
			if (validateFileName == null) {
				output.setSucceed(true);
				output.setMessage("İşlem Başarılı");
			}
		} catch (Exception e) {
			// Any exception from the operations lands here: it is logged, printed to standard
			// output, and stored in the output with its message and full stack trace, so later
			// operations in the same run do not execute.
			logger.error(e.getMessage(), e);
			System.out.println(e);
			output.setSucceed(false);
			output.setMessage(e.getMessage());
			output.setDetail(ExceptionUtils.getStackTrace(e));
		}

		try {
			// Written to the working directory on every run that passes the runtime check, on
			// success or failure, replacing any earlier output.json.
			FileUtils.writeStringToFile(new File("output.json"), output.toJson(), "UTF-8");
		} catch (IOException e) {
			// A failure to write the result file is only logged and printed; main returns
			// normally.
			logger.error(e.getMessage(), e);
			System.out.println(e);
		}
	}
}
