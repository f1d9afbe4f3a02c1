package org.zennoren.plugins.datawarehouse.trino.sql;

/**
 * Builds the SQL of queries on the external query engine. Building and running them is not in this
 * build; the class is only bound.
 */
public class TrinoSQLBuilder {
}
