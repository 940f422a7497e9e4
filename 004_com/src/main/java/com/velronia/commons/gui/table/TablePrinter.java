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

import unnamed.StringDecoder;

public class TablePrinter implements Printable {

	private int printState;  // 0 = page not started, 1 = drawing, 2 = done

	private String subtitle;

	private static final int MODE_FIT = 1;

	/** The title font. */
	private Font titleFont;

	/** The title. */
	private String title;

	/**
	 * Font for the table body.
	 */
	private Font bodyFont;

	/**
	 * Widths of the columns.
	 */
	private double columnWidths[];

	/**
	 * Index of the current column block within the current pass.
	 */
	private int rowBlock;

	/**
	 * Last row drawn on the current page.
	 */
	private int lastRow;

	/**
	 * Last body column drawn on the current page.
	 */
	private int lastColumn;

	public static final int PAGE_MODE = 1;

	/**
	 * Last header column drawn on the current page.
	 */
	private int lastDrawnColumn;

	/**
	 * Index of the current pass over the rows.
	 */
	private int pass;

	/**
	 * Bottom of the header row, useful in paginating columns.
	 */
	private double headerBottom;

	public static final int NORMAL_MODE = 0;

	/**
	 * First row to draw on the next page.
	 */
	private int startRow = 0;

	/**
	 * First header column to draw on the next page. Moves right as necessary.
	 */
	private int startColumn = 0;

	/**
	 * First body column to draw on the next page.
	 */
	private int rowStartColumn = 0;

	/**
	 * If true, we'll allow printing of subtitle and notes.
	 */
	private boolean showNotes;

	/**
	 * User notes.
	 */
	private String notes;

	/**
	 * The height of the tallest cell per row.
	 */
	private int rowHeights[];

	/**
	 * The font used in the notes section.
	 */
	private Font notesFont;

	PrintListener listener;

	/**
	 * Whether we print the report in portrait or landscape orientation.
	 * PageFormat.PORTRAIT or PageFormat.LANDSCAPE
	 */
	private int orientation;

	/**
	 * The font used in the subtitle section.
	 */
	private Font subtitleFont;

	private double yPosition;

	/**
	 * The reference to the Jtable being printed.
	 */
	private JTable table;

	/**
	 * Extra points added to each column width.
	 */
	private static final int CELL_PADDING = 5;

	/**
	 * If true, we print alternate rows in gray so it's easy to find the
	 * matching rows.
	 */
	private boolean stripedRows;

	/**
	 * Prints the table, page by page.
	 * 
	 * @param g
	 *            graphics for the current page.
	 * @param pageFormat
	 *            PageFormat
	 * @return int literal that indicates if a page was printed or not
	 */
	@Override
	public int print(Graphics g, PageFormat pageFormat, int rowIndex) {

		// Compute the height (in pixels) of the tallest cell per row.
		rowHeights = new int[table.getRowCount()];
		computeRowHeights(g);

		// Translate graphics to match the printable_area's origin.
		Graphics2D g2d = (Graphics2D) g;
		g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

		// Before starting, let's set up everything.
		int rowCount = table.getRowCount();
		int columnCount = table.getColumnCount();
		double imageableHeight = pageFormat.getImageableHeight();
		double imageableWidth = pageFormat.getImageableWidth();

		
		// The first call for a page only reports that it exists; nothing is drawn.
		if ( printState == 0 ) {
			printState = 1;
			return Printable.PAGE_EXISTS; 
		}
		
		if (listener != null)
			listener.onPageStarted(rowBlock * pass);

		drawPage(g2d, imageableHeight - getTextHeight(g2d, bodyFont), imageableWidth, rowCount, columnCount);

		if ( printState == 2 ) {
			if (listener != null)
				listener.onPrintFinished();
			return Printable.NO_SUCH_PAGE;
		} else {
			// Okay, we're done with this page. We send a signal to the printer
			// telling it that we printed a page.
			return Printable.PAGE_EXISTS;
		}
	}

