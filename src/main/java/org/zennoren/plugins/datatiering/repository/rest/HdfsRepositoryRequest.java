package org.zennoren.plugins.datatiering.repository.rest;

/**
 * A request for a warm tier repository of type "hdfs".
 */
public record HdfsRepositoryRequest() {
}
