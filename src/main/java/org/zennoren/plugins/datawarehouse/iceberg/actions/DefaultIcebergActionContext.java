package org.zennoren.plugins.datawarehouse.iceberg.actions;

import java.util.function.LongConsumer;
import java.util.function.Supplier;

/**
 * What an Iceberg maintenance action is given by the job running it: whether it is cancelled,
 * where it reports the total number of items and where each number of items done.
 */
public record DefaultIcebergActionContext(Supplier<Boolean> cancelled,
                                          LongConsumer totalConsumer,
                                          LongConsumer progressConsumer) {
}
