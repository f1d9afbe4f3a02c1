package org.zennoren.plugins.illuminate;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.util.Duration;

import java.net.URI;

import org.graylog2.plugin.PluginConfigBean;

/**
 * The Illuminate settings: whether bundle installation touches the search cluster, development
 * mode, the index template mapping fix, and where the bundle hub is.
 */
public class IlluminateConfiguration implements PluginConfigBean {
    @Parameter("illuminate_elasticsearch_installation_enabled")
    private boolean elasticsearchInstallationEnabled = true;

    @Parameter("illuminate_development_mode_enabled")
    private boolean developmentModeEnabled = false;

    @Parameter("illuminate_apply_template_mapping_fix")
    private boolean applyTemplateMappingFix = false;

    /** The hub's base address; it must end with '/', since paths are appended to it as text. */
    @Parameter("illuminate_hub_base_uri")
    private URI hubBaseUri = URI.create("http://127.0.0.1:9800/");

    @Parameter("illuminate_hub_http_connect_timeout")
    private Duration hubHttpConnectTimeout = Duration.seconds(10);

    /** The hub's bundle index, relative to the base address. */
    @Parameter("illuminate_hub_index_base")
    private String hubIndexBase = "index.json";
}
