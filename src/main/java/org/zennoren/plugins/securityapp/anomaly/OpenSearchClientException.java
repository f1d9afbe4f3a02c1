package org.zennoren.plugins.securityapp.anomaly;

import java.util.Optional;

import org.zennoren.plugins.securityapp.anomaly.model.ApiError;

/**
 * A call to the cluster's anomaly-detection plug-in failed: with the error the cluster answered, or with a cause.
 */
public class OpenSearchClientException extends RuntimeException {
    private final ApiError apiError;

    public OpenSearchClientException(ApiError apiError) {
        super("The search cluster answered " + apiError.status() + ": " + apiError.error());
        this.apiError = apiError;
    }

    public OpenSearchClientException(String message, Throwable cause) {
        super(message, cause);
        this.apiError = null;
    }

    public Optional<ApiError> getApiError() {
        return Optional.ofNullable(apiError);
    }
}
