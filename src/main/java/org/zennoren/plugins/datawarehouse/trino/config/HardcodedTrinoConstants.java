/*
 * Fixed identifiers for the single Trino data lake handled here. The id is the only one
 * TrinoConnectionProvider will open a connection for.
 */
package org.zennoren.plugins.datawarehouse.trino.config;

public interface HardcodedTrinoConstants {

    String HARDCODED_TRINO_DATA_LAKE_ID = "__hardcoded_trino__";
    String HARDCODED_TRINO_DATA_LAKE_TITLE = "AWS Security Data Lake";
    String HARDCODED_TRINO_DATA_LAKE_CATALOG = "securitylake";
    String HARDCODED_TRINO_DATA_LAKE_SCHEMA = "amazon_security_lake_glue_db_us_east_1";
    String HARDCODED_TRINO_TIMESTAMP_FIELD = "time_dt";
    String HARDCODED_TRINO_TIMESTAMP_FIELD_TYPE = "timestamp(6)";

}
