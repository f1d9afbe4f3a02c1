/*
 * Fetches Illuminate bundles, the bundle index and release notes over HTTP from a hub service.
 * What it requests and what it shows depend on whether the node runs in the cloud and on which
 * paid licenses are present. Each fetch builds a URL from the injected base URI and passes it
 * through buildRequest, which attaches a license token header only when a paid Enterprise license
 * is valid. The request then runs on a derived OkHttp client, and an unsuccessful response or an
 * I/O error becomes an IlluminateHubClientException. The index is cut down to the entries matching
 * the deployment and license tier, with prerelease entries hidden unless a feature flag was on at
 * construction.
 */
package org.zennoren.plugins.illuminate.illuminatehub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.joschi.jadconfig.util.Duration;
import com.google.common.annotations.VisibleForTesting;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Optional;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;
import org.zennoren.plugins.illuminate.illuminatehub.model.BundleIndex;
import org.zennoren.plugins.illuminate.illuminatehub.model.BundleIndexEntry;
import org.zennoren.plugins.illuminate.illuminatehub.rest.HubReleaseNotes;
import org.zennoren.plugins.license.api.LicenseConstants;
import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.license.api.LicenseStatus;
import org.graylog2.Configuration;
import org.graylog2.featureflag.FeatureFlags;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

public class IlluminateHubClientImpl implements IlluminateHubClient {

    private static final Logger LOG = LoggerFactory.getLogger(IlluminateHubClientImpl.class);
    /**
     * Read once in the constructor, so toggling the flag later has no effect on an existing
     * instance.
     */
    public static final String FEATURE_FLAG = "illuminate_hub_show_prerelease";

    private static final String ENTERPRISE_LICENSE_HEADER = "X-GraylogEnterpriseLicense";
    /**
     * The five location constants are the last path segment of a bundle URL, chosen in
     * getBundleUrl from the deployment type and the license tier.
     */
    public static final String CLOUD_OPERATIONS_LOCATION = "cloud_operations";
    public static final String STANDARD_OPERATIONS_LOCATION = "standard_operations";
    public static final String CLOUD_SECURITY_LOCATION = "cloud_security";
    public static final String STANDARD_SECURITY_LOCATION = "standard_security";
    public static final String OPEN_LOCATION = "open";

    // 5GiB (5 * 1024^3)
    public static final long MIN_PAID_TRAFFIC_LIMIT = 5368709120L;


    /**
     * Joined to relative paths by plain string concatenation, so it must end with a slash for
     * results such as base + "1.5.0/open" to form a valid path.
     */
    private final URI baseUri;
    private final URI indexUri;
    private final Configuration configuration;
    private final LicenseManager licenseManager;
    private final ObjectMapper objectMapper;
    private final OkHttpClient httpClient;

    private final boolean showPrerelease;

    @Inject
    public IlluminateHubClientImpl(FeatureFlags featureFlags,
                                   Configuration configuration,
                                   LicenseManager licenseManager,
                                   ObjectMapper objectMapper,
                                   OkHttpClient httpClient,
                                   @Named("illuminate_hub_base_uri") URI baseUri,
                                   @Named("illuminate_hub_http_connect_timeout") Duration connectTimeout,
                                   @Named("illuminate_hub_index_base") String indexBase) {
        this.baseUri = baseUri;

        this.indexUri = URI.create(baseUri + indexBase);

        this.configuration = configuration;
        this.licenseManager = licenseManager;
        this.objectMapper = objectMapper;

        // The derived client keeps the injected client's settings apart from those set here. It
        // follows redirects, including ones between HTTP and HTTPS, and applies the injected
        // duration as its read timeout.
        this.httpClient = httpClient.newBuilder()
                .followRedirects(true)
                .followSslRedirects(true)
                .readTimeout(connectTimeout.getQuantity(), connectTimeout.getUnit())
                .build();
        this.showPrerelease = featureFlags.isOn(FEATURE_FLAG);
    }

