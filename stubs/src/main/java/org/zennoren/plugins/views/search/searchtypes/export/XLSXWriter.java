// Host stand-in: writes an exported table into a new worksheet of a workbook: the header row, then one row a row.
package org.zennoren.plugins.views.search.searchtypes.export;

import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class XLSXWriter {
    private XLSXWriter() {
    }

    /** The sheet's name is made valid for a workbook (at most 31 characters, no []*?/\:). */
    public static XSSFSheet createWorksheetFor(XSSFWorkbook workbook, String sheetName, ExportTabularResultResponse table) {
        final XSSFSheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(sheetName));
        writeRow(sheet.createRow(0), table.header());
        for (int i = 0; i < table.dataRows().size(); i++) {
            writeRow(sheet.createRow(i + 1), table.dataRows().get(i).row());
        }
        return sheet;
    }

    private static void writeRow(Row row, List<?> values) {
        for (int i = 0; i < values.size(); i++) {
            final Cell cell = row.createCell(i);
            final Object value = values.get(i);
            if (value instanceof Number number) {
                cell.setCellValue(number.doubleValue());
            } else if (value != null) {
                cell.setCellValue(String.valueOf(value));
            }
        }
    }
}