	/**
	 * Drawing the page is always done by drawing the header first, and then the
	 * rows.
	 * 
	 * @param g2d
	 * @param imageableHeight
	 * @param imageableWidth
	 * @param rowCount
	 * @param columnCount
	 */
	private void drawPage(Graphics g2d, double imageableHeight, double imageableWidth, int rowCount, int columnCount) {

		// If we're on the first block, we print the Title and the body. For the
		// rest, we only print the body.
		if (rowBlock == 1 && pass == 1) {
			drawCenteredTitle(g2d, titleFont, imageableHeight, imageableWidth, title);
			if ( showNotes ) {
				drawTitleAndNotes(g2d, subtitleFont, notesFont, subtitle, notes, imageableHeight);
			}
		}		
		
		// Now print the body.
		drawRows(g2d, rowCount, columnCount, imageableWidth, imageableHeight);
	}

	/**
	 * Draws the subtitle and the notes below the title.
	 * 
	 * @param g2d
	 * @param subtitleFont
	 * @param notesFont
	 * @param subtitle
	 * @param notes
	 * @param h
	 */
	private void drawTitleAndNotes(Graphics g2d, Font subtitleFont, Font notesFont, String subtitle, String notes, double h) {
		double notesHeight;
		double subtitleHeight;
		
		subtitleHeight = g2d.getFontMetrics(subtitleFont).getHeight();
		notesHeight = g2d.getFontMetrics(notesFont).getHeight();
		
		g2d.setFont(subtitleFont);
		g2d.drawString( subtitle, 0, (int)(h - yPosition) );
		yPosition = (int)(yPosition - subtitleHeight);
		
		g2d.setFont(notesFont);
		LineNumberReader in = new LineNumberReader(new StringReader(notes));

		int notesLines = 0;
		while (true) {
			String st;
			try {
				st = in.readLine();
				if (st == null) {
					break;
				}
			} catch (IOException e1) {
				LoggingFW.log(40000, this, e1.getMessage());
				continue;
			}
			double y = (int) (h - yPosition + (notesLines * notesHeight));
			g2d.drawString(st, 0, (int) y);
			notesLines++;
		}
		yPosition = (int) (yPosition - notesHeight * notesLines);
		
	}
	
private void drawRows(Graphics g, int rowCount, int colCount, double pageWidth, double pageHeight) {
		
		double remainingWidth = pageWidth;  // The horizontal width that remains unused. Decrease it as we draw cells.
		double remainingHeight; // The vertical space that remains unused in a page. Decrease it as we draw rows.
		double currentX = 0; // The horizontal position where we draw the next cell.
		double currentY; // The vertical position where we'll draw the cell.

		// Get this handy reference to the height of the current font.
		double lineHeight = getFontHeight(g, bodyFont);

		// First, print out the header row.
		drawHeaderRow(g, colCount, pageWidth, pageHeight);		

		// Change vertical space for pass #1, either because we started a new
		// page, or we added a row.
		currentY = pageHeight - yPosition;
		remainingHeight = yPosition;
		if (pass == 1) {
			remainingHeight = headerBottom;
			currentY = pageHeight - headerBottom;
		}

		// Now we're ready to print the body.
		g.setFont(bodyFont);
		
		for ( int rowIndex =startRow; rowIndex < rowCount; rowIndex++ ) {
			
			remainingHeight -= (rowHeights[rowIndex]);
			remainingWidth = pageWidth;    // We start with full page width.

			if ( remainingHeight > 0 
					&& remainingHeight > lineHeight
					&& remainingHeight > (remainingHeight - 
							getTextHeight(g, bodyFont) ) ) {
				
				lastRow = rowIndex;
				
				// The very first row of the first pass starts one line lower.
				if (pass == 1 && rowIndex == 0) {
					currentY += getFontHeight(g, bodyFont);
				}

				// Okay, let's draw the row.
				currentX = 0.0;
				for (int columnIndex = rowStartColumn; columnIndex < colCount; columnIndex++) {
					// First get the text for this cell.
					String cellText;
					Object value = table.getValueAt(rowIndex, columnIndex);
					cellText = toCellText(value);

					// Now decrement the space in the current column block that
					// remains to be printed, and if we can't print the current
					// column group, move to the next column group.
					remainingWidth -= (columnWidths[columnIndex] + 1.0);
					if (remainingWidth > 0) {
						// This will just draw the text. Never mind size of
						// cells.
						drawCell(g, cellText, (int) columnWidths[columnIndex], 0, (int) currentY, (int) currentX, rowIndex);
						currentX += columnWidths[columnIndex] + 1.0;
						lastColumn = columnIndex;
					} else {
						break;
					}
				}

				// We're ready to move down to the next row.
				currentY += rowHeights[rowIndex];
			} else {
				// The page is full.
				break;
			}
		}

		drawPageNumber(g, pageHeight, pass, rowBlock, pageWidth);
		
		// We're done. Just update housekeeping numbers and return an
		// indicator as to whether we're done.
		printState = 0;
		if ( lastColumn == colCount - 1 && lastRow == rowCount - 1 ) {
			printState = 2;
		} else {
			if (lastColumn == colCount -1) {
				// We'll start at a new row and at the very first column (which is zero)
				startRow = lastRow + 1;
				rowStartColumn = 0;
				pass ++;
				rowBlock = 1;
			} else {
				rowBlock ++;
				rowStartColumn = lastColumn + 1;
			}
		}
		
		yPosition = pageHeight;
	}
	
