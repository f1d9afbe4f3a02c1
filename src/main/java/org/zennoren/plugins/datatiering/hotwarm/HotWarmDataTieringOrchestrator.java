/*
 * Declares the hot-warm orchestrator as a DataTieringOrchestrator and adds no members of its own.
 */
package org.zennoren.plugins.datatiering.hotwarm;

import org.graylog2.datatiering.DataTieringOrchestrator;

public class HotWarmDataTieringOrchestrator implements DataTieringOrchestrator {
}
