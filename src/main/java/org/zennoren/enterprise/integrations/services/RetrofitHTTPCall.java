package org.zennoren.enterprise.integrations.services;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Supplier;

import org.graylog2.plugin.InputFailureRecorder;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Runs one HTTP call, built fresh from the supplier for each attempt. With retries, a call that
 * fails to connect or answers 429 or 5xx is tried up to MAX_ATTEMPTS times; the last answer is
 * returned. A call that never connects is recorded as failing and thrown.
 */
public final class RetrofitHTTPCall {
    private static final Logger LOG = LoggerFactory.getLogger(RetrofitHTTPCall.class);
    static final int MAX_ATTEMPTS = 3;

    private RetrofitHTTPCall() {
    }

    public static <T> Response<T> doCall(Supplier<Call<T>> call, boolean enableRetries,
                                         InputFailureRecorder failureRecorder, String inputName) {
        final int attempts = enableRetries ? MAX_ATTEMPTS : 1;
        IOException lastError = null;
        for (int attempt = 1; attempt <= attempts; attempt++) {
            try {
                final Response<T> response = call.get().execute();
                if (attempt == attempts || !(response.code() == 429 || response.code() >= 500)) {
                    return response;
                }
                LOG.debug("[{}] call answered {}, trying again.", inputName, response.code());
            } catch (IOException e) {
                lastError = e;
                LOG.debug("[{}] call failed, attempt {} of {}.", inputName, attempt, attempts, e);
            }
        }
        final String message = StringUtils.f("[%s] HTTP call failed: %s", inputName, lastError.getMessage());
        failureRecorder.setFailing(RetrofitHTTPCall.class, message);
        throw new UncheckedIOException(message, lastError);
    }
}
