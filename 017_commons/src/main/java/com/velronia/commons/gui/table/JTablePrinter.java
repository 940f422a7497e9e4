/*
 * Prints a JTable through the AWT PrinterJob, splitting it into a grid of pages when it is wider
 * or longer than one page. printTable stores the table, fonts and heading texts, and initiatePrint
 * shows the print dialog, sets margins and orientation, then hands this object to the job, which
 * calls print repeatedly. Each drawing call measures wrapped row heights; startPrint then draws
 * the headings on the very first page, and printRow draws a column header row, as many rows and
 * columns as fit, and a page footer. Cursor fields (startrow, startCol, pageX, pageY, heightleft,
 * printState) carry progress from call to call, so the page index the job passes is not used.
 */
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

/**
 * <p>
 * 	Use JTablePrinter to print your JTable in 1, 2 or 3 headers.
 * </p>
 * 
 */
public class JTablePrinter implements Printable {

	/**
	 * Same values as PageFormat's, so they can be passed to printTable as orientation and go
	 * straight to PageFormat.setOrientation.
	 */
	public static final int LANDSCAPE		= java.awt.print.PageFormat.LANDSCAPE;
	public static final int PORTRAIT		= java.awt.print.PageFormat.PORTRAIT;
	/**
	 * Extra width, in points, added to every measured column width in getColumnWidth.
	 */
	private static final int CELL_SPACING	= 5;
	private static final int CELL_PADDING	= 1; 
	/**
	 * First column of the next header row; it moves with startCol because both apply the same
	 * width test to the same columns.
	 */
	private int startColHeader 				= 0;
	/**
	 * startrow and startCol are the first table row and column the next page draws; startCol
	 * returns to 0 when a new band of rows begins.
	 */
	private int startrow 					= 0;
	private int startCol 					= 0;
	/**
	 * 0 means the next print call only reports a page, 1 means the next call draws it, and 2 is
	 * set once the last row and column are drawn.
	 */
	private int printState 					= 0;
	private int lastRowPrinted				= 0;
	private int lastColPrinted				= 0;
	private int lastColHeaderPrinted		= 0;
	/**
	 * pageY counts bands of rows and pageX pages across within a band, both from 1.
	 */
	private int pageY						= 1;
	private int pageX						= 1;
	private JTable ppTable;
	private Font firstHeader, secondHeader, thirdHeader, data;
	private String firstHeading, secondHeading, thirdHeading;
	private boolean alternate;
	private boolean showQuery;
	private int	orientation;
	/**
	 * Computed once from the header and first 20 rows, then kept for all later pages.
	 */
	private double[] columnWidth = null;
	/**
	 * Vertical space left on the page; the next item is placed at pageHeight - heightleft.
	 */
	private double heightleft				= 0.0;
	/**
	 * Space left below the column header on the first page; every page of the first band starts
	 * its rows from it.
	 */
	private double firstpageInitialHeight	= 0.0;
	/**
	 * Wrapped height of each table row, rebuilt on every print call.
	 */
	private int[] allRowHeight; 
	/**
	 * May be null; every callback is guarded.
	 */
	JTablePrinterStatusListener statusListener;
	
	/**
	 * <p>
	 * 	Constructs a table printer
	 * </p>
	 * @param aListener Status listener
	 */
	public JTablePrinter(JTablePrinterStatusListener aListener) {
		statusListener = aListener;
	}
	
	/**
	 * The footer is one line of the given font.
	 */
	private double calculateFooterSize(Graphics g, Font font){
		return getRowHeight(g, font);
	}
	
