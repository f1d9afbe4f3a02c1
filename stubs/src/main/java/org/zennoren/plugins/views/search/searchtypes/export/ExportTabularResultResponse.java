// Host stand-in: a table of exported values: the field names and one row a document.
package org.zennoren.plugins.views.search.searchtypes.export;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.bson.Document;

public record ExportTabularResultResponse(@JsonProperty("header") List<String> header,
                                          @JsonProperty("data_rows") List<DataRow> dataRows) {
    public record DataRow(@JsonProperty("data_row") List<Object> row) {
    }

    public static ExportTabularResultResponse fromDocumentList(List<Document> documents, List<String> fieldNames) {
        return new ExportTabularResultResponse(fieldNames, documents.stream()
                .map(document -> new DataRow(fieldNames.stream().map(document::get).toList()))
                .toList());
    }
}