	/**
	 * Draws the page number below the body, centered.
	 * @param g
	 * @param pageHeight
	 * @param pass
	 * @param rowBlock
	 * @param pageWidth
	 */
	private void drawPageNumber(Graphics g, double pageHeight, int pass, int rowBlock, double pageWidth) {
		
		double textHeight = getTextHeight(g, bodyFont);
		int textWidth = 0;
		int halfway = (int) Math.round(pageWidth / 2.0);
		g.drawString(StringDecoder.decode("") + pass + "" + rowBlock, halfway + textWidth, (int)(pageHeight + CELL_PADDING ));
	    
	}

	/**
	 * Computes the height of the tallest cell in each row, thus determining the
	 * top-to-top height of the row so the printer can figure out where to start
	 * the next row, and where to start a new page (if needed).
	 * 
	 * @param g
	 *            graphics object for page-specific drawing
	 */
	private void computeRowHeights(Graphics g) {
		
		// Column widths are computed once, from the first 20 rows.
		if (columnWidths == null) {
			columnWidths = computeColumnWidths(20, bodyFont, g);
		}		
		
		// Start the attributes for the UI.
		Hashtable<AttributedCharacterIterator.Attribute,Font> map = new Hashtable<AttributedCharacterIterator.Attribute,Font>();
		map.put(TextAttribute.FONT, bodyFont);
		double y = 0.0;
		
		// Figure out the line break for each row in the table.
		for (int rowIndex = 0; rowIndex < rowHeights.length; rowIndex++) {

			// Start printing with first column.
			for (int columnIndex = 0; columnIndex < columnWidths.length; columnIndex++) {

				// Construct a paragraph for the cell.
				String cellText = toCellText(this.table.getValueAt(rowIndex, columnIndex));

				// Start the iterator.
				AttributedCharacterIterator paragraph = new AttributedString(cellText, map).getIterator();
				int paragraphStart = paragraph.getBeginIndex();
				int paragraphEnd = paragraph.getEndIndex();
				FontRenderContext frc = new FontRenderContext(null, false, false);
				LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(paragraph, frc);

				// Set break width to cell width.
				float breakWidth = (int) (new Dimension((int) (columnWidths[columnIndex]), 0)).width;
				lineMeasurer.setPosition(paragraphStart);
				while (lineMeasurer.getPosition() < paragraphEnd) {
					TextLayout textLayout = lineMeasurer.nextLayout(breakWidth);
					y += textLayout.getAscent();
					y += textLayout.getDescent() + textLayout.getLeading();
				}

				// Increase the height of this row if the latest output is
				// taller than the other row cells.
				if (rowHeights[rowIndex] < y) {
					rowHeights[rowIndex] = (int) Math.ceil(y);
				}

				// Reset height.
				y = 0;
			}
		}
	}
	
