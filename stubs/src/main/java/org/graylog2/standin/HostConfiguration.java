// Host stand-in: the host's own settings, read from the settings file by JadConfig.
package org.graylog2.standin;

import com.github.joschi.jadconfig.Parameter;

public class HostConfiguration {
    @Parameter("http_bind_address")
    private String httpBindAddress = "127.0.0.1";

    @Parameter("http_port")
    private int httpPort = 9000;

    /**
     * Empty by default in this stub; Graylog's mongodb_uri defaults to a local database named
     * graylog.
     */
    @Parameter("mongodb_uri")
    private String mongodbUri = "";

    @Parameter("mongodb_port")
    private int mongodbPort = 27017;

    @Parameter("mongodb_database")
    private String mongodbDatabase = "graylog";

    @Parameter("root_username")
    private String rootUsername = "admin";

    /**
     * Read in plain text with a fixed default here; Graylog's settings take only the password's
     * SHA-256 hash, as the required root_password_sha2.
     */
    @Parameter("root_password")
    private String rootPassword = "admin";

    @Parameter("license_server_standin_port")
    private int licenseServerStandinPort = 9100;

    @Parameter("transport_email_hostname")
    private String transportEmailHostname = "127.0.0.1";

    @Parameter("transport_email_port")
    private int transportEmailPort = 2525;

    @Parameter("transport_email_from_email")
    private String transportEmailFromEmail = "zennoren@localhost";

    @Parameter("trusted_proxies")
    private String trustedProxies = "127.0.0.1/32";

    @Parameter("http_external_uri")
    private String httpExternalUri = "";

    @Parameter("saml_idp_standin_port")
    private int samlIdpStandinPort = 9200;

    @Parameter("anomaly_detection_standin_port")
    private int anomalyDetectionStandinPort = 9300;

    /** 0: a free port, chosen at the start. */
    @Parameter("gcs_standin_port")
    private int gcsStandinPort = 0;

    @Parameter("illuminate_hub_standin_port")
    private int illuminateHubStandinPort = 9800;

    /** The folder whose zips the hub stand-in serves, one subfolder per bundle type. */
    @Parameter("illuminate_hub_standin_dir")
    private String illuminateHubStandinDir = "illuminate-hub";

    @Parameter("elasticsearch_hosts")
    private String elasticsearchHosts = "http://127.0.0.1:9300";

    @Parameter("elasticsearch_version")
    private String elasticsearchVersion = "OPENSEARCH:2.19.0";

    @Parameter("feature_flags")
    private String featureFlags = "";

    public String getHttpBindAddress() {
        return httpBindAddress;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public String getMongodbUri() {
        return mongodbUri;
    }

    public int getMongodbPort() {
        return mongodbPort;
    }

    public String getMongodbDatabase() {
        return mongodbDatabase;
    }

    public String getRootUsername() {
        return rootUsername;
    }

    public String getRootPassword() {
        return rootPassword;
    }

    public int getLicenseServerStandinPort() {
        return licenseServerStandinPort;
    }

    public String getTransportEmailHostname() {
        return transportEmailHostname;
    }

    public int getTransportEmailPort() {
        return transportEmailPort;
    }

    public String getTrustedProxies() {
        return trustedProxies;
    }

    /** The URL that browsers reach this server at; by default its own address. */
    public String getHttpExternalUri() {
        return httpExternalUri.isBlank() ? "http://" + httpBindAddress + ":" + httpPort + "/" : httpExternalUri;
    }

    public int getSamlIdpStandinPort() {
        return samlIdpStandinPort;
    }

    public int getAnomalyDetectionStandinPort() {
        return anomalyDetectionStandinPort;
    }

    /** The GCS stand-in's port; once it runs, the port it listens at. */
    public int getGcsStandinPort() {
        return gcsStandinPort;
    }

    void setGcsStandinPort(int gcsStandinPort) {
        this.gcsStandinPort = gcsStandinPort;
    }

    public int getIlluminateHubStandinPort() {
        return illuminateHubStandinPort;
    }

    public String getIlluminateHubStandinDir() {
        return illuminateHubStandinDir;
    }
}
