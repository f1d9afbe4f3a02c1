package org.zennoren.plugins.datawarehouse.output;

/**
 * The message output that routes stream messages to the data lake journal. Writing them comes
 * with the Iceberg data path, which is not in this build.
 */
public class DataLakeOutput {
}
