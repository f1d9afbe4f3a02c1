package org.zennoren.plugins.securityapp;

import org.graylog2.plugin.PluginConfigBean;

/**
 * The security app's settings bean; no setting of it is read in this build.
 */
public class SecurityAppConfiguration implements PluginConfigBean {
}
