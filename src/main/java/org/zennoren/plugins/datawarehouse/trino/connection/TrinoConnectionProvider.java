/*
 * Opens JDBC connections to the configured Trino server, but only for the fixed data lake id; any
 * other id gets an SQLException. Each call creates a new connection through DriverManager, and the
 * caller owns it and must close it.
 */
package org.zennoren.plugins.datawarehouse.trino.connection;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import static org.zennoren.plugins.datawarehouse.trino.config.HardcodedTrinoConstants.HARDCODED_TRINO_DATA_LAKE_ID;

public class TrinoConnectionProvider {

    private final String serviceURL;
    private final String trinoUser;
    private final String trinoPassword;

    @Inject
    public TrinoConnectionProvider(@Named("trino_service_url") String serviceURL,
                                   @Named("trino_user") String trinoUser,
                                   @Named("trino_password") String trinoPassword) {
        this.serviceURL = serviceURL;
        this.trinoUser = trinoUser;
        this.trinoPassword = trinoPassword;
    }

    public Connection getConnection(String dataLakeId) throws SQLException {
        if (HARDCODED_TRINO_DATA_LAKE_ID.equals(dataLakeId)) {
            Properties properties = new Properties();
            properties.setProperty("user", trinoUser);
            properties.setProperty("password", trinoPassword);
            // SSL is requested only when a password is set: a null or empty password gives
            // "false", anything else gives "true".
            properties.setProperty("SSL", String.valueOf(trinoPassword != null && !trinoPassword.isEmpty()));
            return DriverManager.getConnection(serviceURL,
                    properties);
        } else {
            throw new SQLException("Cannot provide SQL connection for unknown data lake : " + dataLakeId);
        }
    }
}
