/*
 * Renders an ExportableReport as a PDF in memory and returns its bytes: a bold title paragraph,
 * then one table with a column for each header.
 */
package com.welvevel.attendance.report;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The title above a table of the headers and rows, on landscape A4 so eight columns fit.
 */
@Component
public class PdfReportExporter implements ReportExporter {

    @Override
    public ReportFormat format() {
        return ReportFormat.PDF;
    }

    @Override
    public String fileExtension() {
        return "pdf";
    }

    @Override
    public String contentType() {
        return "application/pdf";
    }

    @Override
    public byte[] export(ExportableReport report) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // rotate() swaps the A4 width and height, which gives a landscape page.
        Document document = new Document(PageSize.A4.rotate());
        PdfWriter.getInstance(document, out);
        document.open();

        Paragraph title = new Paragraph(report.title(), FontFactory.getFont(FontFactory.HELVETICA_BOLD, 14));
        title.setSpacingAfter(10);
        document.add(title);

        Font headerFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 9);
        Font cellFont = FontFactory.getFont(FontFactory.HELVETICA, 9);
        // Cells fill the table left to right and wrap after headers().size() cells, so each row
        // must hold one value per header to stay aligned.
        PdfPTable table = new PdfPTable(report.headers().size());
        table.setWidthPercentage(100);
        // The first row repeats as the header on every page the table spans.
        table.setHeaderRows(1);
        report.headers().forEach(header -> table.addCell(new PdfPCell(new Phrase(header, headerFont))));
        for (List<Object> row : report.rows()) {
            // Each value is printed as text through String.valueOf, so a null prints as "null".
            row.forEach(value -> table.addCell(new PdfPCell(new Phrase(String.valueOf(value), cellFont))));
        }
        document.add(table);
        // Closing the document finishes writing the PDF into the stream; bytes taken before this
        // point would form an incomplete file.
        document.close();
        return out.toByteArray();
    }
}
