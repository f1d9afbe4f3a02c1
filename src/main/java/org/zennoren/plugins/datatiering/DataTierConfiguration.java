package org.zennoren.plugins.datatiering;

import org.graylog2.plugin.PluginConfigBean;

/**
 * The data tiering settings; this build reads none.
 */
public class DataTierConfiguration implements PluginConfigBean {
}
