package org.zennoren.plugins.securityapp.dashboards;

import org.zennoren.plugins.views.search.views.ViewResolver;

/**
 * Resolves the security app's own views; this build ships none.
 */
public class SecurityViewResolver implements ViewResolver {
    public static final String NAME = "security";
}
