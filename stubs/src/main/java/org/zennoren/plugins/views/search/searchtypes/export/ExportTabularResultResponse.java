// Host stand-in: a table of exported values: the field names and one row a document.
package org.zennoren.plugins.views.search.searchtypes.export;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.bson.Document;
import org.zennoren.plugins.views.search.searchtypes.MessageList;
import org.zennoren.plugins.views.search.searchtypes.pivot.PivotResult;

public record ExportTabularResultResponse(@JsonProperty("header") List<String> header,
                                          @JsonProperty("data_rows") List<DataRow> dataRows) {
    public record DataRow(@JsonProperty("data_row") List<Object> row) {
    }

    public static ExportTabularResultResponse fromDocumentList(List<Document> documents, List<String> fieldNames) {
        return new ExportTabularResultResponse(fieldNames, documents.stream()
                .map(document -> new DataRow(fieldNames.stream().map(document::get).toList()))
                .toList());
    }

    /** The row fields, then each series of the first row; one table row a pivot row. */
    public static ExportTabularResultResponse fromPivotResult(PivotResult result) {
        final List<String> series = result.rows().isEmpty() ? List.of()
                : result.rows().get(0).values().stream().map(value -> String.join(", ", value.key())).toList();
        return new ExportTabularResultResponse(Stream.concat(result.rowFields().stream(), series.stream()).toList(),
                result.rows().stream().map(row -> {
                    final List<Object> values = new ArrayList<>(row.key());
                    row.values().forEach(value -> values.add(value.value()));
                    return new DataRow(values);
                }).toList());
    }

    /** The given fields of each message, in the result's order. */
    public static ExportTabularResultResponse fromMessageListResult(List<String> fieldNames, MessageList.Result result) {
        return new ExportTabularResultResponse(fieldNames, result.messages().stream()
                .map(message -> new DataRow(fieldNames.stream().map(message.message()::get).toList()))
                .toList());
    }
}
