package org.zennoren.plugins.archive.job;

/**
 * What happens to an index once its archive is written.
 */
public enum IndexAction {
    NONE, CLOSE, DELETE
}
