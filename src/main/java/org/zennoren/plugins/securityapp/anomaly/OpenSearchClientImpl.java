/*
 * Calls the anomaly detection plugin of an OpenSearch cluster over HTTP through Retrofit proxies
 * of AnomalyDetectorApi. Every proxy is built on demand: a random active indexer host is picked,
 * its user info is stripped from the base URL, and an OkHttp interceptor adds JSON, requested-by
 * and no-session-extension headers plus an Authorization header taken from a JWT token or the
 * host's user info. executeCall unwraps responses, turning non-successful answers into an
 * OpenSearchClientException carrying a parsed ApiError and turning I/O failures into the same
 * exception type. Some lookups map a 404 to an empty result, and anomaly searches build a JSON
 * query whose date field depends on the search engine version.
 */
package org.zennoren.plugins.securityapp.anomaly;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.zafarkhaja.semver.Version;
import com.google.common.net.MediaType;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.zennoren.plugins.securityapp.anomaly.model.AnomalyDetector;
import org.zennoren.plugins.securityapp.anomaly.model.AnomalySearchResults;
import org.zennoren.plugins.securityapp.anomaly.model.ApiError;
import org.zennoren.plugins.securityapp.anomaly.model.DeleteDetectorResponse;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorProfile;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorResponse;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorSearchResults;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorStatusResponse;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorWildcardQuery;
import org.zennoren.plugins.securityapp.anomaly.model.PluginResponse;
import org.zennoren.plugins.securityapp.anomaly.model.SearchHit;
import org.graylog2.configuration.SearchIndexerHostsService;
import org.graylog2.security.jwt.IndexerJwtAuthToken;
import org.graylog2.shared.utilities.StringUtils;
import org.graylog2.storage.SearchVersion;
import org.graylog2.storage.providers.ElasticsearchVersionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Implementation of an OpenSearch Anomaly Detection Plugin client.
 */
public class OpenSearchClientImpl implements OpenSearchClient {
    private static final Logger LOG = LoggerFactory.getLogger(OpenSearchClientImpl.class);

    /**
     * Used as the anomaly date field for OpenSearch 1.2.0 or later; DEFAULT_SEARCH_DATE_FIELD is
     * used for every other distribution or version.
     */
    public static final String CALCULATED_SEARCH_DATE_FIELD = "approx_anomaly_start_time";
    public static final String DEFAULT_SEARCH_DATE_FIELD = "data_start_time";
    private static final String PLUGIN_NAME = "opensearch-anomaly-detection";

    private final ObjectMapper objectMapper;
    private final OkHttpClient okHttpClient;
    private final SearchIndexerHostsService searchIndexerHostsService;
    private final ElasticsearchVersionProvider elasticsearchVersionProvider;
    /**
     * Not cached: each get() builds a new Retrofit client, so every request may go to a different
     * active host.
     */
    private final Supplier<AnomalyDetectorApi> detectorResource;
    private final IndexerJwtAuthToken indexerJwtAuthToken;

    @Inject
    public OpenSearchClientImpl(ObjectMapper objectMapper,
                                OkHttpClient okHttpClient,
                                SearchIndexerHostsService searchIndexerHostsService,
                                ElasticsearchVersionProvider elasticsearchVersionProvider,
                                IndexerJwtAuthToken indexerJwtAuthToken) {
        this.okHttpClient = okHttpClient;
        this.objectMapper = objectMapper;
        this.searchIndexerHostsService = searchIndexerHostsService;
        // A method reference, so nothing is built at construction time and host selection happens
        // lazily on each request.
        this.detectorResource = this::createDetectorResource;
        this.elasticsearchVersionProvider = elasticsearchVersionProvider;
        this.indexerJwtAuthToken = indexerJwtAuthToken;
    }

    private AnomalyDetectorApi createDetectorResource() {
        return create(AnomalyDetectorApi.class);
    }

