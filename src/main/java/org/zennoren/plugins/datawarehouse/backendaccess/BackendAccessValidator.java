package org.zennoren.plugins.datawarehouse.backendaccess;

import java.util.Optional;

import org.graylog2.plugin.cluster.ClusterId;

public interface BackendAccessValidator {
    /**
     * Tests access to the backend system.
     *
     * @throws BackendAccessException If any of the checks fail this exception is thrown with a description of which checks has failed.
     */
    void testAccess() throws BackendAccessException;

    /**
     * @return the cluster id (if any) that owns this backend
     */
    Optional<ClusterId> readClusterAssignment() throws BackendAccessException;

    /**
     * @param clusterId set this cluster id to this backend
     * @return whether the ownership claim succeeded
     */
    boolean claimBackendForCluster(ClusterId clusterId);

    /**
     * Removes the ownership of {@code clusterId} from the backend.
     * <p>
     * If {@code clusterId} doesn't own the assignment, nothing happens.
     *
     * @throws BackendAccessException if the operation fails
     */
    void removeClusterAssignment(ClusterId clusterId) throws BackendAccessException;

    /**
     * Claim and mismatch are raised as the unchecked IllegalStateException because the Optional
     * callbacks cannot throw the checked BackendAccessException. Only read failures surface as
     * BackendAccessException.
     */
    default void assertAssignmentOrClaimBackend(ClusterId clusterId) throws BackendAccessException {
        readClusterAssignment().ifPresentOrElse(ownership -> {
            if (!ownership.equals(clusterId)) {
                throw new IllegalStateException("The backend is already claimed by another cluster.");
            }
        }, () -> {
            if (!claimBackendForCluster(clusterId)) {
                throw new IllegalStateException("Unable to claim the backend for this cluster.");
            }
        });
    }

    /**
     * Checks whether the backend assignment belongs to {@code clusterId}.
     *
     * @return true if the backend is assigned to {@code clusterId}
     */
    default boolean ownsClusterAssignment(ClusterId clusterId) throws BackendAccessException {
        // A backend with no assignment counts as not owned, so this returns false rather than
        // throwing.
        return readClusterAssignment().map(assignedClusterId -> assignedClusterId.equals(clusterId)).orElse(false);
    }
}
