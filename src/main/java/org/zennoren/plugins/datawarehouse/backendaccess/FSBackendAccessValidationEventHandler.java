package org.zennoren.plugins.datawarehouse.backendaccess;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.graylog2.plugin.system.NodeId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This node's answer to a shared file system check: it copies the token of the check's directory
 * into a file named after this node's id, so the validator sees that this node can read and write
 * there.
 */
@Singleton
public class FSBackendAccessValidationEventHandler {
    private static final Logger LOG = LoggerFactory.getLogger(FSBackendAccessValidationEventHandler.class);

    private final NodeId nodeId;

    @Inject
    public FSBackendAccessValidationEventHandler(NodeId nodeId, EventBus serverEventBus) {
        this.nodeId = nodeId;
        serverEventBus.register(this);
    }

    @Subscribe
    public void handleValidationEvent(FSBackendAccessValidationEvent event) {
        final Path tmpDir = event.tmpDir();
        try {
            final String token = Files.readString(tmpDir.resolve(FileSystemAccessValidator.TOKEN_FILE_NAME));
            Files.writeString(tmpDir.resolve(nodeId.toString()), token);
        } catch (IOException e) {
            LOG.warn("Unable to confirm access to the file system backend at <{}>", tmpDir.getParent(), e);
        }
    }
}
