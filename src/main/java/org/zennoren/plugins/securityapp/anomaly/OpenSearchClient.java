/*
 * Declares the calls to the cluster's anomaly-detection plug-in as one interface. These calls
 * search and look up detectors, read a profile, and create, start, stop and delete a detector.
 * They also search anomaly results and check that the plug-in is installed. The records in the
 * model package carry each request and answer.
 */
package org.zennoren.plugins.securityapp.anomaly;

import java.util.List;
import java.util.Optional;

import org.zennoren.plugins.securityapp.anomaly.model.AnomalyDetector;
import org.zennoren.plugins.securityapp.anomaly.model.AnomalySearchResults;
import org.zennoren.plugins.securityapp.anomaly.model.DeleteDetectorResponse;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorProfile;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorResponse;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorSearchResults;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorStatusResponse;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorWildcardQuery;
import org.zennoren.plugins.securityapp.anomaly.model.SearchHit;

/**
 * A client of the search cluster's anomaly-detection plug-in.
 */
public interface OpenSearchClient {
    /**
     * Answers with the whole search result, whose hits and inner hits may each be null.
     */
    DetectorSearchResults queryDetectors(DetectorWildcardQuery query);

    /**
     * Takes the field and value as plain strings and answers with the hit list alone, not the
     * wrapping results.
     */
    List<SearchHit> queryDetectors(String fieldName, String searchValue);

    /**
     * A lookup by id answers with a detector response, while a lookup by name answers with a
     * search hit.
     */
    Optional<DetectorResponse> findDetectorById(String detectorId);

    Optional<SearchHit> findDetectorByName(String detectorName);

    DetectorProfile getDetectorProfile(String detectorId, boolean allProperties);

    DeleteDetectorResponse deleteDetectorById(String detectorId);

    DetectorStatusResponse startDetector(String detectorId);

    DetectorStatusResponse stopDetector(String detectorId);

    DetectorResponse createAnomalyDetector(AnomalyDetector detector);

    AnomalySearchResults searchAnomalies(String detectorId, long startTimestamp, long endTimestamp, int from, int size);

    boolean anomalyPluginInstalled();
}