	/**
	 * Measures each row as its tallest cell: the cell text is wrapped to the column width and its
	 * line heights summed. For example, a cell that wraps into two lines with ascent 10, descent 3
	 * and leading 1 gives 28, and the row keeps 28 unless another cell is taller. Values are
	 * rounded up and only raised over the zeroed array that print allocates.
	 */
	private void computeAllRowHeights(Graphics g) {
		if( columnWidth == null ){
			columnWidth = getColumnWidth(20, data, g);
		}

	  	Hashtable map = new Hashtable();
    	map.put(TextAttribute.FONT, data);
    	
    	double rowHeight = 0.0; 
    	for( int row=0; row < allRowHeight.length; row++ ){
    		for (int col=0; col<columnWidth.length; col++) {
    		    String aCellValue = formatCellData(ppTable.getValueAt(row, col)); 
    	        AttributedString cellValue = new AttributedString(aCellValue, map);
    	        AttributedCharacterIterator paragraph = cellValue.getIterator();
    	        int paragraphStart = paragraph.getBeginIndex();
    	        int paragraphEnd = paragraph.getEndIndex();
    	        // Identity transform with no antialiasing or fractional metrics, so heights do not
    	        // depend on the printer's Graphics.
    	        LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(paragraph, new FontRenderContext(null, false, false));
    	        Dimension size = new Dimension((int)columnWidth[col], 0);
    	        float formatWidth = (float) size.width;
    	        lineMeasurer.setPosition(paragraphStart);
    	        while (lineMeasurer.getPosition() < paragraphEnd) {
    	            TextLayout layout = lineMeasurer.nextLayout(formatWidth);
    	            rowHeight += layout.getAscent(); 
    	            rowHeight += layout.getDescent() + layout.getLeading();
    	        }
    	        if( allRowHeight[row] < rowHeight ){
    	        	allRowHeight[row] = (int)Math.ceil(rowHeight);
    	        }
    	        rowHeight = 0.0; //Reset
    		}
    	}	
	}

	// Returns the display string of cell data
	// Pads cell values by a space before and after
	private String formatCellData(Object data){
		// A null cell still yields two spaces, so the text handed to LineBreakMeasurer is never
		// empty.
		if( data == null ){
			return "  ";
		}
		return (new StringBuilder(1)).append(" ").append(data.toString()).append(" ").toString();
	}
	
	// Returns width of each column based on data in first checkNumber rows
	private double[] getColumnWidth(int checkNumber, Font font, Graphics g) {
		// Each width is the widest of the header text and the first checkNumber formatted cells in
		// the given font, plus CELL_SPACING; a header of 30 with a widest cell of 40 gives 45.
		int tableColumns = ppTable.getColumnCount();
		int tableRows = ppTable.getRowCount();
		double[] colWidth = new double[tableColumns];
		// Tables shorter than checkNumber are measured in full.
		if (tableRows < checkNumber) {
			checkNumber = tableRows;
		}
		FontMetrics fm = g.getFontMetrics(font);
		String data = "";

		// Column Widths based on Column Header strings
		for (int col=0; col<tableColumns; col++) {
			// A column with no header value is caught here and gets no width from this pass.
			try {
				data = ppTable.getColumnModel().getColumn(col).getHeaderValue().toString();
				if (colWidth[col] < fm.stringWidth(data)) {
					colWidth[col] = fm.stringWidth(data);
				}
			}
			catch (NullPointerException e){}
		}

		// Column widths based on first "checkNumber" rows
		for (int row=0; row<checkNumber; row++) {
			for (int col=0; col<tableColumns; col++) {
				data = formatCellData(ppTable.getValueAt(row, col));
				if (colWidth[col] < fm.stringWidth(data)) {
					colWidth[col] = fm.stringWidth(data);
				}
			}
		}

		//Add cell spacing to column widths
		for (int i=0; i<colWidth.length; i++) {
			colWidth[i] += CELL_SPACING;
			LoggingFW.log( 10000, this, "Column width for column number " + i + " is " + colWidth[i] );
		}
		return colWidth;				
	}
	
	// returns total Heights of the Headers
	private int getHeadingsHeight(Graphics g) {
		// First heading height plus a blank line of the same height, and with showQuery one line
		// each of the second and third heading fonts; a multi-line third heading counts as one
		// line here.
		double headingHeight = 0.0;
		FontMetrics fm = g.getFontMetrics(firstHeader);
		headingHeight = fm.getHeight();
		if (showQuery) {
			double secondHeadingHeight = 0.0;
			double thirdHeadingHeight = 0.0;
			fm = g.getFontMetrics(secondHeader);
			secondHeadingHeight = fm.getHeight();
			fm = g.getFontMetrics(thirdHeader);
			thirdHeadingHeight = fm.getHeight();
			return (int)(headingHeight + headingHeight + secondHeadingHeight + thirdHeadingHeight);
		}
		return (int)(headingHeight + headingHeight);
	}
	
