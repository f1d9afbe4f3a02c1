package org.zennoren.plugins.securityapp.asset.sources.client.msgraph;

/**
 * The connection to the Microsoft Graph API that the Microsoft 365 sources use; one is shared. This build holds no
 * call to it.
 */
public class MSGraphConnector {
}
