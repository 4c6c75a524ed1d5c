/*
 * Builds an .xlsx workbook in memory from an ExportableReport and returns its bytes; format,
 * fileExtension and contentType identify this exporter to the code that picks exporters by format.
 */
package com.welvevel.attendance.report;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Component;

/**
 * An .xlsx sheet: the title row, a bold header row, then the rows. Numbers stay numeric cells so
 * they can be summed in the spreadsheet.
 */
@Component
public class ExcelReportExporter implements ReportExporter {

    @Override
    public ReportFormat format() {
        return ReportFormat.EXCEL;
    }

    @Override
    public String fileExtension() {
        return "xlsx";
    }

    @Override
    public String contentType() {
        return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    }

    @Override
    public byte[] export(ExportableReport report) {
        // Both resources close when the block exits, and the workbook is written into the stream
        // before its bytes are taken.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("Report");
            sheet.createRow(0).createCell(0).setCellValue(report.title());

            Font bold = workbook.createFont();
            bold.setBold(true);
            // A single style is created once and shared by every header cell, rather than one per
            // cell.
            CellStyle headerStyle = workbook.createCellStyle();
            headerStyle.setFont(bold);
            Row headerRow = sheet.createRow(1);
            for (int i = 0; i < report.headers().size(); i++) {
                headerRow.createCell(i).setCellValue(report.headers().get(i));
                headerRow.getCell(i).setCellStyle(headerStyle);
            }

            for (int r = 0; r < report.rows().size(); r++) {
                // Data starts at sheet row 2, below the title in row 0 and the headers in row 1;
                // for example, the third data row (r = 2) lands in sheet row 4.
                Row row = sheet.createRow(r + 2);
                List<Object> values = report.rows().get(r);
                for (int i = 0; i < values.size(); i++) {
                    // Any Number becomes a double cell, so a Long count of 12 is stored as 12.0.
                    // Every other value becomes text through String.valueOf, so a null appears as
                    // "null".
                    if (values.get(i) instanceof Number number) {
                        row.createCell(i).setCellValue(number.doubleValue());
                    } else {
                        row.createCell(i).setCellValue(String.valueOf(values.get(i)));
                    }
                }
            }
            workbook.write(out);
            return out.toByteArray();
        } catch (IOException ex) {
            // The IOException is wrapped in an unchecked exception, so callers need not handle it.
            throw new IllegalStateException("Could not write the Excel report", ex);
        }
    }
}