	private double getRowAscent(Graphics g, Font font) {
		FontMetrics fm = g.getFontMetrics(font);
		return  fm.getAscent();
	}
	
	private double getRowHeight(Graphics g, Font font) {
		FontMetrics fm = g.getFontMetrics(font);
		return  fm.getHeight();
	}
	
	/**
	 * If the dialog is cancelled nothing prints and preparingToPrint is never sent.
	 */
	private void initiatePrint() {
		PrinterJob printerJob = PrinterJob.getPrinterJob();

		if( statusListener != null ){
			statusListener.initializingPrintJob();
		}
		
		try {
			
			if (printerJob.printDialog()) {

				if( statusListener != null ){
					statusListener.preparingToPrint();
				}
				
				PageFormat  thePage = printerJob.defaultPage();
				Paper paper = thePage.getPaper();
				LoggingFW.log( 10000, this, "Before Imagable X " + paper.getImageableX() );
				LoggingFW.log( 10000, this, "Before Imagable Y " + paper.getImageableY() );
				LoggingFW.log( 10000, this, "Before Imagable Width " + paper.getImageableWidth() );
				LoggingFW.log( 10000, this, "Before Imagable Height " + paper.getImageableHeight() );
				LoggingFW.log( 10000, this, "Before Total Width " + paper.getWidth() );
				LoggingFW.log( 10000, this, "Before Total Height " + paper.getHeight() );

				// Margins of 36 points, half an inch in PageFormat's 1/72-inch units, on every
				// side; width and height shrink by both margins.
				paper.setImageableArea(
				        (int)72/2,
				        (int)72/2,
				        paper.getWidth() - 72,
				        paper.getHeight() - 72);

				LoggingFW.log( 10000, this, "Before Imagable X " + paper.getImageableX() );
				LoggingFW.log( 10000, this, "Before Imagable Y " + paper.getImageableY() );
				LoggingFW.log( 10000, this, "Before Imagable Width " + paper.getImageableWidth() );
				LoggingFW.log( 10000, this, "Before Imagable Height " + paper.getImageableHeight() );
				LoggingFW.log( 10000, this, "Before Total Width " + paper.getWidth() );
				LoggingFW.log( 10000, this, "Before Total Height " + paper.getHeight() );
				
				
				thePage.setPaper(paper);
				thePage.setOrientation(orientation);

				// The job then calls print on this object until it returns NO_SUCH_PAGE.
				printerJob.setPrintable(this, thePage);
				printerJob.print();

			}
		}
		catch (PrinterException e){}
	}//end initiatePrint()
	
	//Called by the print() method of the Printerable interface
	public int print(Graphics graphics, PageFormat pageFormat, int page) {
		
		// Row heights are re-measured on each call with that call's Graphics, while columnWidth is
		// measured only on the first.
		allRowHeight = new int[ppTable.getRowCount()];
	  	
	  	computeAllRowHeights(graphics);
		Graphics2D g = (Graphics2D)graphics; 
		// From here on, coordinates are relative to the imageable area's top-left corner.
		g.translate(pageFormat.getImageableX(), 
	            pageFormat.getImageableY());
		
		int tableRows = ppTable.getRowCount();
		int tableColumns = ppTable.getColumnCount();
		double pageHeight = pageFormat.getImageableHeight();
		double pageWidth = pageFormat.getImageableWidth();
		//Used for first call of print().
		if (printState == 0) {
			// A call with printState 0 draws nothing and only reports the page; the following call
			// draws it, and printRow sets printState back to 0 or to 2.
			printState = 1;
			return Printable.PAGE_EXISTS;
		}
		if( statusListener != null ){
			statusListener.printingPageNo(pageX*pageY);
		}
		
		// Keeps one data-font line at the bottom for the footer, which printFooterPageNo draws
		// just below this reduced height.
		pageHeight = pageHeight - calculateFooterSize(g, data);
		startPrint(g, pageHeight, pageWidth, tableRows, tableColumns);

		if (printState == 2) {

			if( statusListener != null ){
				statusListener.donePrinting();
			}
			
			return Printable.NO_SUCH_PAGE;
		}
		return Printable.PAGE_EXISTS;
	}// end print()
	
