package com.velronia.commons.gui.table;

import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Hashtable;

import javax.swing.JTable;

public class TablePrinter implements Printable {
    private JTable table;
    private int startRow = 0;
    private int startColumn = 0;
    private int firstColumn = 0;
    /**
     * 0 = idle, 1 = printing, 2 = all rows and columns have been printed.
     */
    private int printState = STATE_IDLE;

    public static final int STATE_IDLE = 0;
    public static final int STATE_PRINTING = 1;

    private int currentRow = 0;
    private int rowLastColumn = 0;
    private int pageLastColumn = 0;

    private double[] columnWidths = null;

    private Font titleFont;
    private Font subtitleFont;
    private Font footerFont;
    private Font tableFont;
    private String title;
    private String subtitle;
    private String footerText;
    private boolean striped;
    private boolean showFooter;
    private int orientation;

    /**
     * Padding added to each column width.
     */
    private static final int PADDING = 5;

    // ====== Even though the names are labeled "Row", they are actually page of
    //        rows and columns. For instance, if we have four pages in total and
    //        each one of them is consists of a row page and column page, the
    //        numbering scheme would go as follows: 1.1, 1.2, 2.1, 2.2.
    private int rowPage = 1;
    private int columnPage = 1;
    private static final int FIRST_PAGE = 1;

    private double cursorY = 0;
    private double lastColumnY = 0;

    private int[] rowHeights;

    PrintListener listener;

    private String cellText(Object value) {
        return value == null ? unnamed.StringDecoder.decode("") : " " + value.toString() + " ";
    }

    private void drawCenteredLine(Graphics g, Font font, double startY, double width, String string) {
        FontMetrics fontMetrics = g.getFontMetrics(font);
        double startX = fontMetrics.stringWidth(string);
        double height = fontMetrics.getHeight();
        startX = (width / 2) - (startX / 2);
        g.setFont(font);
        g.drawString(string, (int) startX, (int) height);
        cursorY = (int) (startY - (height + height));
    }

    /**
     * Constructor.
     */
    public TablePrinter(PrintListener listener) {
        this.listener = listener;
    }

    /**
     * Draws the column headers that fit on the current page.
     *
     * @param pageCursorY
     *            y cordinate of the page.
     */
    private void drawHeaderRow(Graphics g, int columns, double pageWidth, double pageCursorY) {
        double captionY = 0;
        double lastColumnWidth = 0;
        g.setFont(tableFont);

        if (rowPage == FIRST_PAGE && columnPage > FIRST_PAGE) {
            // ===== First row of pages, but not its first column page
            cursorY = pageCursorY - measureTitleBlockHeight(g);
        }

        for (int col = startColumn; col < columns; col++) {
            String text = cellText(table.getColumnModel().getColumn(col).getHeaderValue());
            lastColumnWidth = columnWidths[col];
            if (pageWidth - (lastColumnWidth + 1) <= 0) {
                // ==== Is there enough space on this page to fit this column?
                // FALSE: indacates there is not enough space on this page
                if (columnPage == FIRST_PAGE && rowPage == FIRST_PAGE) {
                    lastColumnY = cursorY - measureLineHeight(g, tableFont);
                }
                break;
            }

            pageWidth -= lastColumnWidth + 1;
            pageLastColumn = col;

            // ==== Draw the header background
            g.setColor(Color.BLACK);
            g.fillRect((int) captionY, (int) (pageCursorY - cursorY + measureLineHeight(g, tableFont) - measureAscent(g, tableFont)), (int) columnWidths[col],
                    (int) measureLineHeight(g, tableFont));

            // ==== Draw the header text
            g.setColor(Color.white);
            g.drawString(text, (int) captionY, (int) (pageCursorY - cursorY + measureLineHeight(g, tableFont)));
            captionY += columnWidths[col] + 1;
            g.setColor(Color.black);
            if (columnPage == 1 && rowPage == 1 && col == columns - 1) {
                // ==== If this is the last column, remember the position
                // for future reference
                lastColumnY = cursorY - measureLineHeight(g, tableFont);
            }
        }

        if (pageLastColumn == columns - 1) {
            startColumn = 0;
        } else {
            startColumn = pageLastColumn + 1;
        }

        cursorY -= (measureLineHeight(g, tableFont) + measureTextHeight(g, tableFont));
    }

