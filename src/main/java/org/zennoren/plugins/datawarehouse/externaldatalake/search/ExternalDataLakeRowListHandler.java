package org.zennoren.plugins.datawarehouse.externaldatalake.search;

/**
 * The handler of {@link ExternalDataLakeRowsList}. Running it needs the external query engine, which
 * is not in this build.
 */
public class ExternalDataLakeRowListHandler implements ExternalDataLakeSearchTypeHandler<ExternalDataLakeRowsList> {
}
