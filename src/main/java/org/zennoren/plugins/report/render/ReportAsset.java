package org.zennoren.plugins.report.render;

import java.io.File;

/**
 * A rendered report file and its media type. The file is a temporary file that its receiver
 * deletes.
 */
public record ReportAsset(String mediaType, File file) {
    public boolean exists() {
        return file.exists();
    }
}