    @Override
    public int print(Graphics g, PageFormat pageFormat, int pageNum) {

        this.rowHeights = new int[ table.getRowCount() ];
        computeRowHeights(g);

        Graphics2D g2 = (Graphics2D) g;
        g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

        int rows = table.getRowCount();
        int columns = table.getColumnCount();
        double height = pageFormat.getImageableHeight();
        double width = pageFormat.getImageableWidth();

        if (printState == STATE_IDLE) {
            printState = STATE_PRINTING;
            return PAGE_EXISTS;
        }


        if ( listener != null ) {
            listener.pageStarted( columnPage * rowPage );
        }

        drawPageHeader(g, height - measureTextHeight(g, tableFont), width, rows, columns);

        int result = PAGE_EXISTS;

        if (printState == 2) {
            result = NO_SUCH_PAGE;

            if ( listener != null ) {
                listener.printFinished();
            }
        }

        return result;
    }

    private void computeRowHeights(Graphics g) {
        if ( this.columnWidths == null ) {
            this.columnWidths = computeColumnWidths(20, tableFont, g);
        }

        AttributedString paragraph = null;
        Hashtable map = new Hashtable();
        map.put(TextAttribute.FONT, tableFont);

        AttributedCharacterIterator paragraphIterator = null;
        int paragraphStart;
        int paragraphEnd;

        double docHeight = 0;

        for( int row = 0; row < rowHeights.length; row++ ) {
            for( int col = 0; col < columnWidths.length; col++ ) {
                String text = cellText( table.getValueAt(row, col) );
                paragraph = new AttributedString( text, map );

                // === Start with the first line
                paragraphIterator = paragraph.getIterator();
                paragraphStart = paragraphIterator.getBeginIndex();
                paragraphEnd = paragraphIterator.getEndIndex();
                FontRenderContext frc = new FontRenderContext( null, false, false);

                // === Obtain the width of the drawing area
                float wrappingWidth = (new Dimension((int) this.columnWidths[ col ], 0)).width;

                // === This object is used to compute layout information
                LineBreakMeasurer lineMeasurer = new LineBreakMeasurer( paragraphIterator, frc);
                lineMeasurer.setPosition( paragraphStart );

                // === Separately wrap each manually-defined line of text
                while( lineMeasurer.getPosition() < paragraphEnd ) {
                    // === Obtain the layout containing one line of text that
                    // fits within the wrapping width
                    TextLayout layout = lineMeasurer.nextLayout( wrappingWidth );
                    docHeight += layout.getAscent();
                    docHeight += layout.getDescent() + layout.getLeading();
                }

                if ( this.rowHeights[row] < docHeight ) {
                    this.rowHeights[row] = (int)Math.ceil( docHeight );
                }

                docHeight = 0;
            }
        }
    }

    /**
     * This method obtains column widths from the headers and the first rows.
     *
     * @param numberOfRow
     *            number of rows to scan.
     */
    private double[] computeColumnWidths(int numberOfRow, Font font, Graphics g) {
        int columns = table.getColumnCount();
        int rows = table.getRowCount();
        double[] result = new double[columns];
        if (rows < numberOfRow) {
            numberOfRow = rows;
        }

        FontMetrics fontMetrics = g.getFontMetrics(font);
        String s = "";

        for (int i = 0; i < columns; i++) {
            try {
                s = table.getColumnModel().getColumn(i).getHeaderValue().toString();
                if (result[i] < fontMetrics.stringWidth(s)) {
                    result[i] = fontMetrics.stringWidth(s);
                }
            } catch (NullPointerException e) {
                // Just ignore; if the header column is null, just do not print it
            }
        }

        // === Scan for columns
         for (int r = 0; r < numberOfRow; r++) {
            for (int c = 0; c < columns; c++) {
                s = cellText(table.getValueAt(r, c));
                if (result[c] < fontMetrics.stringWidth(s)) {
                    result[c] = fontMetrics.stringWidth(s);
                }
            }
        }

        for (int a = 0; a < result.length; a++) {
            result[a] += PADDING;
            LoggingFW.log(10000, this, new StringBuilder(unnamed.StringDecoder.decode("")).append(a).append(unnamed.StringDecoder.decode("")).append(result[a]).toString());
        }

        return result;
    }


