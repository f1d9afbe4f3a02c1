/*
 * One column name and its Trino type text; expanded row fields carry dotted names such as "x.a".
 */
package org.zennoren.plugins.datawarehouse.trino.schema;

public record Column(String column, String type) {
}
