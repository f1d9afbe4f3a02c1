/*
 * Flattens a Trino row type into one Column per leaf field, naming each by joining the parent and
 * field names with dots. Any other type yields a single unchanged Column. Nested rows are handled
 * by recursing on each field's type.
 */
package org.zennoren.plugins.datawarehouse.trino.schema;

import java.util.ArrayList;
import java.util.List;

public class RowColumnTypeParser {

    private static final String ROW_START = "row(";
    private static final String ROW_END = ")";

    /**
     * parse("x", "row(a integer, b row(c varchar, d bigint))") returns x.a integer, x.b.c varchar
     * and x.b.d bigint. Each field must be written as name, space, type; contents with no space,
     * as in "row()", make split[1] throw ArrayIndexOutOfBoundsException.
     */
    public List<Column> parse(String parentColumnName,
                              String columnTypeString) {
        List<Column> columns = new ArrayList<>();

        if (isRowType(columnTypeString)) {
            String contentsOfRowType = getContentsOfRowType(columnTypeString);

            String remainings = contentsOfRowType;
            do {
                String[] split = remainings.split(" ", 2);

                String nextNestedFieldName = split[0];
                remainings = split[1];

                String nestedType = getNextNestedType(remainings);

                columns.addAll(parse(parentColumnName + "." + nextNestedFieldName, nestedType));

                // Skips the type and the comma after it. When the type ran to the end of the text,
                // nothing is left and the loop ends.
                remainings = remainings.length() > nestedType.length() ? remainings.substring(1 + nestedType.length()).trim() : "";
            } while (!remainings.isEmpty());

        } else {
            columns.add(new Column(parentColumnName, columnTypeString));
        }
        return columns;
    }

    private boolean isRowType(String columnTypeString) {
        // Matched literally and case-sensitively, so "ROW(" or text with surrounding spaces is
        // kept as a plain type.
        return columnTypeString.startsWith(ROW_START) && columnTypeString.endsWith(ROW_END);
    }

    // Returns the text up to the first comma that is not inside any brackets
    private String getNextNestedType(String remainings) {
        int countOpeningBrackets = 0, countClosingBrackets = 0;
        for (int i = 0; i < remainings.length(); i++) {
            char c = remainings.charAt(i);

            if (c == '(') {
                countOpeningBrackets++;
            } else if (c == ')') {
                countClosingBrackets++;
            } else if ((c == ',') && countOpeningBrackets == countClosingBrackets) {
                return remainings.substring(0, i);
            }
        }

        return remainings;
    }

    /**
     * isRowType has ensured the text starts with "row(" and ends with ")", so the outer trim
     * changes nothing and indices taken from the untrimmed string stay valid.
     */
    private String getContentsOfRowType(String typeString) {
        return typeString.trim()
                .substring(
                        typeString.indexOf(ROW_START) + ROW_START.length(),
                        typeString.lastIndexOf(ROW_END)
                ).trim();
    }

}
