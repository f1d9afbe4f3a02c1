package org.zennoren.plugins.license.drawdown;

import com.github.joschi.jadconfig.Parameter;

import java.net.URI;

import org.graylog2.plugin.PluginConfigBean;

/**
 * Where the license server that drawdown licenses are activated and checked out with is reached.
 */
public class DrawdownLicenseConfiguration implements PluginConfigBean {
    @Parameter("drawdown_license_server_url")
    private URI licenseServerUrl = URI.create("http://127.0.0.1:9100/");
}
