package org.zennoren.plugins.forwarder;

import com.github.joschi.jadconfig.Parameter;

import org.graylog2.plugin.PluginConfigBean;

/**
 * The forwarder settings: the service user forwarders sign in as, and what forwarders are told
 * about the server they send to.
 */
public class ForwarderConfiguration implements PluginConfigBean {
    @Parameter("forwarder_user")
    private String forwarderUser = "forwarder";

    @Parameter("forwarder_server_hostname")
    private String serverHostname;

    @Parameter("forwarder_grpc_enable_tls")
    private Boolean grpcEnableTls;

    @Parameter("forwarder_service_autostart")
    private Boolean forwarderServiceAutostart;

    public String getServerHostname() {
        return serverHostname;
    }

    public Boolean getGrpcEnableTls() {
        return grpcEnableTls;
    }

    public Boolean getForwarderServiceAutostart() {
        return forwarderServiceAutostart;
    }
}
