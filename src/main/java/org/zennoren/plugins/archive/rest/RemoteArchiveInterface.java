/*
 * Retrofit client for the archive endpoints. Each method builds one HTTP request for the matching
 * path and query of ArchivesResource and returns a Call that has not run yet, which the caller
 * must execute or enqueue. catalogRebuild and both deletes return Call<Void> because those
 * endpoints answer with no body.
 */
package org.zennoren.plugins.archive.rest;

import com.fasterxml.jackson.databind.JsonNode;

import org.zennoren.plugins.archive.job.IndexAction;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The calls of a node's own archive resource (ArchivesResource), relative to the node's API URI.
 * Answers are taken as JSON trees and passed on unchanged.
 */
public interface RemoteArchiveInterface {
    @GET("archives")
    Call<JsonNode> all();

    @GET("archives/backend/{backendId}")
    Call<JsonNode> allForBackend(@Path("backendId") String backendId);

    @GET("archives/catalog")
    Call<JsonNode> catalog(@Query("page") int page,
                           @Query("per_page") int perPage,
                           @Query("sort") String sort,
                           @Query("order") String order,
                           @Query("query") String query);

    @GET("archives/catalog/export/{exportType}")
    Call<JsonNode> catalogExportFilenames(@Path("exportType") String exportType,
                                          @Query("query") String query,
                                          @Query("limit") int limit,
                                          @Query("sort") String sort);

    @GET("archives/catalog/{entryId}/available")
    Call<JsonNode> catalogCheckAvailability(@Path("entryId") String entryId);

    @POST("archives/catalog/rebuild")
    Call<Void> catalogRebuild();

    /**
     * The IndexAction goes into the query as its enum name; a null one is left out, and the
     * resource then uses NONE.
     */
    @POST("archives/{indexName}")
    Call<JsonNode> archiveIndex(@Path("indexName") String indexName, @Query("index_action") IndexAction indexAction);

    @POST("archives/{archiveId}/restore")
    Call<JsonNode> restoreIndex(@Path("archiveId") String archiveId);

    @POST("archives/backend/{backendId}/{archiveId}/restore")
    Call<JsonNode> restoreIndexFromBackend(@Path("backendId") String backendId, @Path("archiveId") String archiveId);

    /**
     * The request is sent as the JSON body, and its single backendId applies to every archive id
     * in it.
     */
    @POST("archives/bulkrestore")
    Call<JsonNode> bulkRestore(@Body ArchiveRestoreBulkRequest request);

    /**
     * Takes no backend, so the resource deletes through the backend recorded in the catalog entry.
     */
    @DELETE("archives/{archiveId}")
    Call<Void> delete(@Path("archiveId") String archiveId);

    @DELETE("archives/backend/{backendId}/{archiveId}")
    Call<Void> deleteFromBackend(@Path("backendId") String backendId, @Path("archiveId") String archiveId);
}
