package org.zennoren.plugins.datawarehouse.backendaccess;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.graylog2.cluster.nodes.NodeService;
import org.graylog2.cluster.nodes.ServerNodeDto;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.plugin.cluster.ClusterId;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates access to a File system backend.
 * There are multiple aspects to this.
 * The first thing is to ensure that the directory exists, is readable and writable for the current server node.
 * The second thing is to ensure that the directory is in fact shared between all server nodes. That means that nodes
 * can read and write from and to this directory.
 * <p>
 * For the second part, an event is posted via the {@link org.graylog2.events.ClusterEventBus} so that each server
 * node writes a file into a temporary directory at the file system backend. The validator then waits for up to
 * {@link FileSystemAccessValidator#sharedFsValidationTimeout} for the creation of these files and reports the nodes
 * that did not confirm access.
 */
public class FileSystemAccessValidator implements BackendAccessValidator {
    public static final String TOKEN_FILE_NAME = "token";
    public static final String CLUSTER_ID_FILE_NAME = "clusterid.json";
    final String systemPath;
    private static final Logger LOG = LoggerFactory.getLogger(FileSystemAccessValidator.class);
    private static final Duration DEFAULT_SHARED_FS_VALIDATION_TIMEOUT = Duration.ofSeconds(10);

    private static final int NODES_LIST_LIMIT = 3;
    private final Duration sharedFsValidationTimeout;
    private final ClusterEventBus clusterEventBus;
    private final NodeService<ServerNodeDto> nodeService;
    private final ObjectMapper objectMapper;

    public FileSystemAccessValidator(String path,
                                     ClusterEventBus clusterEventBus,
                                     NodeService<ServerNodeDto> nodeService,
                                     ObjectMapper objectMapper) {
        this(path, DEFAULT_SHARED_FS_VALIDATION_TIMEOUT, clusterEventBus, nodeService, objectMapper);
    }

    public FileSystemAccessValidator(String path,
                                     Duration sharedFsValidationTimeout,
                                     ClusterEventBus clusterEventBus,
                                     NodeService<ServerNodeDto> nodeService,
                                     ObjectMapper objectMapper) {
        this.systemPath = path;
        this.sharedFsValidationTimeout = sharedFsValidationTimeout;
        this.clusterEventBus = clusterEventBus;
        this.nodeService = nodeService;
        this.objectMapper = objectMapper;
    }

    @Override
    public void testAccess() throws BackendAccessException {
        final Path path = Paths.get(systemPath);

        // The checks run from most to least basic so the message names the first missing property.
        // The shared check only runs after the path is known to be writable, because it creates a
        // directory there.
        if (!Files.exists(path)) {
            throw new BackendAccessException("Path does not exist: " + path);
        }

        if (!Files.isDirectory(path)) {
            throw new BackendAccessException("Path is not a directory: " + path);
        }

        if (!Files.isReadable(path)) {
            throw new BackendAccessException("Path is not readable: " + path);
        }

        if (!Files.isWritable(path)) {
            throw new BackendAccessException("Path is not writable: " + path);
        }

        verifyShared(path);
    }

    @Override
    public Optional<ClusterId> readClusterAssignment() throws BackendAccessException {
        Path clusterIdFile = getClusterIdFilePath();

        // A file that is missing or unreadable both count as unassigned. A readable file that
        // fails to parse is an error.
        if (Files.isReadable(clusterIdFile)) {
            try {
                return Optional.of(objectMapper.readValue(clusterIdFile.toFile(), ClusterId.class));
            } catch (IOException e) {
                throw new BackendAccessException("Cannot read cluster-id.", e);
            }
        } else {
            return Optional.empty();
        }
    }

    private Path getClusterIdFilePath() {
        final Path path = Paths.get(systemPath);
        return path.resolve(CLUSTER_ID_FILE_NAME);
    }

    @Override
    public boolean claimBackendForCluster(ClusterId clusterId) {
        Path clusterIdFile = getClusterIdFilePath();
        try {
            // Overwrites any existing assignment file. Ownership checks are left to the callers.
            objectMapper.writeValue(clusterIdFile.toFile(), clusterId);
            return true;
        } catch (IOException e) {
            LOG.error("Unable to write cluster-id to file \"{}\".", clusterIdFile, e);
            return false;
        }
    }

    @Override
    public void removeClusterAssignment(ClusterId clusterId) throws BackendAccessException {
        // The file is deleted only when it names this cluster. Another cluster's assignment is
        // left in place.
        if (ownsClusterAssignment(clusterId)) {
            var clusterIdFile = getClusterIdFilePath();

            try {
                Files.delete(clusterIdFile);
            } catch (IOException e) {
                throw new BackendAccessException("Cannot delete assignment to cluster via file \"" + clusterIdFile + "\".", e);
            }
        }
    }

    private void verifyShared(Path basePath) throws BackendAccessException {
        // The token ties the node files to this run. A file with any other content does not
        // confirm access.
        final var token = RandomStringUtils.insecure().nextAlphanumeric(10);
        //1. We generate a tmp directory in the basePath to ensure that not other validation process collides with this.
        //2. We write a file with the token in the tmp directory.
        final Path tmpDir;
        try {
            // The name is unique to each call and begins with a dot.
            tmpDir = Files.createTempDirectory(basePath, ".accessibility-check-");
            Files.writeString(tmpDir.resolve(TOKEN_FILE_NAME), token);
        } catch (IOException e) {
            throw new BackendAccessException("Unable to set up temporary directory for accessibility check: " + e.getLocalizedMessage());
        }

        //3. cluster broadcast for the other nodes to write their node-id and token to the tmp directory
        clusterEventBus.post(new FSBackendAccessValidationEvent(tmpDir));

        //4. periodically check for the availability of all files
        //5. if we have all files, we are done
        //6. if we have not all files, we wait for the timeout
        //7. if we have a timeout or all found, we remove the tmp dir
        try {
            // Every active node must confirm, each by writing a file named after its node id into
            // tmpDir.
            List<ServerNodeDto> pendingNodes = new ArrayList<>(nodeService.allActive().values());

            try {
                final var watch = Stopwatch.createStarted();

                // Polls every 250 ms until all nodes have confirmed or the timeout has passed. The
                // default of 10 s allows about 40 polls.
                while (!pendingNodes.isEmpty() && watch.elapsed().compareTo(sharedFsValidationTimeout) < 0) {
                    Thread.sleep(250);

                    pendingNodes = filterForPendingNodes(pendingNodes, tmpDir, token);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and throws, as access was not confirmed. The finally block
                // still removes tmpDir.
                Thread.currentThread().interrupt();
                throw new BackendAccessException("Interrupted while waiting for nodes to confirm access to the path at <" + basePath + ">.", e);
            }

            if (!pendingNodes.isEmpty()) {
                // At most NODES_LIST_LIMIT nodes are listed. Example: 5 pending nodes give "a, b,
                // c ... + 2 more."
                var pendingSnippet = pendingNodes.stream()
                        .limit(NODES_LIST_LIMIT)
                        .map(node -> StringUtils.f("%s (%s)", node.getNodeId(), node.getTransportAddress()))
                        .collect(Collectors.joining(", "));

                if (pendingNodes.size() > NODES_LIST_LIMIT) {
                    pendingSnippet += StringUtils.f(" ... + %d more.", pendingNodes.size() - NODES_LIST_LIMIT);
                }

                // tmpDir.getParent() is the configured base path.
                throw new BackendAccessException(StringUtils.f("Path is not shared between all nodes in the cluster. The following nodes could not confirm read and write access to the path at <%s>: %s.", tmpDir.getParent(), pendingSnippet));
            }
        } finally {
            try {
                // Runs on success, on timeout and on interruption. A failed delete is only logged,
                // so it never hides the check's result.
                FileUtils.deleteDirectory(tmpDir.toFile());
            } catch (IOException e) {
                LOG.warn("Unable to delete temporary directory: " + tmpDir, e);
            }
        }
    }

    private List<ServerNodeDto> filterForPendingNodes(List<ServerNodeDto> activeNodes, Path tmpDir, String token) {
        return activeNodes.stream()
                .filter(node -> !hasWrittenFile(node, tmpDir, token))
                .toList();
    }

    private boolean hasWrittenFile(ServerNodeDto node, Path tmpDir, String token) {
        try {
            final var path = tmpDir.resolve(node.getNodeId());

            if (!Files.isReadable(path)) {
                return false;
            }

            // The content must equal the token exactly, with no trailing newline. A read error
            // counts as not yet written, and the node is checked again on the next poll.
            return token.equals(Files.readString(path));
        } catch (IOException e) {
            return false;
        }
    }
}
