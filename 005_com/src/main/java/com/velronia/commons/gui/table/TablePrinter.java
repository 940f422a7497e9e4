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

/**
 * A class that controls table printing.
 */
public class TablePrinter implements Printable {
	
	private static final int CELL_PADDING = 5;
	
	private int startColumn;      // Start from which column next time
	private int lastRowOnPage;    // Last header column drawn on the current page
	private int startRowOnPage = 0;   // First header column to draw on the next page
	private String title;         // Table title
	private boolean stripeRows;     
	private int orientation;
	private boolean showSubtitle;
	private int lastColumnPrinted;  // Last column printed
	private int[] rowHeights;     // Height of each row (pixels)
	private double currentY;      // Current margin on page
	private double headerBottomY;   // Bottom Y of header block

	private int startRow = 0;
	private static final int STATUS_IDLE = 1; // Double pass
	private String footer;
	public static final int STATUS_ACTIVE = 1; // Mid page
	private Font subtitleFont;
	private int pageNumber;
	private int printStatus;
	private Font footerFont;
	private Font titleFont;
	private int lastRowPrinted;
	PrintListener listener;
	private int pageRow;         // Horizontal page within the current band of rows
	private javax.swing.JTable table;
	private String subtitle;      // Further description of table
	public static final int STATUS_DONE = 0;	// Page done

	private Font bodyFont;

	private void drawPageNumber(Graphics g, double y, int pageNumber, int pageRow, double imageWidth) {
		getRowSpacing(g, bodyFont);
		String num=StringDecoder.xorDecode("")+pageNumber+""+pageRow;
		g.drawString(num,(int)(Math.round (imageWidth/2)), (int)(y + 5));
	}



	/**
	 * Constructor
	 */
	public TablePrinter(PrintListener listener) {

		// set defaults for these instance variables.
		startColumn = 0;
		printStatus = STATUS_DONE;
		lastRowPrinted = 0;
		lastColumnPrinted = 0;
		lastRowOnPage = 0;
		pageNumber = 1;
		pageRow = 1;
		columnWidths = null;
		currentY = 0;
		headerBottomY = 0;
		
		this.listener = listener;
	}

	/**
	 * Converts a cell value to the text printed in the cell.
	 */
	private String cellText(Object obj) {
		return obj == null ? StringDecoder.xorDecode("") : (" " + obj.toString() + " ");
	}

	/**
	 * Draw the column headers at the current Y position and
	 * move the current Y position below them.
	 */
	private void drawColumnHeaders(Graphics g, int rows, double x, double y) {
		double x1 = 0;
		int i;

		g.setFont(bodyFont);

		if ((pageNumber == 1) && (pageRow > 1)) {
			currentY = y - getHeaderHeight(g);
		}
		for (i=startRowOnPage;i<rows;i++) {
			if ((x -= columnWidths[i]+1) > 0) {

				lastRowOnPage = i;

				g.setColor(Color.BLACK);
				g.fillRect((int)x1,(int)(y-currentY+getFontHeight(g,bodyFont)-getFontAscent(g,bodyFont)),(int)columnWidths[i], (int)getFontHeight(g, bodyFont));

				g.setColor(Color.white);
				g.drawString(cellText(table.getColumnModel().getColumn(i).getHeaderValue()), 
						(int)x1, (int)(y-currentY+getFontHeight(g, bodyFont)));
				x1+=columnWidths[i]+1;

				g.setColor(Color.black);


				if((pageRow == 1) && (pageNumber == 1) && (i == rows-1)) {
					headerBottomY = currentY - getFontHeight(g, bodyFont);
				}
			}
			else {
				if ((pageRow == 1) && (pageNumber == 1)) {
					headerBottomY = currentY - getFontHeight(g, bodyFont);
				}
				break;
			}
		}
		if (lastRowOnPage == rows-1) {
			startRowOnPage = 0;
		}
		else {
			startRowOnPage = lastRowOnPage+1;
		}
		currentY -= getFontHeight(g, bodyFont)+getRowSpacing(g, bodyFont);
	}

	private double getRowSpacing(Graphics g, Font font) {
		//Gap between the lines
		return getFontHeight(g, font);
	}

