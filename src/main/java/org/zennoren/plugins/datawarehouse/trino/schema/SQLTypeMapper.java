/*
 * Converts a SQL type name to a Java class; the jOOQ implementation returns null when it cannot.
 */
package org.zennoren.plugins.datawarehouse.trino.schema;

public interface SQLTypeMapper {
    Class<?> mapSqlTypeToJavaType(String sqlType);
}