	/*
	 *  Prints the Column Header
	 */
	private void printColumnHeader(Graphics g, int tableColumns, double pageWidth, double pageHeight) {
		// Draws header cells from startColHeader while they fit; each column takes its width plus
		// a 1-point gap, and a column that would reach the page edge waits for the next page
		// across.
		double remainderWidth = pageWidth;
		double lastColPos = 0.0;
		g.setFont(data);
		
		// Later pages of the first band draw no headings but still place the header row below the
		// headings' height, as on the first page.
		if (pageY == 1 && pageX > 1) {
			heightleft = pageHeight - getHeadingsHeight(g);
		}
			
		for (int i=startColHeader; i < tableColumns; i++) {
			remainderWidth = remainderWidth - (columnWidth[i] + 1.0);
			if (remainderWidth > 0.0) {
				lastColHeaderPrinted = i;

				//Draw this cell with black background
				g.setColor(Color.BLACK);
				// The box top sits at the baseline minus the ascent and is one line high, so it
				// covers the white text drawn on it.
				g.fillRect(	(int)lastColPos, 
							(int)(pageHeight - heightleft + getRowHeight(g, data) - getRowAscent(g, data)), 
							(int)columnWidth[i],  
							(int)getRowHeight(g, data));

				//Draw the header text in white
				g.setColor(Color.white);
				
				g.drawString(formatCellData(ppTable.getColumnModel().getColumn(i).getHeaderValue()), 
							(int) lastColPos,
				            (int)(pageHeight - heightleft + getRowHeight(g, data)) );

				lastColPos = lastColPos + columnWidth[i] + 1.0;
				g.setColor(Color.black);
				
				if (pageX == 1 && pageY == 1 && i == tableColumns - 1) {
					firstpageInitialHeight = heightleft - getRowHeight(g, data);
				}
			}
			else {
				// On the first page, whether the header ends at the last column or stops early,
				// rows start from the space left after one header line.
				if (pageX == 1 && pageY == 1) {
					firstpageInitialHeight = heightleft - getRowHeight(g, data);
				}
				break;
			}
		}
		
		// Wraps to 0 after the last column so the next band of rows starts its header from column
		// 0 again.
		if (lastColHeaderPrinted == tableColumns-1) {
			startColHeader = 0;
		}
		else {
		    startColHeader = lastColHeaderPrinted + 1;
		}
		// Takes the header line plus one more line of gap before the rows.
		heightleft = heightleft - (getRowHeight(g, data) + calculateFooterSize(g, data)); 
	}
	
	/*
	 * Prints the first heading. Parameters: heading text and font.
	 */
	private void printFirstHeading(Graphics g, Font font, double pageHeight, double pageWidth, String headingText) {
		// Centres the heading, puts its baseline one line down, and leaves a blank line of the
		// same height below it.
		double headingHeight = 0.0;
		FontMetrics fm = g.getFontMetrics(font);
		double headingWidth = fm.stringWidth(headingText);
		headingHeight = fm.getHeight();
		double centerPosition = (pageWidth / 2) - (headingWidth / 2);
		g.setFont(font);
		g.drawString(headingText, (int)centerPosition, (int)headingHeight);
		heightleft = (int)(pageHeight - (headingHeight + headingHeight));
	}
	
	private void printFooterPageNo(Graphics g, double pageHeight, int pageY, int pageX, double pageWidth) {
		calculateFooterSize(g, data);
		// Reads band then page across, so "Page 2-3" is the third page across in the second band;
		// the baseline sits 5 points below the reduced height, inside the footer strip.
		g.drawString("Page " + pageY + "-" + pageX, (int)Math.round(pageWidth/2.0), (int)(pageHeight + 5));  
	}//end printFooterPageNo()
	
