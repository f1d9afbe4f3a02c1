/*
 * Server configuration bean holding the Trino JDBC URL, user and password. Each value is read from
 * the named parameter, with the default shown when it is unset.
 */
package org.zennoren.plugins.datawarehouse.trino.config;

import com.github.joschi.jadconfig.Parameter;

import org.graylog2.plugin.PluginConfigBean;

public class TrinoConnectionConfiguration implements PluginConfigBean {

    @Parameter(value = "trino_service_url")
    private String trinoServiceURL = "jdbc:trino://localhost:8010";

    @Parameter(value = "trino_user")
    private String trinoUser = "admin";

    @Parameter(value = "trino_password")
    private String trinoPassword = "";

    public String trinoServiceURL() {
        return trinoServiceURL;
    }

    public String trinoUser() {
        return trinoUser;
    }

    public String trinoPassword() {
        return trinoPassword;
    }

}