    /**
     * @param pageCursorY
     *            y cordinate of the page.
     * @param rowPage
     *            row page number.
     * @param columnPage
     *            column page number.
     */
    private void drawPageNumber(Graphics g, double pageCursorY, int rowPage, int columnPage, double pageWidth) {
        double s = measureTextHeight(g, tableFont);

        g.drawString(new StringBuilder(unnamed.StringDecoder.decode("")).append(rowPage).append("").append(columnPage).toString(), (int) Math.round(pageWidth / 2),
                (int) (pageCursorY + 5));
    }

    private double measureAscent(Graphics g, Font font) {
        return g.getFontMetrics(font).getAscent();
    }

    private int measureTitleBlockHeight(Graphics g) {
        double returnValue = g.getFontMetrics(this.titleFont).getHeight();

        if (showFooter) {
            FontMetrics footer = g.getFontMetrics(footerFont);
            returnValue += returnValue + (g.getFontMetrics(this.subtitleFont).getHeight() + footer.getHeight());
        } else {
            returnValue += returnValue;
        }

        return (int) returnValue;
    }

    private void drawCell(Graphics g, String string, int width, int height, int cursorY, int cursorX, int rowNumber) {
        AttributedString paragraph = null;
        // ==== The following map contains the "Attributes" for the string
        Hashtable<AttributedCharacterIterator.Attribute, Object> map = new Hashtable<AttributedCharacterIterator.Attribute, Object>();
        // ==== Add the font type to the map
        map.put(TextAttribute.FONT, tableFont);

        // ==== This holds the string to be iterated on
        paragraph = new AttributedString( (string == null || string.length() == 0 ? " " : string), map);

        // ==== Create the corresponding character iterator
        AttributedCharacterIterator paragraphIterator = paragraph.getIterator();
        int paragraphStart = paragraphIterator.getBeginIndex();
        int paragraphEnd = paragraphIterator.getEndIndex();

        FontRenderContext frc = ((Graphics2D) g).getFontRenderContext();

        // === Obtain the width of the drawing area
        float wrappingWidth = new Dimension(width, height).width;
        float drawPosY = cursorY;

        // === This object is used to compute layout information
        LineBreakMeasurer lineMeasurer = new LineBreakMeasurer( paragraphIterator, frc);
        lineMeasurer.setPosition( paragraphStart );

        // === Draw the cell background
        Color color = Color.WHITE;
        if (striped) {
            if( rowNumber == 0 || rowNumber % 2 == 0 ) {
                color = Color.LIGHT_GRAY;
            }
        }
        g.setColor(color);
        g.fillRect(cursorX, cursorY, width, rowHeights[rowNumber]);
        g.setColor(Color.BLACK);

        // === Separately wrap each manually-defined line of text
        while( lineMeasurer.getPosition() < paragraphEnd ) {

            // === Obtain the layout containing one line of text that
            // fits within the wrapping width
            TextLayout layout = lineMeasurer.nextLayout( wrappingWidth );

            // === Move y to the base line of the upcoming line of text
            drawPosY += layout.getAscent();

            // === Render the text in the rendering device
            layout.draw( (Graphics2D) g, cursorX, drawPosY);

            // === Move y down to the descent line of the layout
            drawPosY += layout.getDescent() + layout.getLeading();
        }
    }

