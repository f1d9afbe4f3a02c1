package org.zennoren.enterprise.integrations.mimecastv2.api;

import com.fasterxml.jackson.databind.JsonNode;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * The Mimecast API 2.0 calls: an OAuth client-credentials token, and one page of logs, the body
 * being the JSON request. Built with a scalar converter for the body and a Jackson converter for
 * the answers.
 */
public interface MimecastApi {
    @FormUrlEncoded
    @POST
    Call<JsonNode> getMimecastToken(@Url String url,
                                    @Field("client_id") String clientId,
                                    @Field("client_secret") String clientSecret,
                                    @Field("grant_type") String grantType);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST
    Call<JsonNode> fetchMimecastLogs(@Url String url, @Header("Authorization") String authorization, @Body String body);
}
