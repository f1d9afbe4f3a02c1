package org.zennoren.plugins.datatiering.repository.rest;

/**
 * A request for a warm tier repository of type "s3".
 */
public record S3RepositoryRequest() {
}
