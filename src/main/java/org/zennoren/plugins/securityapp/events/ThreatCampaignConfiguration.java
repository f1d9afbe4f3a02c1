package org.zennoren.plugins.securityapp.events;

import org.graylog2.plugin.PluginConfigBean;

/**
 * The threat campaigns' settings bean; no setting of it is read in this build.
 */
public class ThreatCampaignConfiguration implements PluginConfigBean {
}
