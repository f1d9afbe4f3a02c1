package org.zennoren.plugins.datawarehouse.iceberg.search;

/**
 * The handler of {@link IcebergRowsList}. Running it comes with the Iceberg data path, which is not in
 * this build.
 */
public class IcebergRowListHandler implements IcebergSearchTypeHandler<IcebergRowsList> {
}
