package com.velronia.ui.table;

import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Color;
import java.awt.Point;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import unnamed.StringDecoder;

public class SortableTable extends JTable {
	
	public final String emptyText = "";
	public final String blankText = "";
	
	protected Vector rowData, columnNames;
	
	protected boolean addRowOnLastEdit;
	
	protected boolean sortEnabled;
	
	protected com.velronia.ui.renderer.StripedCellRenderer cellRenderer;
	
	protected boolean useStripedRenderer;
	protected Color stripeColor, backgroundColor, selectionColor;
	
	protected HashSet seenValues;
	
	protected CellDoubleClickListener clickListener;
	
	/**
	 * From a specified list of column names, create a DefaultTableModel  
	 * @param columnNames
	 */
	protected void initModel( ArrayList columnNames ){
		
		this.rowData=new Vector();
		
		this.columnNames = new Vector();
		
		this.seenValues = new HashSet( 11 );
		
		tableModel = new DefaultTableModel( rowData,  this.columnNames );
		this.setModel( this.tableModel );

		if( columnNames == null ) return;

		int p=0;
		while ( p < columnNames.size() ) {
			String ss = (String) columnNames.get(p++);
			tableModel.addColumn( ss );
		}
	}
	
	protected DefaultTableModel tableModel;
	
	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	  }	
	/**
	 * Add a mouse listener to the JTable. The clients who wish to listen to the event can 
	 * implement the {@link CellDoubleClickListener} interface
	 */
	public void addDoubleClickListener(){

		addMouseListener( 
			new MouseAdapter(){
				public void mousePressed( MouseEvent me ){
					if( me.getClickCount() == 2 ){
						Point pp = me.getPoint();
						int r = rowAtPoint(pp), c = columnAtPoint(pp);
						notifyCellDoubleClick( r, c );
					}
				}
			}
		);
	}
	
	/**
	 * Compares two objects. Should be overridden for different data types.
	 * Clients who wish to sort on numbers must override this method and 
	 * compare object1 and object2 appropriately
	 * 
	 * @param object1 Value being compared
	 * @param object2 Value being compared with
	 * @param columnNo The column against which sorting is being done
	 * 
	 * @return A negative value if object1 is less than object2; 0 if object1 = object2 and 
	 * 			a positive value if object1 is greater than object2. Null values sort last. 
	 */
	protected int compareValues(Object object1, Object object2, int columnNo) {
		try {
			if ( object1 == null && object2 == null )
				return 0;
			if( object1 == null )
				return 1;
			if( object2 == null )
				return -1;
			String s1=(String )object1;
			String s2=(String) object2;
			return s1.compareTo(s2);
		}
		catch ( java.lang.ClassCastException e ){
			Throwable t=e;
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ));
			return 0;
		}
	}

	/**
	 * Notifies the {@link CellDoubleClickListener} in case the user has double clicked on the JTable
	 * 
	 * @param row Row where the event occured
	 * @param col Column where the event occured
	 */
	protected void notifyCellDoubleClick( int row, int col ){
		if( this.clickListener != null )
			clickListener.onCellDoubleClick( this, row, col );
	}

	protected SortableTable( ArrayList columnNames ){
		super();
		this.stripeColor = new Color( 221, 221, 255 );
		this.backgroundColor = Color.WHITE;
		this.selectionColor = new Color( 170, 170, 225 );
		this.addRowOnLastEdit = false;
		this.cellRenderer = null;
		this.useStripedRenderer = true;
		this.sortEnabled = false;
		this.clickListener = null;
		initModel( columnNames );
	}
	/**
	 * Copies the selected row into the system clipboard
	 */
	public void copySelectedRow() {
		int rowNo = getSelectedRow();
		if (rowNo < 0) {
			return;
		}

		StringBuffer sb=new StringBuffer( 32000 );
		int counter=0;

		while ( counter < this.getColumnCount() ) {
			Object obj = getValueAt( rowNo, counter);
			if ( obj != null )
				sb.append( obj ).append( StringDecoder.decode( "" ));
			counter++;
		}

		copyToClipboard( sb.toString() );
	}
	
	protected void markSortedColumn( int columnNo ){
		for( int icnt=0; icnt < this.getColumnCount(); icnt++ ){
			String s = tableModel.getColumnName( icnt );
			if( icnt == columnNo )
				this.getColumnModel().getColumn( icnt ).setHeaderValue( s + "" );
			else this.getColumnModel().getColumn( icnt ).setHeaderValue( s );
		}
	}
	
	public void editingStopped(ChangeEvent e) {
		super.editingStopped(e);
		if( this.addRowOnLastEdit  ){
			int r = this.getSelectedRow();
			if( r  == this.getRowCount() -1 ){
				addRow();
				this.setRowSelectionInterval( r+1, r+1 );
			}
		}
	}

	/**
	 * Sets the width of columns, optionally as a percentage of the total width of the display
	 * 
	 * @param widths The width of the columns
	 * @param isPercent Indicates whether the width is being represented in pixels or percentage
	 */
	protected void setColumnWidths( int widths[], boolean isPercent ){
		int r = 0;
		while( r < this.getColumnModel().getColumnCount() ){
			if( r >= widths.length )
				return;
			TableColumn col = this.getColumnModel().getColumn( r );

			if( isPercent )
				col.setPreferredWidth( this.getWidth() * widths[ r ] / 100 );
			else
				col.setPreferredWidth( widths[r] );
			r++;
		}
	}

	/**
	 * Defines the cell renderer.
	 * Note that if the renderer is NULL the {@link #getCellRenderer(int, int)} method creates
	 * the default striped renderer when it is first needed.
	 * 
	 * @param renderer
	 */
	protected void setCellRenderer( com.velronia.ui.renderer.StripedCellRenderer renderer ){
		this.cellRenderer = renderer;
	}

	/**
	 * Copy the specified string into the system clipboard
	 * 
	 * @param string
	 */
	protected void copyToClipboard( String string ){
		this.getToolkit().getSystemClipboard().setContents( new StringSelection( string), null );
	}	
	
	/**
	 * Check if a specified row is empty
	 * 
	 * @param r The row being checked
	 * 
	 * @return True if the row is EMPTY or FALSE if it has some data
	 */
	public boolean isRowEmpty( int r ){

		int counter = 0;
		while( counter < this.getColumnCount() ){
			try{
				String s = (String) this.getValueAt( r, counter );
				if( s != null && s.length() > 0 )
					return false;
			} catch( java.lang.ClassCastException ce ){
				return false;
			}
			counter++;
		}
		return true;
	}

	/**
	 * Clears all data in the table
	 */
	public void clearRows(){
		rowData.clear();
		this.invalidate();
	}

	/**
	 * Creates a comparator that orders rows by the values in the specified column
	 * @param column 
	 * @return
	 */
	protected Comparator columnComparator( final int column ){
		Comparator comp = new Comparator(){
			public int compare( Object o1, Object o2 ){
				if (o1 instanceof Vector){
					Object object1 = ((Vector) o1).get(column);
					Object object2 = ((Vector) o2).get(column);
					return compareValues( object1, object2, column );
				}
				else if( o1 instanceof String && o2 instanceof String ){
					return ((String)o1).compareTo( (String) o2 );
				}
				return 0;
			}
		};
		return comp;
	}
	
	protected void sortByColumn( int columnNo )
	{
		Object objs[] = rowData.toArray();
		java.util.Arrays.sort( objs, columnComparator( columnNo ) );
		rowData.clear();
	
		java.util.List array= Arrays.asList( objs );
		rowData.addAll( array );
		markSortedColumn( columnNo );
		this.updateUI();
	}

	/**
	 * Copies the selected column into the system clipboard
	 */
	public void copySelectedColumn() {
		int colNo = getSelectedColumn();
		if (colNo < 0) {
			return;
		}

		StringBuffer sb=new StringBuffer(32000);
		int counter=0;

		while (counter < getRowCount()) {
			Object obj=getValueAt(counter, colNo);
			if (obj != null) {
				sb.append(obj).append( FileUtils.LINE_SEPARATOR );
			}
			counter++;
		}
		copyToClipboard( sb.toString() );
	}

	/**
	 * Copies the whole table into the system clipboard
	 */
	public void copyWholeTable() {
		StringBuffer sb=new StringBuffer( 32000 );
		int colCount = this.getColumnCount(),count=0;

		while (count < colCount) {
			if( columnNames.size() <= count )
				break;

			sb.append( columnNames.get(count ) );
			if (count < colCount-1) {
				sb.append(StringDecoder.decode( "" ));
			}
			count++;
		}
		sb.append( FileUtils.LINE_SEPARATOR );

		int row = 0;
		while ( row < getRowCount() ) {
			count = 0;
			while( count < getColumnCount() ){
				Object obj=getValueAt(row, count);
				if (obj == null) {
					sb.append( emptyText );
				}
				else {
					sb.append(obj.toString());
				}
				if (count < colCount-1) {
					sb.append(StringDecoder.decode( "" ));
				}
				count++;
			}
			row++;
			sb.append( FileUtils.LINE_SEPARATOR );
		}
		copyToClipboard( sb.toString() );
	}
	
	/**
	 * Ensures that if the table loses focus, any ongoing cell edits are properly stopped 
	 */
	public void stopEditingOnFocusLost(){
		this.addFocusListener( new FocusListener(){
			public void focusGained( FocusEvent fe ){}
			public void focusLost( FocusEvent fe ){
				if( SortableTable.this.getCellEditor() != null )
					SortableTable.this.getCellEditor().stopCellEditing();
			}
		});		
	}

	/**
	 * Adds an empty row to the JTable
	 */
	public void addRow() {
		String[] arr=new String[getColumnCount()];
		tableModel.addRow( arr );
	}

	/**
	 * Copies the selected Cell into the system clipboard
	 */
	public void copySelectedCell() {
		int r = getSelectedRow(),c = getSelectedColumn();
		if( r < 0 || c < 0 )
			return;
		Object obj=getValueAt(r,c);
		if( obj != null )
			copyToClipboard( obj.toString() );
	}
	
	/**
	 * Indicates whether an empty row must be added to the JTable, if not already done
	 * when the last row is edited.
	 * 
	 * <p><b>Note:</b> The last row is detected by comparing the edited row to getRowCount()
	 * 
	 * @param yes
	 */
	public void setAddRowOnLastEdit(boolean yes) {
		this.addRowOnLastEdit = yes;
	}

	/**
	 * Adds a mouse listener to the table header. If the user double clicks on any of the headers,
	 * the table is sorted on that column.
	 * <p>
	 * Values are compared with {@link #compareValues(Object, Object, int)}, which compares
	 * Strings and returns 0 for other types. Override it for different data types.
	 * 
	 */
	protected void addSortHeaderListener() {
		MouseAdapter listMouseListener = new MouseAdapter(){
			public void mouseClicked(MouseEvent me){
				TableColumnModel columnModel = getColumnModel();
				int viewColumn = columnModel.getColumnIndexAtX( me.getX() );
				int column = convertColumnIndexToModel( viewColumn );

				if ( me.getClickCount() == 2 && column != -1 ){
					int shiftPressed = me.getModifiers() & InputEvent.SHIFT_MASK;
					boolean ascending = ( shiftPressed == 0 );
					sortByColumn( column );
				}
			}
		};

		JTableHeader th = this.getTableHeader();
		th.addMouseListener( listMouseListener );
	}

	/**
	 * Get the whole table into a two dimensional String array
	 *
	 * @return The {@link String[][]} containing the data 
	 */
	public String[][] getTableData() {
		String[][] arr = new String[getRowCount()][getColumnCount()];

		int r = 0;
		while ( r < rowData.size() ){
			Vector vec = (Vector) rowData.get(r);
			int c = 0;
			while ( c < vec.size() ){
				Object value = vec.get(c);
				arr[r][c++] = value == null ? null : value.toString();
			}
			r++;
		}
		return arr;
	}

	/** 
	 * If striped rendering is enabled, returns the striped renderer, creating it when first needed;
	 * otherwise returns whatever the super class returns 
	 */
	public TableCellRenderer getCellRenderer(int row, int column) {
		if( this.useStripedRenderer ){
			if( this.cellRenderer == null )
				this.cellRenderer = new com.velronia.ui.renderer.StripedCellRenderer( this.stripeColor, Color.WHITE, this.selectionColor );
			return this.cellRenderer;
		}
		else return super.getCellRenderer(row,column);
	}

	/**
	 * Highlight the specified row
	 * 
	 * @param row Row being highlighted
	 * @param highlight Indicates whether the row is just being highlighted or being unhighlighted
	 */
	public void setRowHighlight( int row, boolean highlight ){
		if( this.cellRenderer != null )
			this.cellRenderer.highlightRow( row, highlight );
	}
	
	/**
	 * Default constructor
	 */
	protected SortableTable() {
		this( null );
	}
	
	/**
	 * Return the table as a HTML string
	 * 
	 * @param hasHeader
	 * @return String containing the HTML
	 */
	public String exportAsHtml(boolean hasHeader) {
		boolean isheader = hasHeader;
		StringBuffer sb=new StringBuffer(4095);
		sb.append(StringDecoder.decode( "" )).append( FileUtils.LINE_SEPARATOR );
		int rows = getRowCount(), cols = getColumnCount();
		int rowCount = 0, colCount = 0;

		if (isheader) {
			sb.append(StringDecoder.decode( "" ));
			while ( colCount < cols) {
				sb.append(StringDecoder.decode( "" )).append(getColumnName( colCount ) ).append(StringDecoder.decode( "" )).append( FileUtils.LINE_SEPARATOR );
				colCount++;
			}
			sb.append(StringDecoder.decode( "" ));
		}

		while (rowCount < rows) {
			if (rowCount % 2 == 0) {
				sb.append( FileUtils.LINE_SEPARATOR ).append(StringDecoder.decode( "" ));
			}
			else {
				sb.append( FileUtils.LINE_SEPARATOR ).append(StringDecoder.decode( "" ));
			}
			colCount = 0;
			while (colCount < cols) {
				Object object=getValueAt(rowCount, colCount);
				if (object instanceof Color) {
					Color col = (Color) object;
					sb.append(StringDecoder.decode( "" ) + FileUtils.colorToString(col) + StringDecoder.decode( "" )  );
				}
				else {
					sb.append(StringDecoder.decode( "" ) + (getValueAt(rowCount, colCount)) + StringDecoder.decode( "" ));
				}
				colCount++;
			}
			sb.append( FileUtils.LINE_SEPARATOR ).append(StringDecoder.decode( "" ));
			rowCount++;
		}
		sb.append(StringDecoder.decode( "" ));
		return sb.toString();
	}
}
