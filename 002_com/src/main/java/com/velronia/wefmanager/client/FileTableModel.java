/*
 * Sortable table listing files in four columns (name, size, date and type) that also acts as a
 * drag-and-drop target. Files dropped on it are passed one at a time to the FileDropListener given
 * at construction. Name cells hold FileEntry objects, whose selection and flag bits are read and
 * changed through row-based helpers; FileCellRenderer reads the same flags for colouring. Size
 * cells hold formatted text, which getSizeAt parses back into a number.
 */
package com.velronia.wefmanager.client;

import com.velronia.filedrop.FileDropListener;
import com.velronia.util.BitMath;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.ui.table.SortableTable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileTableModel extends SortableTable implements DropTargetListener, DragGestureListener
{
	public static final int NAME_COLUMN = 0;
	public static final String NAME_HEADER 			= "File/Folder";
	public static final int SIZE_COLUMN = 1;
	public static final String SIZE_HEADER			= "Size (bytes)";
	public static final int DATE_COLUMN = 2;
	public static final String DATE_HEADER	 		= "Last modified on";
	public static final int TYPE_COLUMN = 3;
	public static final String TYPE_HEADER	 		= "Type";
	/**
	 * Makes this table its own drop target, so dragEnter, drop and the other listener methods
	 * below receive drag events over it.
	 */
	protected DropTarget dropTarget = new DropTarget(this, this);
	protected FileDropListener fileHandler;
	protected DragSource dragSource;
	
	public void dropActionChanged( DropTargetDragEvent dtde )
   {}

   public FileTableModel( FileDropListener tvrSelector )
   {
      super( new ArrayList<>(5) );
      dragSource = DragSource.getDefaultDragSource();
      tableModel.addColumn( NAME_HEADER );
      tableModel.addColumn( SIZE_HEADER );
      tableModel.addColumn( DATE_HEADER );
      tableModel.addColumn( TYPE_HEADER );
      int[] a = new int[] {160, 120, 120, 50, 0 };
      setColumnWidths( a, false );
      setCellRenderer( new FileCellRenderer() );
      addSortHeaderListener();
      
      fileHandler = tvrSelector;
      dragSource.createDefaultDragGestureRecognizer( this, DnDConstants.ACTION_COPY_OR_MOVE, this );
   }

   /**
    * A row counts as a folder when its type cell's text equals RemoteFile.FOLDER_TYPE; a null cell
    * means not a folder.
    */
   public boolean isFolderRow( int row )
   {
      Object obj = getValueAt( row, TYPE_COLUMN );
      if( obj != null && obj.toString().equals( RemoteFile.FOLDER_TYPE ) )
         return true;
      return false;
   }

   /**
    * Null, empty or fixed placeholder text counts as 0. Other text is parsed with the default
    * locale's NumberFormat, so 1,024 gives 1024 under an English locale and 12 KB gives 12 because
    * parsing stops at the first unusable character. Text that cannot be parsed is logged and
    * returns -1.
    */
   public long getSizeAt( int row )
   {
      long result = -1l;
      String szText = (String) getValueAt( row, SIZE_COLUMN );

      if( szText != null && !szText.equalsIgnoreCase( unnamed.b.g("") ) && !szText.equals( "" ) )
      {
         try
         {
            Number num = NumberFormat.getInstance().parse( szText );
            result = num.longValue();
         }
         catch( ParseException e )
         {
            LoggingFW.log( 40000, this, unnamed.b.g("") + szText );
         }
      }
      else
         result = 0;
      return result;
   }

   /**
    * Scans every row for a FileEntry whose path matches the name, ignoring case, and returns true
    * at the first such entry with flag bit 2 set. Matches without that bit do not stop the scan.
    */
   public boolean isNameChecked( String name )
   {
      for( int row = 0, count = getRowCount(); row < count; row ++ )
      {
         Object obj = getValueAt( row, NAME_COLUMN );
         if( obj instanceof FileEntry )
         {
            FileEntry entry = (FileEntry) obj;
            if( name.equalsIgnoreCase( entry.getPath() ) )
            {
               if( ( entry.getFlags() & 2 ) == 2 )
                  return true;
            }
         }
      }
      return false;
   }

   public int getRowFlags( int row )
   {
      Object obj = getValueAt( row, NAME_COLUMN );
      if( obj instanceof FileEntry )
      {
         FileEntry entry = (FileEntry) obj;
         return entry.getFlags();
      }
      return 0;
   }

   public void dragExit(DropTargetEvent dte)
   {}

   /**
    * Accepts every drag entering the table as copy or move; drop checks the data flavour
    * afterwards.
    */
   public void dragEnter(DropTargetDragEvent dtde)
   {
      dtde.acceptDrag( DnDConstants.ACTION_COPY_OR_MOVE );
   }

   public void drop(DropTargetDropEvent event)
   {
      try
      {
         Transferable transferable = event.getTransferable();
         if( transferable.isDataFlavorSupported( DataFlavor.javaFileListFlavor ) )
         {
            event.acceptDrop( DnDConstants.ACTION_COPY_OR_MOVE );
            @SuppressWarnings("unchecked")
            List<File> fileList = (List<File>) transferable.getTransferData( DataFlavor.javaFileListFlavor );
            Iterator<File> iterator = fileList.iterator();
            int count = 0;
            while( iterator.hasNext() )
            {
               File file = (File) iterator.next();
               // Each file goes to the handler with the batch size and its 1-based position, so
               // two dropped files arrive as (file, 2, 1) then (file, 2, 2). dropComplete(true)
               // follows only after all of them have been handled.
               fileHandler.fileDropped( this, file, fileList.size(), ++ count );
            }
            event.getDropTargetContext().dropComplete( true );
         }
         else
         {
            event.rejectDrop();
         }
      }
      catch( IOException exception )
      {
         exception.printStackTrace();
         event.rejectDrop();
      }
      catch( UnsupportedFlavorException ufException )
      {
         ufException.printStackTrace();
         event.rejectDrop();
      }
   }

   public void setRowSelected( int i, boolean flag )
   {
      FileEntry entry = (FileEntry) getValueAt( i, NAME_COLUMN );
      if( entry == null )
         return;
      entry.setSelected( flag );
   }

   /**
    * Returns the entry's path rather than its name, or empty text when the cell is null.
    */
   public String getNameAt( int row )
   {
      FileEntry entry = (FileEntry) getValueAt( row, NAME_COLUMN );
      if( entry == null )
         return "";
      return entry.getPath();
   }

   public void dragGestureRecognized(DragGestureEvent dge)
   {}

   public void dragOver(DropTargetDragEvent event)
   {}

	/**
	 * The tag parameter is a row index. The result of BitMath.orInt when add is true, or
	 * BitMath.andNotInt otherwise, applied to the current bits replaces the entry's flags. Rows
	 * whose name cell is not a FileEntry are left unchanged.
	 */
	public void updateRowFlag( int tag, int flag, boolean add ) 
	{
		int addFlag = add ? 1 : 0;
		
		Object obj = getValueAt( tag, NAME_COLUMN );
		if( obj instanceof FileEntry )
		{
			FileEntry entry = (FileEntry)obj;
			int current = entry.getFlags();
			flag = addFlag != 0 
				// Add flag
				? BitMath.orInt( current, flag ) 
				// Remove flag
				: BitMath.andNotInt( current, flag );
			
			entry.setFlags( flag );
		}
	}
}