	/**
	 * Returns the height of the title section on top of the first page.
	 * @param g
	 * @return
	 */
	private int computeHeaderHeight(Graphics g) {
		
		// Grab the line height for the title font.
	    double lineHeight;
		double notesHeight;
		double subtitleHeight;
		
	    lineHeight = g.getFontMetrics(titleFont).getHeight();
	    if ( showNotes ) {
			subtitleHeight = g.getFontMetrics(subtitleFont).getHeight();
			notesHeight = g.getFontMetrics(notesFont).getHeight();
			return (int)(lineHeight + lineHeight + subtitleHeight + notesHeight);
	    } else {
			return (int)(lineHeight + lineHeight);
	    }
	}
	
	/**
	 * Using text layout and rendering support, we can print
	 * multiple-lines in a cell, and even print fonts with different sizes and
	 * styles.
	 * 
	 * @param g
	 * @param cellText
	 * @param width
	 * @param height
	 * @param y
	 * @param x
	 * @param rowIndex
	 */
	private void drawCell(Graphics g, String cellText, int width, int height, int y, int x, int rowIndex) {

		// The cell text is laid out in bodyFont.
		Hashtable<AttributedCharacterIterator.Attribute,Font> map = new Hashtable<AttributedCharacterIterator.Attribute,Font>();
		map.put(TextAttribute.FONT, bodyFont);

		// An empty cell still gets a blank so its background is painted.
		if (cellText == null || cellText.length() == 0) {
			cellText = " ";
		}

		AttributedCharacterIterator paragraph = new AttributedString(cellText, map).getIterator();
		int paragraphStart = paragraph.getBeginIndex();
		int paragraphEnd = paragraph.getEndIndex();
		FontRenderContext frc = ((Graphics2D) g).getFontRenderContext();
		LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(paragraph, frc);
		float x0 = x;
		float y0 = y;

		// Set break width to cell width.
		float breakWidth = (int) (new Dimension(width, height)).width;
		lineMeasurer.setPosition(paragraphStart);

		Color c = Color.WHITE;
		if ( stripedRows ) {
			if ( rowIndex == 0 || rowIndex % 2 == 0 )
				c = Color.LIGHT_GRAY;
		}
		
		g.setColor(c);
		g.fillRect(x, y, width, rowHeights[rowIndex]);
		g.setColor(Color.BLACK);

		// Start printing.
		while (lineMeasurer.getPosition() < paragraphEnd) {
			TextLayout textLayout = lineMeasurer.nextLayout(breakWidth);
			y0 += textLayout.getAscent();
			textLayout.draw((Graphics2D) g, x0, y0);
			y0 += textLayout.getDescent() + textLayout.getLeading();
		}

	}
	
	/**
	 * Delegator method that let's you initialize and start the print job.
	 * 
	 * @param table
	 * @param titleFont
	 * @param bodyFont
	 * @param title
	 * @param notesFont
	 * @param showNotes
	 */
	public void configure(JTable table, Font titleFont, Font subtitleFont, Font notesFont, Font bodyFont, String title, String subtitle, String notes, boolean stripedRows, boolean showNotes, int orientation) {

		this.table = table;
		this.titleFont = titleFont;
		this.subtitleFont = subtitleFont;
		this.notesFont = notesFont;
		this.bodyFont = bodyFont;
		this.title = title;
		this.subtitle = subtitle;
		this.notes = notes;
		this.stripedRows = stripedRows;
		this.showNotes = showNotes;
		this.orientation = orientation;

		startPrintJob();
	}
	
	private double getFontHeight(Graphics g, Font font) {
		double lineHeight = g.getFontMetrics(font).getHeight();
		return lineHeight;
	}

