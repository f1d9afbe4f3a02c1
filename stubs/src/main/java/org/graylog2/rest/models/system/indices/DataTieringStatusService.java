// Host stand-in: the status of data tiering that the host's index REST API reports.
package org.graylog2.rest.models.system.indices;

public interface DataTieringStatusService {
}
