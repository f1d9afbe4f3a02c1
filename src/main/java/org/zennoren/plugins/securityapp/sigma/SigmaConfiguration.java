package org.zennoren.plugins.securityapp.sigma;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.util.Duration;
import com.github.joschi.jadconfig.validators.PositiveDurationValidator;

import org.graylog2.plugin.PluginConfigBean;

/**
 * The bounds of a Sigma rule's schedule: how far back it may search and how often it may run at most.
 * Fields stay non-final because the configuration library assigns them from the parsed settings.
 */
@SuppressWarnings("FieldMayBeFinal")
public class SigmaConfiguration implements PluginConfigBean {
    @Parameter(value = "sigma_max_search_interval", validators = PositiveDurationValidator.class)
    private Duration maxSearchInterval = Duration.days(30);

    @Parameter(value = "sigma_min_execution_interval", validators = PositiveDurationValidator.class)
    private Duration minExecutionInterval = Duration.minutes(5);

}
