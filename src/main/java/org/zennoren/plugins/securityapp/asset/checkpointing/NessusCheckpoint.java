package org.zennoren.plugins.securityapp.asset.checkpointing;

/**
 * How far the Nessus scanner's results were read; registered as a Jackson subtype, with no fields in this build.
 */
public record NessusCheckpoint() {
}
