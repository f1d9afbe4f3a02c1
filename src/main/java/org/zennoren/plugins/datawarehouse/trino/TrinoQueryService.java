/*
 * Contract for running raw SQL on a data lake and getting the rows back as column-to-value maps.
 */
package org.zennoren.plugins.datawarehouse.trino;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface TrinoQueryService {
    List<Map<String, Object>> query(String dataLakeId, String sql) throws SQLException;
}