    private <T> T create(Class<T> interfaceClass) {
        final URL url = getUrl();

        // The base URL carries no credentials; the original url is still captured by the
        // interceptor so its user info can become a Basic header.
        final URL urlSansUserInfo = buildOpenSearchUrlTrimUser(url);

        final OkHttpClient http = okHttpClient.newBuilder()
                .addInterceptor(chain -> {
                    Request original = chain.request();

                    final Request.Builder builder = original.newBuilder()
                            .header("Accept", MediaType.JSON_UTF_8.toString())
                            .header("X-Requested-By", "Graylog Server")
                            .method(original.method(), original.body())
                            .header("X-Graylog-No-Session-Extension", "true");
                    // Evaluated per request, so the current JWT header value is read every time
                    // instead of once per client.
                    final String authorization = getAuthorization(url);
                    if (authorization != null) {
                        builder.header("Authorization", authorization);
                    }

                    final Request request = builder.build();
                    return chain.proceed(request);
                })
                .build();

        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(urlSansUserInfo)
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .client(http)
                .build();

        return retrofit.create(interfaceClass);
    }

    private URL getUrl() {
        List<URI> hosts = searchIndexerHostsService.getHosts().activeHosts();
        try {
            // Picks a host uniformly at random; with an empty host list nextInt throws
            // IllegalArgumentException because the bound must exceed the origin.
            int i = ThreadLocalRandom.current().nextInt(0, hosts.size());
            return hosts.get(i).toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private <T, R> R callEndpoint(Function<T, Call<R>> endpoint, T argument) {
        // Endpoint lambdas call detectorResource.get(), so building the Call here also builds a
        // fresh client.
        Call<R> call = endpoint.apply(argument);
        return executeCall(call);
    }

    private <R> R executeCall(Call<R> call) {
        try {
            Response<R> callResp = call.execute();
            // Any non-2xx status ends here; the error body is converted to an ApiError before
            // throwing, so callers can inspect the status.
            if ( ! callResp.isSuccessful()) {
                ApiError error = parseError(callResp);
                throw new OpenSearchClientException(error);
            }
            R response = callResp.body();
            return response;
        }
        catch (IOException e) {
            throw new OpenSearchClientException(e.getMessage(), e);
        }
    }

    private <R> ApiError parseError(Response<R> callResp) {
        ApiError error;
        ResponseBody errorBody = callResp.errorBody();
        // A length of -1 means unknown and still attempts parsing; only a missing or explicitly
        // empty body falls back to a generic 500 error.
        if (errorBody != null && errorBody.contentLength() != 0) {
            try {
                error = objectMapper.readValue(errorBody.byteStream(), ApiError.class);
                LOG.warn("Error response received from OpenSearch: [Code: {} Error: {}]", callResp.code(), error.error());
            }
            catch (IOException e) {
                LOG.warn("Unable to parse OpenSearch API Error. {}", e.getMessage());
                if (LOG.isTraceEnabled()) {
                    LOG.trace("", e);
                }
                // Unreadable error bodies are reported as status 500, which hides the real HTTP
                // code from callers that check ApiError.status().
                error = ApiError.of(500, "An unexpected error occurred while communicating with OpenSearch that could not be read");
            }
        }
        else {
            error = ApiError.of(500, "Unknown communication error with OpenSearch");
        }
        return error;
    }

    @Override
    public DetectorSearchResults queryDetectors(DetectorWildcardQuery query) {
        try {
            return callEndpoint( qry -> detectorResource.get().query(qry), query);
        }
        catch (OpenSearchClientException e) {
            Optional<ApiError> opt = e.getApiError();
            if (opt.isPresent()) {
                ApiError error = opt.get();
                // Only a 404 carried in an ApiError becomes an empty result set; exceptions
                // without an ApiError and all other statuses are rethrown.
                if (Objects.equals(error.status(), 404)) {
                    return DetectorSearchResults.builder().build();
                }
            }

            throw e;
        }
    }

    @Override
    public List<SearchHit> queryDetectors(final String fieldName, final String searchValue) {
        DetectorWildcardQuery query = DetectorWildcardQuery.builder()
                .fieldName(fieldName)
                .searchValue(searchValue)
                .build();
        DetectorSearchResults results = queryDetectors(query);
        List<SearchHit> list;
        // Either level of the hits wrapper may be missing from the response, and both cases yield
        // an empty list.
        if (results.hits() == null || results.hits().hits() == null) {
            list = Collections.emptyList();
        }
        else {
            // Null entries are dropped so callers can use every element without checks.
            list = results.hits().hits().stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
        return list;
    }

    @Override
    public Optional<DetectorResponse> findDetectorById(String detectorId) {
        DetectorResponse response = null;
        try {
            // Executes the call directly rather than through executeCall so that a 404 can be
            // recognised before it is turned into an exception.
            Call<DetectorResponse> call = detectorResource.get().getById(detectorId);
            Response<DetectorResponse> callResp = call.execute();
            if (callResp.isSuccessful()) {
                response = callResp.body();
            }
            else {
                // A 404 leaves response null and yields Optional.empty(); a successful reply with
                // a null body also yields empty.
                if (callResp.code() != 404) {
                    ApiError error = parseError(callResp);
                    throw new OpenSearchClientException(error);
                }
            }
        }
        catch (IOException e) {
            throw new OpenSearchClientException(e.getMessage(), e);
        }
        return Optional.ofNullable(response);
    }

    @Override
    public Optional<SearchHit> findDetectorByName(String detectorName) {
        List<SearchHit> results = queryDetectors("name", detectorName);
        // Only the first hit is returned, even when the wildcard query on "name" matches several
        // detectors.
        SearchHit detector = results.isEmpty() ? null : results.get(0);
        return Optional.ofNullable(detector);
    }

    @Override
    public DetectorProfile getDetectorProfile(String detectorId, boolean allProperties) {
        Call<DetectorProfile> call = detectorResource.get().getProfile(detectorId, allProperties);
        DetectorProfile profile;
        try {
            profile = executeCall(call);
        }
        catch (OpenSearchClientException e) {
            // A failed basic-properties request is not retried; only a failed full-profile request
            // gets one fallback attempt.
            if ( ! allProperties) {
                throw e;
            }
            else {
                // if we failed on the allProperties call then try calling it again with only basic properties
                // and let any errors raise.
                Call<DetectorProfile> call2 = detectorResource.get().getProfile(detectorId, false);
                profile = executeCall(call2);
            }
        }
        return profile;
    }

    @Override
    public DeleteDetectorResponse deleteDetectorById(String detectorId) {
        return callEndpoint( id -> detectorResource.get().deleteById(id), detectorId);
    }

    @Override
    public DetectorStatusResponse startDetector(String detectorId) {
        return callEndpoint( id -> detectorResource.get().start(id), detectorId);
    }

    @Override
    public DetectorStatusResponse stopDetector(String detectorId) {
        return callEndpoint( id -> detectorResource.get().stop(id), detectorId);
    }

    @Override
    public DetectorResponse createAnomalyDetector(AnomalyDetector detector) {
        // Calls createDetectorResource directly, which has the same effect as
        // detectorResource.get(): a new client on a random host.
        return callEndpoint(req -> createDetectorResource().create(req), detector);
    }

    @Override
    public AnomalySearchResults searchAnomalies(String detectorId, long startTimestamp, long endTimestamp, int from, int size) {
        // build the search request as a JSON tree.
        ObjectNode searchRequest = objectMapper.createObjectNode();
        // Pagination offset and page size are passed to the search unchanged.
        searchRequest.put("from", from);
        searchRequest.put("size", size);

        String targetDateField = getTargetDateField();

        // putArray returns the new array, and its throwaway parent node is discarded, so "filter"
        // holds the three-clause array and no "sort" key appears. The clauses require the detector
        // id, an anomaly_grade above 0, and a date within the inclusive range from startTimestamp
        // to endTimestamp.
        searchRequest.set("query", newNode()
                .set("bool", newNode()
                        .set("filter", newNode()
                                .putArray("sort")
                                .add(newNode().set("term", newNode().put("detector_id", detectorId)))
                                .add(newNode().set("range", newNode().set("anomaly_grade", newNode().put("gt", 0))))
                                .add(newNode().set("range", newNode().set(targetDateField, newNode()
                                        .put("gte", startTimestamp)
                                        .put("lte", endTimestamp)))))));

        // The same putArray pattern makes "sort" a one-element array that orders hits ascending by
        // the chosen date field.
        searchRequest.set("sort", newNode()
                .putArray("sort")
                .add(newNode().set(targetDateField, newNode().put("order", "asc"))));

        return callEndpoint( req -> createDetectorResource().searchDetector(req), searchRequest);
    }

    private String getTargetDateField() {
        SearchVersion searchVersion = elasticsearchVersionProvider.get();
        Version version = searchVersion.version();
        // For example, OpenSearch 1.1.0 gives data_start_time, OpenSearch 1.2.0 or 2.x gives
        // approx_anomaly_start_time, and Elasticsearch of any version gives data_start_time.
        if (searchVersion.distribution() == SearchVersion.Distribution.OPENSEARCH &&
                version.isHigherThanOrEquivalentTo(Version.of(1, 2, 0))) {
            return CALCULATED_SEARCH_DATE_FIELD;
        }
        else {
            return DEFAULT_SEARCH_DATE_FIELD;
        }
    }

    @Override
    public boolean anomalyPluginInstalled() {
        Call<PluginResponse[]> call = detectorResource.get().getInstalledPlugins();
        PluginResponse[] installedPlugins = executeCall(call);
        for (PluginResponse plugin : installedPlugins) {
            // Requires an exact, case-sensitive name match; the first match returns true without
            // looking at the remaining plugins.
            if (plugin.plugin().equals(PLUGIN_NAME)) {
                LOG.debug("{} plugin version {} is installed", PLUGIN_NAME, plugin.version());
                return true;
            }
        }
        // Reached when no plugin matched, including when the cluster reports an empty plugin list.
        LOG.warn("{} plugin is not installed. Anomaly detection is disabled.", PLUGIN_NAME);
        return false;
    }

    private ObjectNode newNode() {
        return objectMapper.createObjectNode();
    }

    /**
     * Builds a URL for the given OpenSearch/Elasticsearch host without its user info.
     * @param url       the base URL, e.g. http://example.com
     * @return the URL (protocol + host + optional port)
     */
    public static URL buildOpenSearchUrlTrimUser(URL url) {
        String urlString = StringUtils.f("%s://%s", url.getProtocol(), url.getHost());
        // getPort() returns -1 when no explicit port was given; the port is then omitted and the
        // protocol's default applies.
        if (url.getPort() != -1) {
            urlString += ":" + url.getPort();
        }
        try {
            return new URL(urlString);
        }
        catch (MalformedURLException e) {
            // Wraps the checked exception so that callers, including create, need no checked
            // exception handling.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private String getAuthorization(URL url) {
        // A JWT header value takes precedence. Otherwise the URL user info, such as "user:pass",
        // is Base64-encoded as UTF-8 into a Basic header. Blank user info returns null, and the
        // interceptor then sends no Authorization header at all.
        return indexerJwtAuthToken.headerValue().orElseGet(() ->
        {
            String userInfo = url.getUserInfo();
            if (org.apache.commons.lang3.StringUtils.isBlank(userInfo)) {
                return null;
            }
            String encoded = Base64.getEncoder().encodeToString(userInfo.getBytes(StandardCharsets.UTF_8));
            return "Basic " + encoded;
        });
    }
}
