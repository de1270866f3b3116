package tr.com.belvovo.signer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import tr.com.belvovo.signer.app.Process;
import tr.com.belvovo.signer.stubs.TimeStampServer;

/**
 * What the tests share: the cards that the build made with stubs/card.sh, the time-stamp server
 * stand-in on a free port, and a config folder (trusting card.sh's root) that config.properties
 * in the working directory points at.
 */
public final class TestEnv {

    public static final String SERIAL = "12345678901";
    /** The card with a P-384 EC key that the build makes beside the RSA one. */
    public static final String EC_SERIAL = "55555555555";
    public static final String PIN = "1234";
    public static final Path CARD = Paths.get(System.getProperty("card.dir"));
    public static final Path RUN = Paths.get("").toAbsolutePath();
    public static final Path CONFIG = RUN.resolve("config");

    private static TimeStampServer server;

    private TestEnv() {
    }

    /** A Process after loadConfig, as App has it behind the licence check. */
    public static synchronized Process process() throws Exception {
        if (server == null) {
            server = new TimeStampServer(0, CARD.resolve("tsa.key").toString(), CARD.resolve("tsa.crt").toString());
            Files.createDirectories(CONFIG.resolve("profiller"));
            Files.writeString(CONFIG.resolve("lisans.xml"), "<lisans/>");
            Files.writeString(CONFIG.resolve("Elektronik_Imza_Kullanim_Profilleri_Rehberi.pdf"), "politika");
            writeConfig("SHA-256", true);
            Files.writeString(RUN.resolve("config.properties"), "licence.path=" + CONFIG.resolve("lisans.xml")
                    + "\nconfig.path=" + CONFIG + "\nprofile.path=" + CONFIG.resolve("profiller") + "/\n");
        }
        Process process = new Process();
        process.loadConfig();
        process.setCertSerial(SERIAL);
        process.setCertPin(PIN);
        return process;
    }

    /** Rewrites both signature configs with this digest and the policy trusting card.sh's root or nothing. */
    public static void writeConfig(String digest, boolean trustRoot) throws Exception {
        String config = "<config><timestamp url=\"http://localhost:" + server.getPort() + "/\" digest=\"" + digest
                + "\"/><validation-policy file=\"certval-policy.xml\"/></config>";
        Files.writeString(CONFIG.resolve("xmlsignature-config.xml"), config);
        Files.writeString(CONFIG.resolve("esya-signature-config.xml"), config);
        String trusted = trustRoot ? "<trusted-certificate>" + Base64.getEncoder().encodeToString(
                java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(
                        Files.newInputStream(CARD.resolve("root.crt"))).getEncoded()) + "</trusted-certificate>" : "";
        Files.writeString(CONFIG.resolve("certval-policy.xml"), "<policy>" + trusted + "</policy>");
    }

    /** A file with this content in the working directory. */
    public static Path file(String name, byte[] content) throws Exception {
        Path path = RUN.resolve(name);
        Files.write(path, content);
        return path;
    }
}
