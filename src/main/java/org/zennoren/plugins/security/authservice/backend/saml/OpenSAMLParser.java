/*
 * Turns SAML protocol messages received over HTTP into OpenSAML objects. parseEncodedParam picks
 * the decoding by binding. unmarshall then parses the XML with OpenSAML's shared parser pool and
 * unmarshaller factory, initialising OpenSAML first if needed. Exceptions other than SAMLException
 * are wrapped in a SAMLException naming the parameter, so callers catch one type.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.w3c.dom.Element;

/**
 * Reads SAML messages: POST binding values are Base64 XML, Redirect binding values are a parameter of the request URI
 * holding Base64 DEFLATE'd XML.
 */
public final class OpenSAMLParser {
    /**
     * Read and written only inside the synchronized initialize, and set only after a successful
     * initialisation, so a failed attempt is retried on the next call.
     */
    private static boolean initialized;

    private OpenSAMLParser() {
    }

    /** Initialises OpenSAML once. */
    public static synchronized void initialize() {
        if (!initialized) {
            try {
                InitializationService.initialize();
                initialized = true;
            } catch (Exception e) {
                throw new SAMLException("Unable to initialise OpenSAML", e);
            }
        }
    }

    /**
     * For POST the value itself is Base64-decoded. For REDIRECT the value is a full URI, and the
     * named parameter is taken from its query, URL-decoded, Base64-decoded and inflated. The MIME
     * decoder skips line breaks in the Base64. XML of another type than requested fails in
     * type.cast, and that failure is wrapped too.
     */
    public static <T extends XMLObject> T parseEncodedParam(String name, String value, Class<T> type, SAMLBinding binding) {
        try {
            final byte[] xml = switch (binding) {
                case POST -> Base64.getMimeDecoder().decode(value);
                case REDIRECT -> inflate(Base64.getMimeDecoder().decode(queryParameter(URI.create(value), name)));
            };
            return type.cast(unmarshall(xml));
        } catch (SAMLException e) {
            throw e;
        } catch (Exception e) {
            throw new SAMLException("Unable to read the " + name + " parameter: " + e.getMessage(), e);
        }
    }

    /**
     * Calls initialize every time; after the first success that is only a flag check, so callers
     * need no separate setup step.
     */
    static XMLObject unmarshall(byte[] xml) throws Exception {
        initialize();
        final Element element = XMLObjectProviderRegistrySupport.getParserPool().parse(new ByteArrayInputStream(xml)).getDocumentElement();
        return XMLObjectProviderRegistrySupport.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
    }

    /** The raw (still URL-encoded) value of a query parameter. */
    static String rawQueryParameter(URI uri, String name) {
        // Splits the raw query on & and returns what follows the first = in the first pair whose
        // raw key matches exactly. Pairs without = or with an empty key are skipped, so an encoded
        // key never matches. For a=1&SAMLRequest=x%3D and name SAMLRequest the result is x%3D.
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                final int equals = pair.indexOf('=');
                if (equals > 0 && pair.substring(0, equals).equals(name)) {
                    return pair.substring(equals + 1);
                }
            }
        }
        return null;
    }

    static String queryParameter(URI uri, String name) {
        final String raw = rawQueryParameter(uri, name);
        if (raw == null) {
            throw new SAMLException("No " + name + " parameter in the request");
        }
        return URLDecoder.decode(raw, StandardCharsets.UTF_8);
    }

    /**
     * The nowrap Inflater reads raw DEFLATE data with no zlib header. The finally block calls
     * end() because closing InflaterOutputStream does not release an inflater that was passed in.
     */
    private static byte[] inflate(byte[] deflated) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final Inflater decompressor = new Inflater(true);
        try (InflaterOutputStream inflater = new InflaterOutputStream(out, decompressor)) {
            inflater.write(deflated);
        } finally {
            decompressor.end();
        }
        return out.toByteArray();
    }
}