	/*
	 * Prints the rows of the table
	 */
	private void printRow(Graphics g, int tableRows, int tableColumns, double pageWidth, double pageHeight) {
		// Draws the column header, then whole rows from startrow while they fit, each limited to
		// the columns from startCol that fit across, and finally chooses where the next page
		// begins.
		double remainderWidth = pageWidth, remainderHeight;	
		double lastColPos = 0;
		double heightPerRow = getRowHeight(g, data);		
		printColumnHeader(g, tableColumns, pageWidth, pageHeight);
		double lastRowPos = pageHeight - heightleft;
		remainderHeight = heightleft;

		// Every page of the first band starts rows below the first page's headings, though only
		// that page draws them.
		if (pageY == 1) {
			remainderHeight = firstpageInitialHeight;
			lastRowPos = pageHeight - firstpageInitialHeight;
		}
		
		g.setFont(data);
		for (int row=startrow; row<tableRows; row++) {
			remainderHeight -= allRowHeight[row];
			remainderWidth = pageWidth;
			// A row is drawn only if, after taking its height, more than one data line of space
			// remains.
			if (remainderHeight > 0.0 && remainderHeight > heightPerRow && remainderHeight > (remainderHeight - calculateFooterSize(g, data))) {
				
				lastRowPrinted = row;

				// Places row 0 one line below the header baseline, the same offset later bands get
				// from the extra line printColumnHeader subtracts.
				if( pageY == 1 && row == 0 ){
					lastRowPos += getRowHeight(g, data);
				}
				
				lastColPos = 0.0;
				
				for (int col=startCol; col<tableColumns; col++) {
					
					String cellValue = formatCellData(ppTable.getValueAt(row, col)); 
					remainderWidth = remainderWidth - ( columnWidth[col] + 1.0 );
					// Columns that do not fit are left for the next page across.
					if (remainderWidth > 0.0) {
						printWrapText(g, cellValue, (int)columnWidth[col], 0,(int) lastRowPos, (int)lastColPos, row);
						lastColPos = lastColPos + columnWidth[col] + 1.0;
						lastColPrinted = col;
					}
					else {
						break;
					}
				}
				
				// Rows advance by their wrapped height, not by one text line.
				lastRowPos +=  allRowHeight[row]; 
			}
			else {
				printState = 0;
				break;
			}
		}
		printFooterPageNo(g, pageHeight, pageY, pageX, pageWidth);
		printState = 0;
		
		// Done when the last row and column are both drawn; if only the last column was drawn, the
		// next band of rows starts at column 0; otherwise the same rows continue with the next
		// column on the page to the right.
		if (lastColPrinted == (tableColumns - 1) && lastRowPrinted == (tableRows - 1)) {
			printState = 2;
		}
		else if (lastColPrinted == tableColumns - 1) {
			startrow = lastRowPrinted + 1;
			startCol = 0;
			pageY++;
			pageX = 1;
		}
		else {
			pageX++;
			startCol = lastColPrinted + 1;				
		}
		// The next page starts with the full height, the footer strip having been taken off in
		// print.
		heightleft = pageHeight;
	}//end printRow()
	
	/*
	 * Prints the heading of the table. Heading String, heading Font, value of the query and the value font.
	 */
	private void printSecondHeading(Graphics g, Font secondFont, Font thirdFont, String secondHeading, String thirdHeading, double pageHeight) {
		// Draws the second heading at the current position, then the third heading line by line,
		// moving down by each font's height.
		double secondHeadingHeight = 0.0, thirdHeadingHeight = 0.0;
		FontMetrics fm = g.getFontMetrics(secondFont);
		secondHeadingHeight = fm.getHeight();
		
		fm = g.getFontMetrics(thirdFont);
		thirdHeadingHeight = fm.getHeight();
		g.setFont(secondFont);
		g.drawString(secondHeading, 0, (int)(pageHeight - heightleft));
		heightleft = (int)(heightleft - secondHeadingHeight);
		g.setFont(thirdFont);
		int lineCount = 0;
		// Splitting on line terminators lets a multi-line third heading print as separate lines,
		// since drawString does not break lines.
		LineNumberReader reader = new LineNumberReader(new StringReader(thirdHeading));
		String oneLine = null;
		
		while (true) {
			try {
				oneLine = reader.readLine();
				if (oneLine == null) {
					break;
				}
				g.drawString(oneLine, 0, (int)(pageHeight - heightleft + (thirdHeadingHeight * lineCount)));
				lineCount = lineCount + 1;
			} catch (IOException e) {
				LoggingFW.log( 40000, this, e.getMessage() );
			}
		}
		heightleft = (int)(heightleft - (thirdHeadingHeight * lineCount));
	}

