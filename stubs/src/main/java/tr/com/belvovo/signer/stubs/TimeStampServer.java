// Stand-in for the time-stamp server: an RFC 3161 server over HTTP (see README.md, "Stand-ins").
package tr.com.belvovo.signer.stubs;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers POSTed time-stamp queries with tokens signed by the TSA key. It accepts SHA-256,
 * SHA-384 and SHA-512 message imprints and rejects others with badAlg.
 * Start: java -cp target/signer.jar tr.com.belvovo.signer.stubs.TimeStampServer PORT TSA_KEY TSA_CERT
 */
public class TimeStampServer {

    private static final Set<ASN1ObjectIdentifier> ACCEPTED = Set.of(
            NISTObjectIdentifiers.id_sha256, NISTObjectIdentifiers.id_sha384, NISTObjectIdentifiers.id_sha512);

    private final HttpServer server;
    private final TimeStampResponseGenerator generator;

    public TimeStampServer(int port, String keyFile, String certFile) throws Exception {
        PrivateKey key;
        try (PEMParser parser = new PEMParser(new FileReader(keyFile))) {
            key = new JcaPEMKeyConverter().getPrivateKey(PrivateKeyInfo.getInstance(parser.readObject()));
        }
        X509Certificate cert;
        try (InputStream in = Files.newInputStream(Paths.get(certFile))) {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key, cert),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                new ASN1ObjectIdentifier("0.4.0.2023.1.1"));
        tokenGenerator.addCertificates(new JcaCertStore(List.of(cert)));
        generator = new TimeStampResponseGenerator(tokenGenerator, ACCEPTED);
        // Listens on localhost only, so unlike the real time-stamp server, which the program
        // reaches over the network, this one answers only callers on the same machine.
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        try {
            TimeStampResponse response;
            try (InputStream in = exchange.getRequestBody()) {
                TimeStampRequest request = new TimeStampRequest(in);
                response = generator.generateGrantedResponse(request, new BigInteger(64, new SecureRandom()), new Date());
            } catch (IOException e) {
                response = generator.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat, "Geçersiz istek");
            } catch (org.bouncycastle.tsp.TSPValidationException e) {
                response = generator.generateFailResponse(PKIStatus.REJECTION, e.getFailureCode(), e.getMessage());
            }
            answer = response.getEncoded();
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("Kullanım: TimeStampServer PORT TSA_KEY TSA_CERT");
            System.exit(2);
        }
        TimeStampServer server = new TimeStampServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Zaman damgası sunucusu: http://localhost:" + server.getPort() + "/");
    }
}