    private double measureLineHeight(Graphics g, Font font) {
        return g.getFontMetrics(font).getHeight();
    }


    private void runPrintJob() {
        PrinterJob printJob;
        PageFormat pageFormat = null;
        Paper p = null;

        printJob = PrinterJob.getPrinterJob();

        if ( listener != null ) {
            listener.printStarting();
        }
        try {
            if (!printJob.printDialog()) {
                // ==== User canceled the print request
                return;
            }

            if ( listener != null ) {
                listener.printConfirmed();
            }

            pageFormat = printJob.defaultPage();
            p = pageFormat.getPaper();

            LoggingFW.log(10000, this, new StringBuilder(unnamed.StringDecoder.decode("")).append(p.getImageableX()).toString());
            LoggingFW.log(10000, this, new StringBuilder(unnamed.StringDecoder.decode("")).append(p.getImageableY()).toString());
            LoggingFW.log(10000, this, new StringBuilder(unnamed.StringDecoder.decode("")).append(p.getImageableWidth()).toString());
            LoggingFW.log(10000, this, new StringBuilder(unnamed.StringDecoder.decode("")).append(p.getImageableHeight()).toString());
            LoggingFW.log(10000, this, new StringBuilder(unnamed.StringDecoder.decode("")).append(p.getWidth()).toString());
            LoggingFW.log(10000, this, new StringBuilder(unnamed.StringDecoder.decode("")).append(p.getHeight()).toString());

            /*
             * Java uses 72 points per inch, so 36 points give a half-inch margin on each side.
             */
            p.setImageableArea(36, 36, p.getWidth() - 72, p.getHeight() - 72);

            LoggingFW.log(10000, this, new StringBuilder(unnamed.StringDecoder.decode("")).append(p.getImageableX()).toString());
            LoggingFW.log(10000, this, new StringBuilder(unnamed.StringDecoder.decode("")).append(p.getImageableY()).toString());
            LoggingFW.log(10000, this, new StringBuilder(unnamed.StringDecoder.decode("")).append(p.getImageableWidth()).toString());
            LoggingFW.log(10000, this, new StringBuilder(unnamed.StringDecoder.decode("")).append(p.getImageableHeight()).toString());
            LoggingFW.log(10000, this, new StringBuilder(unnamed.StringDecoder.decode("")).append(p.getWidth()).toString());
            LoggingFW.log(10000, this, new StringBuilder(unnamed.StringDecoder.decode("")).append(p.getHeight()).toString());

            pageFormat.setPaper(p);
            pageFormat.setOrientation(this.orientation);
            printJob.setPrintable(this, pageFormat);
            printJob.print();
        } catch (PrinterException printException) {
            return;
        }
    }

    private double measureTextHeight(Graphics g, Font font) {
        return measureLineHeight(g, font);
    }

    /**
     * Draws the subtitle followed by each line of the footer text.
     *
     * @param pageCursorY
     *            y cordinate of the page.
     */
    private void drawTitleBlock(Graphics g, Font subTitleFont, Font littleFont, String subTitle, String footer, double pageCursorY) {
        double subTitleHeight = g.getFontMetrics(subTitleFont).getHeight();
        double footerHeight = g.getFontMetrics(littleFont).getHeight();

        g.setFont(subTitleFont);
        g.drawString(subTitle, 0, (int) (pageCursorY - cursorY));
        cursorY = (int) (cursorY - subTitleHeight);

        g.setFont(littleFont);
        LineNumberReader lnr = new LineNumberReader( new StringReader(footer) );
        String line = null;
        boolean problem = false;
        int lineNum = 0;
        IOException ex = null;

        do {
            if ( problem ) {
                LoggingFW.log( 40000, this, ex.getMessage());
                problem = false;
                continue;
            }
            try {
                line = lnr.readLine();
                if ( line != null ) {
                    g.drawString( line, 0, (int) (pageCursorY - cursorY + (footerHeight*lineNum)));
                    lineNum++;
                } else {
                    break;
                }
            } catch ( IOException exx ) {
                problem = true;
                ex = exx;
            }
        } while ( true );

        cursorY = (int) (cursorY - (footerHeight*lineNum));
    }