    @Override
    public InputStream getBundle(String version) {
        // Build metadata is dropped first, so a request for "1.5.0+abc" fetches "1.5.0".
        version = stripVersionMetadata(version);

        Request bundleRequest = buildRequest(getBundleUrl(version));

        // The response is closed when the try block ends, which is why the body is first read
        // fully into memory by IOUtils.toBufferedInputStream; the returned stream stays readable
        // after the connection is released.
        try (Response response = httpClient.newCall(bundleRequest).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                return IOUtils.toBufferedInputStream(response.body().byteStream());
            }

            throw new IlluminateHubClientException(formatExceptionError("Illuminate bundle", bundleRequest, response));

        } catch (IOException e) {
            throw new IlluminateHubClientException(f("Unable to retrieve Illuminate bundle with version [%s] from Illuminate Hub.", version), e);
        }
    }

    @Override
    public BundleIndex getIndex() {
        Request indexRequest = buildRequest(getIndexUrl());

        try (Response response = httpClient.newCall(indexRequest).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                // The whole body is read as bytes, mapped to a BundleIndex and filtered before it
                // is returned, so callers never see entries outside their tier.
                BundleIndex bundleIndex = objectMapper.readValue(response.body().bytes(), BundleIndex.class);
                return getFilteredIndex(bundleIndex);
            }

            throw new IlluminateHubClientException(formatExceptionError("bundle index", indexRequest, response));

        } catch (IOException e) {
            throw new IlluminateHubClientException("Unable to retrieve bundle index from Illuminate Hub.", e);
        }
    }

    @Override
    public HubReleaseNotes getReleaseNotes(String version) {
        version = stripVersionMetadata(version);

        Request releaseNotesRequest = buildRequest(getReleaseNotesUrl(version));

        try (Response response = httpClient.newCall(releaseNotesRequest).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                return objectMapper.readValue(response.body().bytes(), HubReleaseNotes.class);
            }

            throw new IlluminateHubClientException(formatExceptionError("release notes", releaseNotesRequest, response));

        } catch (IOException e) {
            throw new IlluminateHubClientException("Unable to retrieve release notes from Illuminate Hub.", e);
        }
    }

    /**
     * The message holds only the resource label, the URL and the status code; the response body is
     * not read.
     */
    private static String formatExceptionError(String resource, Request bundleRequest, Response response) throws IOException {
        return f("Unable to retrieve [%s] from Illuminate Hub with URL [%s]. Response code [%s].",
                resource,
                bundleRequest.url(),
                response.code());
    }

    @VisibleForTesting
    public BundleIndex getFilteredIndex(BundleIndex bundleIndex) {
        // Entries must pass the type filter and then the prerelease filter. isValidType re-queries
        // the license manager for every entry. For example, a self-managed node with no paid
        // license keeps only OPEN entries, and a prerelease OPEN entry is also dropped unless
        // showPrerelease is set.
        List<BundleIndexEntry> filteredBundles = bundleIndex.bundles()
                .stream()
                .filter(this::isValidType)
                .filter(b -> showPrerelease || !b.prerelease())
                .toList();

        return BundleIndex.Builder.create().bundles(filteredBundles).build();
    }

    /*
        Return true if there is a valid Graylog Enterprise / Security license with a traffic limit of at least 5GiB
        or a draw-down license.
    */
    @Override
    @VisibleForTesting
    public boolean hasValidPaidLicense() {
        // Ignore licenses if we're in the Cloud stack.
        if (isCloud()) {
            // With this early return, in the cloud a paid license counts as present, and
            // hasPaidSecurityLicense then depends only on a valid Security license.
            return true;
        }

        // Verify a valid Enterprise or Security license is present.
        if (!licenseManager.hasValidLicense(URI.create("/license/enterprise")) && !licenseManager.hasValidLicense(URI.create("/license/security"))) {
            // Neither license is valid, so no status is consulted.
            return false;
        }

        // At least one of the two licenses is valid at this point. Either status may satisfy the
        // rule below, and an absent status simply skips its side.
        Optional<LicenseStatus> enterpriseStatus = licenseManager.getLicenseStatus(URI.create("/license/enterprise"));
        Optional<LicenseStatus> securityStatus = licenseManager.getLicenseStatus(URI.create("/license/security"));

        // Allow the license if it is a draw-down license or its traffic limit is at least 5GiB
        if ((!enterpriseStatus.isEmpty() && (enterpriseStatus.get().license().isDrawDownLicense() || enterpriseStatus.get().trafficLimit() >= MIN_PAID_TRAFFIC_LIMIT)) ||
                !securityStatus.isEmpty() && (securityStatus.get().license().isDrawDownLicense() || securityStatus.get().trafficLimit() >= MIN_PAID_TRAFFIC_LIMIT)) {
            // The comparison is inclusive, so a traffic limit of exactly MIN_PAID_TRAFFIC_LIMIT
            // passes and one byte less fails unless the license is draw-down.
            return true;
        }

        return false;
    }

    /**
     * Each paid case keeps exactly one type: cloud with Security keeps CLOUD_SECURITY, cloud
     * without it keeps CLOUD_OPERATIONS, self-managed with paid Security keeps STANDARD_SECURITY,
     * and self-managed with only paid Enterprise keeps STANDARD_OPERATIONS. Without a paid license
     * only OPEN remains.
     */
    private boolean isValidType(BundleIndexEntry bundleIndexEntry) {
        return hasValidPaidLicense() && isValidCloudType(bundleIndexEntry) && isValidSecurityType(bundleIndexEntry)
                || !hasValidPaidLicense() && bundleIndexEntry.type() == BundleIndexEntry.Type.OPEN;
    }

    /**
     * Accepts only the cloud types in the cloud and only the standard types elsewhere; OPEN never
     * passes here.
     */
    private boolean isValidCloudType(BundleIndexEntry bundleIndexEntry) {
        BundleIndexEntry.Type bundleType = bundleIndexEntry.type();

        return isCloud() && (bundleType == BundleIndexEntry.Type.CLOUD_OPERATIONS
                || bundleType == BundleIndexEntry.Type.CLOUD_SECURITY)
                || !isCloud() && (bundleType == BundleIndexEntry.Type.STANDARD_OPERATIONS
                || bundleType == BundleIndexEntry.Type.STANDARD_SECURITY);
    }

    /**
     * A paid Security license admits only the security types, and otherwise only the operations
     * types, so the two never appear together.
     */
    private boolean isValidSecurityType(BundleIndexEntry bundleIndexEntry) {
        BundleIndexEntry.Type bundleType = bundleIndexEntry.type();

        return hasPaidSecurityLicense() && (bundleType == BundleIndexEntry.Type.STANDARD_SECURITY ||
                bundleType == BundleIndexEntry.Type.CLOUD_SECURITY)
                || !hasPaidSecurityLicense() && (bundleType == BundleIndexEntry.Type.STANDARD_OPERATIONS
                || bundleType == BundleIndexEntry.Type.CLOUD_OPERATIONS);
    }


    private boolean isCloud() {
        return configuration.isCloud();
    }

    /**
     * Both helpers need the named license to be valid and the overall paid-license rule to hold.
     * The license that makes the rule true may be a different one from the license named here.
     */
    private boolean hasPaidSecurityLicense() {
        return licenseManager.hasValidLicense(URI.create("/license/security")) && hasValidPaidLicense();
    }

    private boolean hasPaidEnterpriseLicense() {
        return licenseManager.hasValidLicense(URI.create("/license/enterprise")) && hasValidPaidLicense();
    }

    /**
     * Adds the license token header to the request if a paid Enterprise license is present.
     */
    @VisibleForTesting
    public Request buildRequest(URL url) {
        Request.Builder requestBuilder = new Request.Builder().url(url);

        String licenseToken = getLicenseToken();
        // The token may come from the Security fallback, but the header is sent only when a paid
        // Enterprise license exists; otherwise the request goes out with no license header.
        if (licenseToken == null || !hasPaidEnterpriseLicense()) {
            LOG.debug("A valid license was not found.");
        } else {
            requestBuilder.addHeader(ENTERPRISE_LICENSE_HEADER, licenseToken);
        }

        return requestBuilder.build();
    }

    /**
     * Retrieve the Enterprise license token, falling back to the Security license token.
     * License validity is NOT checked here.
     */
    @VisibleForTesting
    public String getLicenseToken() {
        Optional<String> enterpriseToken = licenseManager.getToken(LicenseConstants.LICENSE_ENTERPRISE_URI);
        if (enterpriseToken.isPresent()) {
            return enterpriseToken.get();
        }

        LOG.debug("A valid Enterprise license was not found. Attempting to retrieve Security license");

        // Returns null when neither license has a token, and buildRequest treats null as having no
        // license.
        return licenseManager.getToken(LicenseConstants.LICENSE_SECURITY_URI).orElse(null);
    }

    @VisibleForTesting
    public URL getBundleUrl(String version) {
        String type;

        // Security is checked first, so a node with both paid licenses gets security bundles, for
        // example base + "1.5.0/standard_security". In the cloud the open location is never
        // chosen, even without any license.
        if (isCloud()) {
            if (hasPaidSecurityLicense()) {
                type = CLOUD_SECURITY_LOCATION;
            } else {
                type = CLOUD_OPERATIONS_LOCATION;
            }
        } else {
            if (hasPaidSecurityLicense()) {
                type = STANDARD_SECURITY_LOCATION;
            } else if (hasPaidEnterpriseLicense()) {
                type = STANDARD_OPERATIONS_LOCATION;
            } else {
                type = OPEN_LOCATION;
            }
        }

        try {
            // The checked MalformedURLException is rethrown as an unchecked IllegalStateException,
            // so callers only ever see unchecked failures from URL building.
            return new URL(baseUri + version + "/" + type);
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private URL getIndexUrl() {
        try {
            // IllegalArgumentException is also caught because URI.toURL throws it when the URI is
            // not absolute.
            return indexUri.toURL();
        } catch (MalformedURLException | IllegalArgumentException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Given a version, return the release notes URL
     *
     * @param version version of the bundle
     * @return a URL pointing to the release notes
     */
    private URL getReleaseNotesUrl(String version) {
        try {
            return new URL(baseUri + "release-notes/" + version);
        } catch (MalformedURLException | IllegalArgumentException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Removes build metadata after a '+' from a version string (e.g. '1.5.0+abc').
     *
     * @param version The version that potentially includes a '+' suffix
     * @return the version without metadata (if any)
     */
    private String stripVersionMetadata(String version) {
        // Only the first '+' counts and everything from it onward is removed; without a '+' the
        // input is returned unchanged, and a null version throws NullPointerException.
        final int startMetadata = version.indexOf('+');
        if (startMetadata != -1) {
            version = version.substring(0, startMetadata);
        }

        return version;
    }
}
