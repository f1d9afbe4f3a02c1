package org.zennoren.plugins.datawarehouse.backendaccess;

import java.nio.file.Path;

/**
 * Asks every server node to confirm its access to a file system backend by writing the token
 * found in tmpDir into a file named after its node id in the same directory.
 */
public record FSBackendAccessValidationEvent(Path tmpDir) {
}
