/*
 * Renders cells of the file table on a striped background, and for the name column replaces the
 * text with the entry's path plus an icon looked up by file name. FileTableModel installs it as
 * its renderer, and the flag bits on each FileEntry choose the text colour.
 */
package com.velronia.wefmanager.client;

import com.velronia.ui.renderer.StripedCellRenderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTable;

public class FileCellRenderer extends StripedCellRenderer
{
   public FileCellRenderer()
   {
      super( Color.WHITE, Color.WHITE, Color.DARK_GRAY );
   }

   @Override
   public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
   {
      Component comp = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
      // Cleared on every call because one renderer component paints many cells; otherwise a
      // name-column icon would carry over into other cells.
      setIcon( null );
      if( isSelected )
         setForeground( Color.white );
      else
         setForeground( Color.black );

      if( column == FileTableModel.NAME_COLUMN )
      {
         // Split the text into file name and file path
         ImageIcon icoFile = null;
         String fileName = "";
         String filePath = "";

         if( value instanceof FileEntry )
         {
            FileEntry entry = (FileEntry) value;
            fileName = entry.getName() + "";
            filePath = entry.getPath();

            if( entry.isSelected() )
               setForeground( Color.red );

            // The flag checks run after the selection check, so bit 2 turns even a selected entry
            // grey, while bit 1 takes precedence over bit 2. Bit 2 also wraps the path in fixed
            // prefix and suffix text.
            if( ( entry.getFlags() & 1 ) == 1 )
               setForeground( Color.red );
            else if( ( entry.getFlags() & 2 ) == 2 )
            {
               setForeground( Color.lightGray );
               filePath = unnamed.b.g("") + filePath + unnamed.b.g("");
            }
         }
         else
         {
            // Other values are expected as name|path text; with no separator, or one at position
            // 0, both parts stay empty.
            int pos = getText().indexOf( '|' );

            if( pos > 0 )
            {
               fileName = "" + getText().substring( 0, pos );
               filePath = getText().substring( pos + 1 );
            }
         }

         // The text is swapped for the path only when an icon is found; without one, the cell
         // keeps the text the superclass set.
         icoFile = IconCache.getInstance().getIcon( fileName );
         if( icoFile != null )
         {
            setText( filePath );
            setIcon( icoFile );
         }
      }
      return comp;
   }
}
