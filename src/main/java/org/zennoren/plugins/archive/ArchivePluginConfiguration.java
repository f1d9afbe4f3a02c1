package org.zennoren.plugins.archive;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.validators.PositiveIntegerValidator;

import org.graylog2.plugin.PluginConfigBean;

/**
 * The archive settings: how many documents an archive job reads from an index at a time, before
 * any halving for batches the search cluster refuses.
 */
@SuppressWarnings("FieldMayBeFinal")
public class ArchivePluginConfiguration implements PluginConfigBean {
    @Parameter(value = "archive_scroll_batch_size", validators = PositiveIntegerValidator.class)
    private int scrollBatchSize = 500;
}
