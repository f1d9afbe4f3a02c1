package org.zennoren.plugins.illuminate.bundle.content;

/**
 * One file of a bundle zip: its path inside the zip (or the name it was asked for by) and its
 * bytes.
 */
public record BundleFile(String fileName, byte[] data) {
}
