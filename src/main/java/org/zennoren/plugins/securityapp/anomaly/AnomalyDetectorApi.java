/*
 * A Retrofit interface over the detector endpoints of the cluster's anomaly-detection plug-in and
 * the cluster's plug-in list. Each method returns an unexecuted Call, so nothing is sent until the
 * caller runs execute or enqueue.
 */
package org.zennoren.plugins.securityapp.anomaly;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.zennoren.plugins.securityapp.anomaly.model.AnomalyDetector;
import org.zennoren.plugins.securityapp.anomaly.model.AnomalySearchResults;
import org.zennoren.plugins.securityapp.anomaly.model.DeleteDetectorResponse;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorProfile;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorResponse;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorSearchResults;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorStatusResponse;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorWildcardQuery;
import org.zennoren.plugins.securityapp.anomaly.model.PluginResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The REST API of the search cluster's anomaly-detection plug-in.
 */
public interface AnomalyDetectorApi {
    /**
     * The paths have no leading slash, so Retrofit resolves them against the base URL including
     * its path.
     */
    String DETECTORS = "_plugins/_anomaly_detection/detectors";

    @POST(DETECTORS)
    Call<DetectorResponse> create(@Body AnomalyDetector detector);

    @GET(DETECTORS + "/{id}")
    Call<DetectorResponse> getById(@Path("id") String id);

    @POST(DETECTORS + "/_search")
    Call<DetectorSearchResults> query(@Body DetectorWildcardQuery query);

    /**
     * The boolean is sent as "_all=true" or "_all=false" in the query.
     */
    @GET(DETECTORS + "/{id}/_profile")
    Call<DetectorProfile> getProfile(@Path("id") String id, @Query("_all") boolean allProperties);

    @POST(DETECTORS + "/{id}/_start")
    Call<DetectorStatusResponse> start(@Path("id") String id);

    @POST(DETECTORS + "/{id}/_stop")
    Call<DetectorStatusResponse> stop(@Path("id") String id);

    @DELETE(DETECTORS + "/{id}")
    Call<DeleteDetectorResponse> deleteById(@Path("id") String id);

    /**
     * The body is passed through as raw JSON, so the caller builds the whole search request.
     */
    @POST(DETECTORS + "/results/_search")
    Call<AnomalySearchResults> searchDetector(@Body ObjectNode request);

    /**
     * The format parameter is fixed in the path, asking for the plug-in list as a JSON array.
     */
    @GET("_cat/plugins?format=json")
    Call<PluginResponse[]> getInstalledPlugins();
}
