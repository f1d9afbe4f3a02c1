// Host stand-in: writes an exported table as CSV (RFC 4180): the header line, then one line a row.
package org.zennoren.plugins.views.search.searchtypes.export;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class CSVWriter {
    private CSVWriter() {
    }

    /** Leaves the stream open. */
    public static void writeCsv(ExportTabularResultResponse table, OutputStream outputStream) throws IOException {
        final Writer writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
        writeLine(writer, table.header());
        for (ExportTabularResultResponse.DataRow row : table.dataRows()) {
            writeLine(writer, row.row());
        }
        writer.flush();
    }

    private static void writeLine(Writer writer, List<?> values) throws IOException {
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                writer.write(',');
            }
            writer.write(field(values.get(i)));
        }
        writer.write("\r\n");
    }

    /** A value with a comma, quote or line break is quoted, its quotes doubled; null is empty. */
    private static String field(Object value) {
        final String text = value == null ? "" : String.valueOf(value);
        return text.matches("(?s).*[,\"\r\n].*") ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
    }
}