	/**
	 * Draw a series of lines
	 */
	private void drawTitleBlock(Graphics g, Font f1, Font f2, String s1, String s2, double y) {

		FontMetrics fm1 = g.getFontMetrics(f1), fm2 = g.getFontMetrics(f2);
		double h1 = fm1.getHeight(), h2 = fm2.getHeight();
		int numLines = 0;

		g.setFont(f1);
		g.drawString(s1, 0, (int)(y - currentY));
		currentY = (int)(currentY - h1);

		g.setFont(f2);
		LineNumberReader r = new LineNumberReader(new StringReader(s2));
		String s = null;
		for(boolean moreData=true;moreData;) {
			try {
				if((s = r.readLine()) == null) {
					moreData = false;
					break;
				}

				g.drawString(s, 0, (int)(y - currentY + h2 * numLines));
				numLines ++;
			}
			catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}
		}
		currentY = (int)(currentY - h2 * numLines);
	}

	private int getHeaderHeight(Graphics g) {
		double height = g.getFontMetrics(titleFont).getHeight();

		if(showSubtitle) {
			return (int)(height+height+g.getFontMetrics(subtitleFont).getHeight()+g.getFontMetrics(footerFont).getHeight());
		}
		else {
			return (int)(height + height);
		}
	}

	private void drawCenteredText(Graphics g, Font f, double y, double imageWidth, String text) {
		FontMetrics fm = g.getFontMetrics(f);
		double w = fm.stringWidth(text);
		double h = fm.getHeight();

		double x = imageWidth/2-w/2;

		g.setFont(f);
		g.drawString(text, (int)x, (int)h);
		currentY = (int)(y - (h + h));
	}

	/**
	 * Draw a cell in a given x, y and a given graphic context.
	 */
	private void drawCell(Graphics g, String str, int width, int height, int y, int x, int rowNumber) {

		Graphics2D g2d = (Graphics2D)g;
		Hashtable map = new Hashtable();
		map.put(TextAttribute.FONT, bodyFont);

		if ((str == null) || (str.length() == 0)) {
			str = " ";
		}
		AttributedString as = new AttributedString(str, map);
		AttributedCharacterIterator charIT = as.getIterator();

		int paragraphStart = charIT.getBeginIndex();
		int paragraphEnd = charIT.getEndIndex();
		
		LineBreakMeasurer lbm = new LineBreakMeasurer(charIT,g2d.getFontRenderContext());

		Dimension cellSize = new Dimension(width,height);
		float breakWidth = cellSize.width;
		float drawPosX = x;
		float drawPosY = y;
		lbm.setPosition(paragraphStart);
		
		java.awt.Color fillColor = Color.WHITE;
		if ( (stripeRows == true) && ((rowNumber == 0) || ((rowNumber % 2) == 0)) ) {
			fillColor = Color.LIGHT_GRAY;
		}
		
		g.setColor(fillColor);
		g.fillRect(x, y, width, rowHeights[rowNumber]);
		g.setColor(Color.BLACK);
		while (lbm.getPosition() < paragraphEnd) {

			TextLayout layout = lbm.nextLayout(breakWidth);

			drawPosY += layout.getAscent();
			drawPosX = x;
			layout.draw(g2d, drawPosX, drawPosY);
			drawPosY += layout.getDescent() + layout.getLeading();
		}
	}

	/**
	 * Draw the title block on the first page, then the table rows
	 * at the current Y position.
	 */
	private void drawPage(Graphics g, double y, double imageWidth, int rowCount, int cols) {

		//
		// If we are on the first page, print the title...
		//
		if ( (pageRow == 1) && (pageNumber == 1) ) {

			drawCenteredText(g, titleFont, y, imageWidth, title);

			if(showSubtitle) {
				drawTitleBlock(g, subtitleFont, footerFont, subtitle, footer, y);
			}
		}


		drawRows(g, rowCount, cols, imageWidth, y);
	}


	private double getFontHeight(Graphics g, Font f) {
		double h = g.getFontMetrics(f).getHeight();
		return h;
	}

	private double getFontAscent(Graphics g, Font f) {
		double h = g.getFontMetrics(f).getAscent();
		return h;
	}


	/**
	 * Draw table rows
	 */
	private void drawRows(Graphics g, int rowCount, int cols, double imageWidth, double y) {

		double x = imageWidth;
		int i;
		double y1;
		double x2 = 0.0;
		double rowHeight = getFontHeight(g, bodyFont);
		drawColumnHeaders(g, cols, imageWidth, y);

		//
		// Compute the Y position from which we must take into account where
		// the header was...
		//
		y1 = y - currentY;

		double mY = currentY;

		if ( pageNumber == 1 ) {
			mY = headerBottomY;
			y1 = y - headerBottomY;
		}

		g.setFont(bodyFont);

		for(i=startRow;i<rowCount;i++) {

			mY = mY - (double)rowHeights[i];

			x = imageWidth;

			if (mY > 0 && mY > rowHeight && mY > (mY - getRowSpacing(g, bodyFont)) ) {

				lastRowPrinted = i;
				if ( (pageNumber == 1) && (i == 0) ) {
					y1 += getFontHeight(g, bodyFont);
				}

				x2 = 0.0;
				for(int k=startColumn;k<cols;k++) {


					String text = cellText(table.getValueAt(i,k));

					if (( x -= columnWidths[k]+1)>0.0 ) {
						drawCell(g, text, (int)columnWidths[k], 0, (int)y1, (int)x2, i);
						x2 += columnWidths[k]+1;

						lastColumnPrinted = k;
					}
					else {
						break;
					}
				}
				y1 += rowHeights[i];
			}
			else {
				printStatus = STATUS_DONE;
				break;
			}

		} //for

		drawPageNumber(g, y, pageNumber, pageRow, imageWidth);

		printStatus = STATUS_DONE;

		if (( lastColumnPrinted == cols-1 ) && (lastRowPrinted == (rowCount - 1) )) {
			// Done, the whole table has been printed
			printStatus = 2;
		}
		else if (lastColumnPrinted == cols-1) {
			// Reset the column position to 0,  the row position to 
			// where you left off. Start a new page
			startRow = lastRowPrinted+1;
			startColumn = 0;
			pageNumber++;
			pageRow=1;
		}
		else {
			// Increment the page row, reset start row, and
			// update the startClumn number to where you left off.
			pageRow++;
			startColumn = lastColumnPrinted+1;
		}
		currentY = y;
	}

	/**
	 * Creates and shows a print dialog
	 */
	private void showPrintDialog() {
		PrinterJob pj = PrinterJob.getPrinterJob();
		try {
			
			if (listener != null) {
				listener.prepare();
			}
			
			if(pj.printDialog() == false) return;
			
			if (listener != null) {
				listener.dialogAccepted();
			}

			PageFormat defaultPage = pj.defaultPage();
			Paper paper = defaultPage.getPaper();
			LoggingFW.log(10000, this,StringDecoder.xorDecode("")+paper.getImageableX());
			LoggingFW.log(10000, this,StringDecoder.xorDecode("")+paper.getImageableY());
			LoggingFW.log(10000, this,StringDecoder.xorDecode("")+paper.getImageableWidth());
			LoggingFW.log(10000, this,StringDecoder.xorDecode("")+paper.getImageableHeight());
			LoggingFW.log(10000, this,StringDecoder.xorDecode("")+paper.getWidth());
			LoggingFW.log(10000, this,StringDecoder.xorDecode("")+paper.getHeight());

			paper.setImageableArea(36,36,paper.getWidth()-72, paper.getHeight()-72);

			LoggingFW.log(10000, this,StringDecoder.xorDecode("")+paper.getImageableX());
			LoggingFW.log(10000, this,StringDecoder.xorDecode("")+paper.getImageableY());
			LoggingFW.log(10000, this,StringDecoder.xorDecode("")+paper.getImageableWidth());
			LoggingFW.log(10000, this,StringDecoder.xorDecode("")+paper.getImageableHeight());
			LoggingFW.log(10000, this,StringDecoder.xorDecode("")+paper.getWidth());
			LoggingFW.log(10000, this,StringDecoder.xorDecode("")+paper.getHeight());

			defaultPage.setPaper(paper);
			defaultPage.setOrientation(orientation);

			pj.setPrintable(this,defaultPage);

			pj.print();
		}
		catch(PrinterException e) { }
	}

	/**
	 * On each page print the header, the rows and columns that fit on the
	 * page, and the page number.
	 */
	@Override
	public int print(Graphics g, PageFormat pageFormat, int pageIndex) {
		rowHeights = new int[table.getRowCount()];

		computeRowHeights(g);
		Graphics2D g2d = (Graphics2D) g;
		g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

		// Let's have some variables filled with various sizes
		int numRows = table.getRowCount();
		int numCols = table.getColumnCount();
		double imageHeight = pageFormat.getImageableHeight();
		double imageWidth = pageFormat.getImageableWidth();

		// Each page is requested twice; the first call only reports that
		// the page exists, the second one draws it.
		if(printStatus == STATUS_DONE) {
			printStatus = STATUS_ACTIVE;
			return Printable.PAGE_EXISTS;
		}

		if (listener != null) {
			listener.pageStarted(pageRow * pageNumber);
		}
		drawPage(g2d, imageHeight - getRowSpacing(g2d, bodyFont), imageWidth, numRows, numCols);
		if (printStatus == 2) {
			if (listener != null) {
				listener.finished();
			}
			return Printable.NO_SUCH_PAGE;
		}
		else {
			return Printable.PAGE_EXISTS;
		}
	}

	private void computeRowHeights(Graphics g) {

		if ( columnWidths == null ) {
			columnWidths = computeColumnWidths(20, bodyFont, g);
		}

		Hashtable map = new Hashtable();
		map.put(TextAttribute.FONT, bodyFont);
		double h = 0.0;

		for (int rowNumber=0; rowNumber < rowHeights.length; rowNumber++) {
			for (int colNumber=0; colNumber < columnWidths.length; colNumber++) {

				String str = cellText(table.getValueAt( rowNumber, colNumber ) );
				AttributedString as = new AttributedString(str, map);
				AttributedCharacterIterator charIT = as.getIterator();

				int paragraphStart = charIT.getBeginIndex();
				int paragraphEnd = charIT.getEndIndex();
				LineBreakMeasurer lbm = new LineBreakMeasurer(charIT,new FontRenderContext(null, false,false));

				Dimension cellSize = new Dimension((int)columnWidths[colNumber],0);
				float breakWidth = cellSize.width;

				lbm.setPosition(paragraphStart);

				while (lbm.getPosition() < paragraphEnd) {
					TextLayout layout = lbm.nextLayout(breakWidth);
					h = h + layout.getAscent();
					h = h + (layout.getDescent() + layout.getLeading());
				}
				

				if ( rowHeights[rowNumber] < h ) {
					rowHeights[rowNumber] = (int)Math.ceil(h);
				}

				h = 0.0;
			}
		}

	}

	/** 
	 * Compute the width of each column based on its contents. To keep the
	 * computational time down, we do it only for the first rows.
	 */
	private double[] columnWidths;
	private double[] computeColumnWidths(int maxRowsToCheck, Font font, Graphics g) {

		int numCols = table.getColumnCount();
		int numRows = table.getRowCount();
		double[] widths = new double[numCols];
		if (numRows < maxRowsToCheck) {
			maxRowsToCheck = numRows;
		}
		String text="";
		FontMetrics fm = g.getFontMetrics(font);
		for(int i=0;i<numCols;i++) {

			//Take the header as the default width...
			try {
				text = table.getColumnModel().getColumn(i).getHeaderValue().toString();
				if(widths[i] < fm.stringWidth(text)) {
					widths[i] = fm.stringWidth(text);
				}
			}
			catch(NullPointerException npe){
			}
			// Check out the first records to get the column's width
			// as wide as the data we are trying to fill it with
			for(int j=0;j<maxRowsToCheck;j++) {
				text = cellText(table.getValueAt(j, i));
				if(widths[i] < fm.stringWidth(text)) {
					widths[i] = fm.stringWidth(text);
				}
			}
		}
		for (int i=0;i<widths.length;i++) {
			//Keep gap between the text in columns horizontally...
			widths[i] += CELL_PADDING;
			LoggingFW.log(10000, this,StringDecoder.xorDecode("")+i+StringDecoder.xorDecode("")+widths[i]);
		}
		return widths;
	}

	/** 
	 * Get everything ready for output, then shows the Print Dialog
	 */
	public void configure(javax.swing.JTable table,            //The table to print
			Font titleFont,       // Font for the title  eg. 'Table 1. Sales data'
			Font subtitleFont,    // Font for the subtitle (further description)
			Font footerFont,      // Font for the footer  
			Font bodyFont,        // Font for the info grid (body data)
			String title,         // Title (see above)
			String subTitle,      // Subtitle (see above)
			String footer,        // Text printed below the subtitle
			boolean stripeRows,   // Shade alternate rows
			boolean showSubtitle, // Print the subtitle and footer on the first page
			int orientation       // Landscape or Portrait
	) {

		this.table = table;
		//Set the various font, attributes and local parameters (table data)
		this.titleFont = titleFont; 
		this.subtitleFont = subtitleFont; 
		this.footerFont = footerFont;  
		this.bodyFont =  bodyFont; 
		this.title = title;
		this.subtitle = subTitle;
		this.footer = footer;
		this.stripeRows = stripeRows;
		this.showSubtitle = showSubtitle;
		this.orientation = orientation;

		showPrintDialog();
	}
}
