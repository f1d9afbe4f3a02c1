/*
 * Implements DataTieringStatusService with nothing of its own.
 */
package org.zennoren.plugins.datatiering;

import org.graylog2.rest.models.system.indices.DataTieringStatusService;

public class DataTieringStatusServiceImpl implements DataTieringStatusService {
}
