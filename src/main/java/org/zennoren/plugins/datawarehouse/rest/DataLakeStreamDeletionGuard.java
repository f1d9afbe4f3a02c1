package org.zennoren.plugins.datawarehouse.rest;

/**
 * The data lake's guard asked before a stream is deleted. Only registered in this build: it checks
 * nothing.
 */
public class DataLakeStreamDeletionGuard {
}
