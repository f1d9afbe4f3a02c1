/*
 * Maps a Trino type name to the Java class jOOQ associates with it for the Trino dialect. Any
 * exception is logged as a warning and turned into null, which TrinoDataLakeInfoProvider uses to
 * drop that column.
 */
package org.zennoren.plugins.datawarehouse.trino.schema;

import org.jooq.SQLDialect;
import org.jooq.impl.DefaultDataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JooqSqlTypeMapper implements SQLTypeMapper {

    private static final Logger LOG = LoggerFactory.getLogger(JooqSqlTypeMapper.class);

    @Override
    public Class<?> mapSqlTypeToJavaType(String sqlType) {
        try {
            return DefaultDataType.getDataType(SQLDialect.TRINO, sqlType).getFromType();
        } catch (Exception ex) {
            LOG.warn("Cannot identify proper Java class for given sql type : " + sqlType, ex);
            return null;
        }
    }
}