    public void configure(
            JTable table, Font titleFont, Font subTitleFont, Font littleFont, Font tableFont, String title, String subTitle, String footer,
            boolean stripped, boolean showFooter, int orientation ) {
        this.table = table;
        this.titleFont = titleFont;
        this.subtitleFont = subTitleFont;
        this.footerFont = littleFont;
        this.tableFont = tableFont;
        this.title = title;
        this.subtitle = subTitle;
        this.footerText = footer;
        this.striped = stripped;
        this.showFooter = showFooter;
        this.orientation = orientation;
        runPrintJob();
    }


    private void drawPageHeader(Graphics g, double pageHeight, double pageWidth, int rows, int columns) {
        if (rowPage == FIRST_PAGE && columnPage == FIRST_PAGE) {
            // === The header only needs to show up in the first page.
            drawCenteredLine(g, titleFont, pageHeight, pageWidth, title);
            if ( showFooter ) {
                drawTitleBlock(g,subtitleFont,footerFont,subtitle,footerText,pageHeight);
            }
        }

        drawRows(g, rows, columns, pageWidth, pageHeight);
    }

    private void drawRows(Graphics g, int rows, int columns, double pageWidth, double pageHeight) {
        double pageLeft = pageWidth;
        double pageBottom = pageHeight;
        double cursorX = 0;
        double lineHeight = measureLineHeight(g, tableFont);
        double rowCursorY;
        String text;

        drawHeaderRow(g, columns, pageWidth, pageHeight);

        rowCursorY = pageHeight - cursorY;
        pageBottom = cursorY;
        if (rowPage == FIRST_PAGE) {
            pageBottom = lastColumnY;
            rowCursorY = pageHeight - lastColumnY;
        }

        int column;
        g.setFont(tableFont);
        for (int row = startRow; row < rows; row++) {
            pageBottom -= rowHeights[row];
            pageLeft = pageWidth;
            if (!(pageBottom > 0 && pageBottom > lineHeight && pageBottom > pageBottom - measureTextHeight(g, tableFont))) {
                // ==== Is there room for the next row?
                // FALSE: There is no more space for the next row; set
                // printState to idle and run a fresh print request.
                printState = STATE_IDLE;
                break;
            }

            currentRow = row;
            column = firstColumn;

            if (rowPage == FIRST_PAGE) {
                if (row == 0) {
                    rowCursorY += measureLineHeight(g, tableFont);
                }
            }

            cursorX = 0;

            for (column = firstColumn; column < columns; column++) {
                text = cellText(table.getValueAt(row, column));
                pageLeft -= columnWidths[column] + 1;

                if (!(pageLeft > 0)) {
                    // ==== Is there enough space on this page to fit this
                    // column?
                    // FALSE: there is not enough space on this page
                    break;
                }

                drawCell(g, text, (int) columnWidths[column], 0, (int) rowCursorY, (int) cursorX, row);

                cursorX += columnWidths[column] + 1;
                rowLastColumn = column;
            }
            
            rowCursorY += rowHeights[row];
        }

        drawPageNumber(g, pageHeight, rowPage, columnPage, pageWidth);

        printState = STATE_IDLE;
        if (rowLastColumn == columns - 1 && currentRow == rows - 1) {
            // ==== Everything has been printed
            printState = 2;
        } else if (rowLastColumn == columns - 1) {
            // ==== Reached the bottom-right corner of a page
            startRow = currentRow + 1;
            firstColumn = 0;
            rowPage++;
            columnPage = FIRST_PAGE;
        } else {
            // ==== Reached the right-most side of the page
            columnPage++;
            firstColumn = rowLastColumn + 1;
        }

        cursorY = pageHeight;
    }

}