	private double getTextHeight(Graphics g, Font font) {
		double textHeight = getFontHeight(g,font);
		return textHeight;
	}
	
	public TablePrinter (PrintListener listener) {
		rowStartColumn = 0;
		printState = 0;
		lastRow = 0;
		lastColumn = 0;
		lastDrawnColumn = 0;
		pass = 1;
		rowBlock = 1;
		columnWidths = null;
		yPosition = 0;
		headerBottom = 0;
		this.listener = listener;
	}
	
	/**
	 * Draws the title centered at the top of the page.
	 * @param g
	 * @param font
	 * @param imageableHeight
	 * @param imageableWidth
	 * @param text
	 */
	private void drawCenteredTitle(Graphics g, Font font, double imageableHeight, double imageableWidth, String text) {
		FontMetrics fm = g.getFontMetrics(font);
		double stringWidth = fm.stringWidth(text);
		double lineHeight = fm.getHeight();
		double x = (imageableWidth / 2) - (stringWidth / 2);
		double y = lineHeight;
		g.setFont(font);
		g.drawString( text, (int)x, (int)y );
		y += lineHeight;
		yPosition = (int)(imageableHeight - y);
	}

	/**
	 * Returns the cell value padded with a space on each side.
	 * 
	 * @param value
	 * @return String representation of the cell content
	 */
	private String toCellText(Object value) {

		String text;
		if (value == null) {
			return StringDecoder.decode("");
		} 
		
		text = " " + value.toString() + " ";
		return text;
	}
	
	/**
	 * Returns the space occupied by the given column as a function of looking 
	 * at the maxRows rows in the table and finding out which one of them 
	 * occupies the most space.
	 * <BR><BR>
	 * Also computes the widths corresponding other columns. 
	 * @param maxRows
	 * @param font
	 * @param g
	 */
	private double [] computeColumnWidths ( int maxRows, Font font, Graphics g ) {

		// Save these things in local variables so they don't have to be passed around.
		int columnCount = table.getColumnCount();
		int rowCount = table.getRowCount();
		
		// The columns' widths go into here:
		double widths[] = new double [ columnCount ];
		
		if ( rowCount < maxRows )
			maxRows = rowCount;
		
		FontMetrics fm = g.getFontMetrics(font);
		String msg = "";
		for ( int i = 0; i < columnCount; i ++ ) {
			try {
				msg = table.getColumnModel().getColumn( i ).getHeaderValue().toString();
				if ( widths[ i ] < fm.stringWidth(msg)) {
					widths[ i ] = fm.stringWidth(msg);
				}
			} catch (NullPointerException e1) {
				// Means that the column header value is null. Not a big deal.
			}
		}
		
		for ( int i = 0; i < maxRows; i ++ ) {
			for ( int j = 0; j < columnCount; j ++ ) {
					msg = toCellText(  table.getValueAt( i, j ) );
					if ( widths[ j ] < fm.stringWidth(msg)) {
						widths[ j ] = fm.stringWidth(msg);
					}
			}
		}
		
		// Add in some padding.
		for ( int i = 0; i < widths.length; i ++ ) {
			widths[ i ] += CELL_PADDING;
			LoggingFW.log(10000, this, StringDecoder.decode("") + i + StringDecoder.decode("") + widths[i]);
		}
		
		return widths;
	}
	
