/*
 * Holds the archive GCS plugin settings that are read from configuration keys starting with
 * "archive_gcs_": a switch for parallel composite uploads, plus its minimum chunk size, thread
 * count and file size threshold. Each field keeps its default when its key is absent. When
 * configuration is loaded, the two size settings are checked by MinimumSizeValidator subclasses,
 * so values below 20 MB or 200 MB are rejected. Callers only read the settings through the
 * getters.
 */
package org.zennoren.plugins.archive.backends.gcs;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.ValidationException;
import com.github.joschi.jadconfig.Validator;
import com.github.joschi.jadconfig.util.Size;

import org.graylog2.plugin.PluginConfigBean;

public class ArchiveGcsConfiguration implements PluginConfigBean {
    private static final String PREFIX = "archive_gcs_";

    public static final String PARALLEL_COMPOSITE_UPLOAD_ENABLED = PREFIX + "parallel_composite_upload_enabled";


    @Parameter(PARALLEL_COMPOSITE_UPLOAD_ENABLED)
    private boolean parallelCompositeUploadEnabled = false;

    public boolean isParallelCompositeUploadEnabled() {
        return parallelCompositeUploadEnabled;
    }


    public static final String PARALLEL_COMPOSITE_UPLOAD_MIN_CHUNK_SIZE = PREFIX + "parallel_composite_upload_min_chunk_size";
    /**
     * The validator is named by class rather than passed as an object, so each threshold needs its
     * own subclass with a no-argument constructor that fixes the limit.
     */
    @Parameter(value = PARALLEL_COMPOSITE_UPLOAD_MIN_CHUNK_SIZE, validators = Minimum20MbSizeValidator.class)
    private Size parallelCompositeUploadMinimumChunkSize = Size.megabytes(50L);

    public Size parallelCompositeUploadMinimumChunkSize() {
        return parallelCompositeUploadMinimumChunkSize;
    }

    public static final String PARALLEL_COMPOSITE_UPLOAD_THREADS = PREFIX + "parallel_composite_upload_threads";
    /**
     * No validator is attached here, so any int is accepted as the thread count at this level.
     */
    @Parameter(PARALLEL_COMPOSITE_UPLOAD_THREADS)
    private int parallelCompositeUploadThreads = 5;

    public int parallelCompositeUploadThreads() {
        return parallelCompositeUploadThreads;
    }

    public static final String PARALLEL_COMPOSITE_UPLOAD_FILE_SIZE_THRESHOLD = PREFIX + "parallel_composite_upload_file_size_threshold";
    @Parameter(value = PARALLEL_COMPOSITE_UPLOAD_FILE_SIZE_THRESHOLD, validators = Minimum200MbSizeValidator.class)
    private Size parallelCompositeUploadFileSizeThreshold = Size.megabytes(500L);
    public Size parallelCompositeUploadFileSizeThreshold() {
        return parallelCompositeUploadFileSizeThreshold;
    }


    public static class MinimumSizeValidator implements Validator<Size> {

        private final Size threshold;

        public MinimumSizeValidator(Size threshold) {
            this.threshold = threshold;
        }

        @Override
        public void validate(String name, Size value) throws ValidationException {
            // A null value passes unchecked. Otherwise the byte counts are compared, so a 10 MB
            // value fails Minimum20MbSizeValidator, the 50 MB default passes, and a value equal to
            // the threshold is accepted.
            if (value != null && value.toBytes() < threshold.toBytes())
                throw new ValidationException("Parameter %s should be not less than %s (found %s)".formatted(name, threshold, value));
        }
    }

    public static class Minimum20MbSizeValidator extends  MinimumSizeValidator {

        public Minimum20MbSizeValidator() {
            super(Size.megabytes(20));
        }
    }

    public static class Minimum200MbSizeValidator extends  MinimumSizeValidator {

        public Minimum200MbSizeValidator() {
            super(Size.megabytes(200));
        }
    }
}
