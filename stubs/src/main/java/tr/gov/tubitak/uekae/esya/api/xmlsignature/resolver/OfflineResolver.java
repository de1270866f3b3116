// Stand-in for the e-signature library's OfflineResolver (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature.resolver;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** A later registration of a URI replaces the earlier one. */
public class OfflineResolver {

    private final Map<String, File> files = new HashMap<>();

    public void register(String uri, String file, String mimeType) {
        files.put(uri, new File(file));
    }

    /** The file registered for the URI, or null. */
    public File resolve(String uri) {
        return files.get(uri);
    }
}