	/**
	 * Kicks off the printer job by popping up the dialog window that lets
	 * users configure the printing parameters.
	 */
	private void startPrintJob() {

        // get a PrinterJob
        PrinterJob job = PrinterJob.getPrinterJob ();

		if (listener != null) 
			listener.onPrintRequested();
			
        try {
            if (job.printDialog()) {
    			if (listener != null) 
    				listener.onPrintConfirmed();
                PageFormat pageFormat = job.defaultPage();
                Paper pap = pageFormat.getPaper();
                LoggingFW.log(10000, this, StringDecoder.decode("") + pap.getImageableX());
                LoggingFW.log(10000, this, StringDecoder.decode("") + pap.getImageableY());
                LoggingFW.log(10000, this, StringDecoder.decode("") + pap.getImageableWidth());
                LoggingFW.log(10000, this, StringDecoder.decode("") + pap.getImageableHeight());
                LoggingFW.log(10000, this, StringDecoder.decode("") + pap.getWidth());
                LoggingFW.log(10000, this, StringDecoder.decode("") + pap.getHeight());
                pap.setImageableArea(36, 36, pap.getWidth() - 72, pap.getHeight() - 72);
                LoggingFW.log(10000, this, StringDecoder.decode("") + pap.getImageableX());
                LoggingFW.log(10000, this, StringDecoder.decode("") + pap.getImageableY());
                LoggingFW.log(10000, this, StringDecoder.decode("") + pap.getImageableWidth());
                LoggingFW.log(10000, this, StringDecoder.decode("") + pap.getImageableHeight());
                LoggingFW.log(10000, this, StringDecoder.decode("") + pap.getWidth());
                LoggingFW.log(10000, this, StringDecoder.decode("") + pap.getHeight());
                pageFormat.setPaper(pap);
                pageFormat.setOrientation(orientation);
                job.setPrintable (this, pageFormat);
                job.print();
            } 
        }
        catch (PrinterException err) {
        	// Printing errors are ignored.
        }

	}
	
	/**
	 * Draws the row of column names on every page. Keeps track of how many
	 * columns it was able to draw at this time.
	 * 
	 * @param g
	 */
	private void drawHeaderRow(Graphics g, int colCount, double pageWidth, double pageHeight) {
		
		String txt;
		double x = 0;
		
        g.setFont(bodyFont);

        // On later column blocks of the first pass there is no title, so leave
        // the same space that the title section takes.
        if ( pass == 1 && rowBlock > 1 ) {
           yPosition = pageHeight - computeHeaderHeight(g);
        }

        for ( int i = startColumn; i < colCount; i ++ ) {
			// Stop once the next column no longer fits on the page.
			pageWidth -= (columnWidths[i] + 1.0);
			if ( pageWidth > 0 ) {
				
				// We drawing this column---increase counter to keep track of the last column we
				// were able to draw for this row.
                lastDrawnColumn = i;
				// Drawing column names in white on black header cells
				g.setColor(Color.BLACK);
				g.fillRect( (int)(x), (int)(pageHeight - yPosition + getFontHeight(g, bodyFont) - getFontAscent(g, bodyFont)), (int)(columnWidths[i]), (int)getFontHeight(g, bodyFont));
				g.setColor(Color.white);
				txt = toCellText(table.getColumnModel().getColumn(i).getHeaderValue());
				g.drawString(txt,(int)x, (int)(pageHeight - yPosition + getFontHeight(g, bodyFont)));
				x += columnWidths[i] + 1.0;
				g.setColor(Color.black);

				// If we're on the first page, then determine how much padding is left, after the last
				// row of headers have been printed.
			    if (rowBlock == 1 && pass == 1 && i == colCount - 1) {
				    headerBottom = yPosition - getFontHeight(g, bodyFont);
			    }
			} else {

				// Check if we've just started a new page. If so, set headerBottom, after
				// the last row that we could draw has been printed. 
			    if (rowBlock == 1 && pass == 1) {
				    headerBottom = yPosition - getFontHeight(g, bodyFont);
			    }
				break;
			}
		}
		
		// Remember which column the next page's header starts at.
		if ( lastDrawnColumn == colCount - 1) {
			startColumn = 0;
		} else {
			startColumn = lastDrawnColumn + 1;
		}

		// Get this ready for the next row, the body part.
		yPosition -= (getFontHeight(g, bodyFont) + getTextHeight(g, bodyFont));
	}
	
	// Returns the number of pixels above the baseline of text in this font
	private double getFontAscent ( Graphics g, Font font) {
	    FontMetrics metrics = g.getFontMetrics (font);
	    return metrics.getAscent ();
	}

}
