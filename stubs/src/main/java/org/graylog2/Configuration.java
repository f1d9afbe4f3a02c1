// Host stand-in: the server's own settings that plug-ins read, from the settings file (JadConfig, each bound by name).
package org.graylog2;

import com.github.joschi.jadconfig.Parameter;

import java.nio.file.Path;

public class Configuration {
    @Parameter("is_cloud")
    private boolean isCloud = false;

    /** The folder of the server's own files; relative to the working directory unless absolute. */
    @Parameter("data_dir")
    private String dataDir = "data";

    /** The file that keeps this node's id; by default "node-id" in the data folder. */
    @Parameter("node_id_file")
    private String nodeIdFile = "";

    /** The secret that the server's encrypted values are keyed by. */
    @Parameter("password_secret")
    private String passwordSecret = "stand-in-password-secret-change-me";

    /** How long a service may take to stop, in milliseconds. */
    @Parameter("shutdown_timeout")
    private int shutdownTimeout = 30000;

    public boolean isCloud() {
        return isCloud;
    }

    public Path getDataDir() {
        return Path.of(dataDir).toAbsolutePath();
    }

    public Path getNodeIdFile() {
        return nodeIdFile.isBlank() ? getDataDir().resolve("node-id") : Path.of(nodeIdFile).toAbsolutePath();
    }
}
