// Stand-in for the e-signature library's TSClient (see README.md, "Stand-ins"): an RFC 3161 client over HTTP.
package tr.gov.tubitak.uekae.esya.api.infra.tsclient;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

import tr.gov.tubitak.uekae.esya.api.asn.pkixtsp.ETimeStampResponse;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public class TSClient {

    /** Asks the server for a time-stamp of an already computed digest; the answer is returned whatever its status. */
    public ETimeStampResponse timestamp(byte[] digest, TSSettings settings) throws ESYAException {
        try {
            TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
            generator.setCertReq(true);
            TimeStampRequest request = generator.generate(
                    new DefaultDigestAlgorithmIdentifierFinder().find(settings.getDigestAlg().getName()),
                    digest, new BigInteger(64, new SecureRandom()));

            HttpURLConnection connection = (HttpURLConnection) new URL(settings.getHostUrl()).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/timestamp-query");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getEncoded());
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new ESYAException("Zaman damgası sunucusu HTTP " + connection.getResponseCode() + " döndü.");
            try (InputStream in = connection.getInputStream()) {
                TimeStampResponse response = new TimeStampResponse(in);
                if (response.getTimeStampToken() != null)
                    response.validate(request);
                return new ETimeStampResponse(response);
            }
        } catch (ESYAException e) {
            throw e;
        } catch (Exception e) {
            throw new ESYAException("Zaman damgası alınamadı: " + e.getMessage(), e);
        }
    }
}
