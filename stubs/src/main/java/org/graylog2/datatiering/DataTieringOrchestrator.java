// Host stand-in: the part of the host that moves indices between data tiers.
package org.graylog2.datatiering;

public interface DataTieringOrchestrator {
}