	/**
	 * Stores the settings and starts the job at once; orientation takes LANDSCAPE or PORTRAIT, and
	 * thirdHeading may hold several lines.
	 */
	public void printTable(JTable table, Font firstHeader, Font secondHeader, Font thirdHeader, Font data, 
			String firstHeading, String secondHeading, String thirdHeading,
			boolean alternate, boolean showQuery, int orientation) {
		ppTable = table;  
		this.firstHeader = firstHeader;
		this.secondHeader = secondHeader;
		this.thirdHeader = thirdHeader;
		this.data = data;
		this.firstHeading = firstHeading;
		this.secondHeading = secondHeading;
		this.thirdHeading = thirdHeading;
		this.alternate = alternate;
		this.showQuery = showQuery;
		this.orientation = orientation;
		initiatePrint(); 
	}

	
	// Draws the cell text wrapped to the cell width
	private void printWrapText(Graphics canvas, String text, 
	                           int cellWidth, int cellHeight, int yPos, int xPos, int row) {

	  // Fills the cell background over the full measured row height, then draws the text wrapped
	  // to cellWidth from yPos as the cell top, each baseline one ascent below the previous line's
	  // bottom.
	  Hashtable map = new Hashtable();
	    map.put(TextAttribute.FONT, data);

	    //Null will throw NPE 
	    if( text == null || text.length() == 0 ){
	    	text = " "; 
	    }
	    
	    AttributedString cellValue = new AttributedString(text, map);
	    AttributedCharacterIterator paragraph = cellValue.getIterator();
	    int paragraphStart = paragraph.getBeginIndex();
	    int paragraphEnd = paragraph.getEndIndex();
	    LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(paragraph, ((Graphics2D)canvas).getFontRenderContext());
	    Dimension size = new Dimension(cellWidth, cellHeight);
	    float formatWidth = (float) size.width;
	    float drawPosY = yPos;
	    lineMeasurer.setPosition(paragraphStart);
    	Color bgColor = Color.WHITE;
	    // With alternate, even rows (0, 2, 4, ...) are shaded light gray and odd rows stay white.
	    if (alternate) {  
	    	if (row == 0 || row % 2 == 0) {
			    	bgColor = Color.LIGHT_GRAY;
	    	}
	    }
		canvas.setColor(bgColor);
		canvas.fillRect(xPos, yPos, cellWidth, allRowHeight[row]);
		canvas.setColor(Color.BLACK);
		
	    while (lineMeasurer.getPosition() < paragraphEnd) {
	        TextLayout layout = lineMeasurer.nextLayout(formatWidth);
	        drawPosY += layout.getAscent(); 
	        float drawPosX = xPos;
	        Graphics2D g2d = (Graphics2D)canvas; 
	        layout.draw(g2d, drawPosX, drawPosY);
	        drawPosY += layout.getDescent() + layout.getLeading();
	    }
	}//end printWrapText()
	
	/*
	 * Prints sets headings and number of rows to be printed on each page. Main print() method calls
	 * startPrint(), who in turn call printFirstHeading(), printSecondHeading() and printRow().
	 */
	private void startPrint(Graphics g, double pageHeight, double pageWidth, int tableRows, int tableColumns) {
		
		// Only the first page of all gets the headings; printRow then fills the rest of the page.
		if (pageX == 1 && pageY == 1) {
			printFirstHeading(g, firstHeader, pageHeight, pageWidth, firstHeading);
			if (showQuery) {
				printSecondHeading(g, secondHeader, thirdHeader, secondHeading, thirdHeading, pageHeight);
			}
		}
		printRow(g, tableRows, tableColumns, pageWidth, pageHeight);
	}//end startPrint()
	
}//end JTablePrinter
