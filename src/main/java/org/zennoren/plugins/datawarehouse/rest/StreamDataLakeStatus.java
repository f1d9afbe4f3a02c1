/*
 * Response pairing a stream id with its data lake enabled flag.
 */
package org.zennoren.plugins.datawarehouse.rest;

public record StreamDataLakeStatus(String streamId, boolean enabled) {
}
