/*
 * Holds the asset plugin's settings as fields that JadConfig fills through @Parameter, each bound
 * to one key. The field initialisers are the defaults used when a key is not configured. Numeric
 * and duration settings carry positive-value validators, and the three boolean flags take plain
 * true or false values.
 */
package org.zennoren.plugins.securityapp.asset;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.util.Duration;
import com.github.joschi.jadconfig.validators.PositiveDurationValidator;
import com.github.joschi.jadconfig.validators.PositiveIntegerValidator;
import com.github.joschi.jadconfig.validators.PositiveLongValidator;

import org.graylog2.configuration.PathConfiguration;
import org.graylog2.plugin.PluginConfigBean;

/**
 * JadConfig assigns these fields by reflection after construction, so they can't be final.
 */
@SuppressWarnings("FieldMayBeFinal")
public class AssetConfiguration extends PathConfiguration implements PluginConfigBean {

    /**
     * Every key constant below starts with this prefix.
     */
    public static final String PREFIX = "assets_";
    public static final String MAX_CACHE_SIZE = "assets_max_cache_size";
    public static final String CACHE_TIME = "assets_cache_time";
    public static final String MAX_HISTORY_REVISIONS = "assets_history_max_revisions";
    public static final String MIN_HISTORY_REVISIONS = "assets_history_min_revisions";
    public static final String HISTORY_RETENTION_PERIOD = "assets_history_retention_period";
    public static final String ENABLE_TEST_ASSETS_SCHEDULE = "assets_enable_test_schedule";
    public static final String EVENT_RISK_SCORE_UPDATE_INTERVAL = "assets_event_risk_score_update_interval";
    public static final String EVENT_RISK_SCORE_UPDATE_BATCH_SIZE = "assets_event_risk_score_update_batch_size";
    public static final String MAX_ASSET_BUCKETS_CLOSE_FLOW = "assets_max_asset_buckets_close_flow";
    public static final String ENABLE_ASSET_RISK_SCORE_CALCULATION = "assets_enable_asset_risk_score_calculation";
    /**
     * Used as the default for the close-flow bucket limit below.
     */
    public static final int DEFAULT_MAX_ASSET_BUCKETS = 64;
    /**
     * Unlike the other keys, the part after the prefix is written in upper case, and it has to be
     * used in configuration exactly as written here.
     */
    public static final String AD_LDAP_PAGE_SIZE = "assets_AD_LDAP_PAGE_SIZE";
    public static final String USE_BETA_INTUNE_MANAGED_DEVICE_ENDPOINT = "assets_use_beta_intune_managed_device_endpoint";

    @Parameter(value = MAX_CACHE_SIZE, validators = PositiveLongValidator.class)
    private Long maxCacheSize = 1000L;

    @Parameter(value = CACHE_TIME, validators = PositiveDurationValidator.class)
    private Duration cacheTime = Duration.days(1);

    @Parameter(value = MAX_HISTORY_REVISIONS, validators = PositiveIntegerValidator.class)
    private Integer maxHistoryRevisions = 0;

    @Parameter(value = MIN_HISTORY_REVISIONS, validators = PositiveIntegerValidator.class)
    private Integer minHistoryRevisions = 0;

    @Parameter(value = HISTORY_RETENTION_PERIOD, validators = PositiveDurationValidator.class, required = true)
    private Duration historyRetentionPeriod = Duration.days(0);

    @Parameter(value = ENABLE_TEST_ASSETS_SCHEDULE, required = true)
    private boolean enableTestAssetsSchedule = false;

    @Parameter(value = ENABLE_ASSET_RISK_SCORE_CALCULATION, required = true)
    private boolean enableAssetRiskScoreCalculation = true;

    /**
     * Defaults to one second, paired with a batch size of 512.
     */
    @Parameter(value = EVENT_RISK_SCORE_UPDATE_INTERVAL, validators = PositiveDurationValidator.class)
    private Duration eventRiskScoreUpdateInterval = Duration.seconds(1);

    @Parameter(value = EVENT_RISK_SCORE_UPDATE_BATCH_SIZE, validators = PositiveIntegerValidator.class)
    private Integer eventRiskScoreUpdateBatchSize = 512;

    @Parameter(value = MAX_ASSET_BUCKETS_CLOSE_FLOW, validators = PositiveIntegerValidator.class)
    private Integer maxAssetBucketsForCloseFlow = DEFAULT_MAX_ASSET_BUCKETS;

    @Parameter(value = AD_LDAP_PAGE_SIZE, validators = PositiveIntegerValidator.class)
    private Integer ldapAdPageSize = 500;

    /**
     * This flag has no validator and, unlike the other two boolean flags, is not marked required;
     * it defaults to true.
     */
    @Parameter(USE_BETA_INTUNE_MANAGED_DEVICE_ENDPOINT)
    private boolean useBetaIntuneManagedDeviceEndpoint = true;
}
