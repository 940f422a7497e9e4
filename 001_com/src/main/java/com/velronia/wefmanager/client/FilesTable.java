/*
 * Shows files and folders in a four-column table: name, size, last-modified and type. The name
 * cell holds a NamedEntry whose priority value is used as a bitmask of flags, and most row helpers
 * read from or write to that entry. The table is also a drop target. Each file dropped onto it
 * from the desktop is passed to the FileDropListener given to the constructor, together with its
 * position in the drop. Drag gestures that start on the table are routed back to this object.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.gui.FileDropListener;
import com.velronia.commons.gui.table.CustomTable;
import com.velronia.commons.util.BitUtils;
import com.velronia.commons.util.logging.LoggingFW;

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

import unnamed.StringDecoder;

/**
 * Each *_COL index matches the order in which the constructor adds the column names, so changing
 * one order means changing the other.
 */
public class FilesTable extends CustomTable implements DropTargetListener, DragGestureListener {
	public static final String FILE_LMD_NAME = "Last modified on";
	public static final String FILE_SIZE_NAME = "Size (bytes)";
	public static final int FILE_LMD_COL = 2;
	public static final String FILE_TYPE_NAME = "Type";
	protected FileDropListener acceptor;
	public static final int FILE_SIZE_COL = 1;
	/**
	 * Created in a field initializer with this table as both component and listener, so the table
	 * accepts drops as soon as it exists.
	 */
	protected DropTarget dropTarget = new DropTarget(this, this);
	public static final int FILE_TYPE_COL = 3;
	protected DragSource dragSource = DragSource.getDefaultDragSource();

	public static final String FILE_NAME_NAME = "File/Folder";

	public static final int FILE_NAME_COL = 0;

	/**
	 * Returns the priority bitmask of the row's NamedEntry, or 0 when the name cell is null or
	 * holds some other object.
	 */
	public int getFlags(int idx) {
		Object td = null;
		if ((td = getValueAt(idx, FILE_NAME_COL)) instanceof NamedEntry) {
			NamedEntry dos = (NamedEntry) td;
			return dos.getPriority();
		}
		return 0;
	}

	public void dragExit(DropTargetEvent dte) {
	}

	/**
	 * Scans every row and compares paths without regard to case. It returns true at the first
	 * entry with that path and bit 2 set. A matching entry without the bit does not stop the scan.
	 */
	public boolean isLockedByADifferentUser(String fname) {
		int len = getRowCount();
		for (int iter = 0; iter < len; iter++) {
			Object obj = getValueAt(iter, FILE_NAME_COL);
			if (obj instanceof NamedEntry) {
				NamedEntry dos = (NamedEntry) obj;
				if (fname.equalsIgnoreCase(dos.getPath())) {
					// Flag 2 marks a file locked by another user
					if ((dos.getPriority() & 2) == 2) {
						return true;
					}
				}
			}
		} // End of for loop
		return false;
	}

	/**
	 * The match is exact and case-sensitive against the type cell's text, and a null cell counts
	 * as not a folder.
	 */
	public boolean isFolder(int row) {
		Object obj = getValueAt(row, FILE_TYPE_COL);
		if (obj != null) {
			String sob = obj.toString();
			if (sob.equals("Folder"))
				return true;
			else
				return false;
		}
		return false;
	}

	/**
	 * Writes the entry's enabled state, not its priority bits. The name cell must hold a
	 * NamedEntry or be null, otherwise the cast throws ClassCastException.
	 */
	public void setModifiedFlag(int row, boolean flag) {
		NamedEntry dos = (NamedEntry) getValueAt(row, FILE_NAME_COL);
		if (dos != null) {
			dos.setEnabled(flag);
		}
	}

	public void dragOver(DropTargetDragEvent dtde) {
	}

	/**
	 * Every drag is accepted on entry whatever its data flavor, so unsupported data is filtered
	 * out only in drop.
	 */
	public void dragEnter(DropTargetDragEvent dtde) {
		dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
	}

	/**
	 * Parses the size text with the default-locale NumberFormat, so in a locale that groups with
	 * commas "1,024" yields 1024. Parsing stops at the first character it can't use, so "12abc"
	 * yields 12. Null, empty or matching cells give 0, and text that can't be parsed at all is
	 * logged and gives -1.
	 */
	public long getFileSize(int row) {
		String sob = (String) getValueAt(row, FILE_SIZE_COL);
		if (sob != null && !sob.equalsIgnoreCase(StringDecoder.decode("")) && !sob.equals("")) {
			try {
				NumberFormat nf = NumberFormat.getInstance();
				Number n = nf.parse(sob);
				return n.longValue();
			} catch (ParseException pe) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + sob);
				return -1;
			}
		}
		return 0;
	}

	public void dragGestureRecognized(DragGestureEvent dge) {
	}

	public void dropActionChanged(DropTargetDragEvent dtde) {
	}

	/**
	 * Adds the four column names in *_COL order, then sets widths, the renderer and sorting before
	 * storing the drop listener.
	 */
	public FilesTable(FileDropListener fdl) {
		super(new ArrayList(5));

		model.addColumn(FILE_NAME_NAME);
		model.addColumn(FILE_SIZE_NAME);
		model.addColumn(FILE_LMD_NAME);
		model.addColumn(FILE_TYPE_NAME);
		setColunmWidth(new int[] { 160, 120, 120, 50, 0 }, false);
		setRenderer(new FileTableRenderer());

		setSortable();
		acceptor = fdl;
		// With this recognizer, a copy or move drag that starts on the table is reported to
		// dragGestureRecognized.
		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
	}

	/**
	 * Returns an empty string for an empty name cell. A non-NamedEntry cell throws on the cast, as
	 * in setModifiedFlag.
	 */
	public String getFileName(int row) {
		NamedEntry dos = (NamedEntry) getValueAt(row, FILE_NAME_COL);
		if (dos == null) {
			return "";
		} else
			return dos.getPath();
	}

	/**
	 * Sets the flag bits in the entry's priority when add is true and clears them otherwise, so
	 * flag may carry several bits at once. Rows whose name cell is not a NamedEntry are left
	 * unchanged.
	 */
	public void addRemoveFlag(int row, int flag, boolean add) {
		int flags = (add == true) ? 1 : 0;
		Object obj = getValueAt(row, FILE_NAME_COL);
		if (obj instanceof NamedEntry) {
			NamedEntry dos = (NamedEntry) obj;
			int id = dos.getPriority();
			if (flags != 0) {
				dos.setPriority(BitUtils.setBits(id, flag));
			} else {
				dos.setPriority(BitUtils.clearBits(id, flag));
			}
		}
	}

	/**
	 * Only a list of files is accepted. Each file is passed to the acceptor with the list size and
	 * a 1-based position, so three files arrive as (3,1), (3,2) and (3,3). The drop is reported
	 * complete only after every callback returns. An IOException or unsupported-flavor error
	 * prints its stack trace and rejects the drop.
	 */
	public void drop(DropTargetDropEvent dtde) {
		try {
			Transferable tr = dtde.getTransferable();
			if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
				List fileList = (List) tr.getTransferData(DataFlavor.javaFileListFlavor);

				int count = 1;
				Iterator iterator = fileList.iterator();
				while (iterator.hasNext()) {
					File f = (File) iterator.next();
					acceptor.fileDroppedFromExplorer(this, f, fileList.size(), count++);
				}
				dtde.getDropTargetContext().dropComplete(true);
			} else {
				dtde.rejectDrop();
			}
		} catch (IOException io) {
			io.printStackTrace();
			dtde.rejectDrop();
		} catch (UnsupportedFlavorException ufe) {
			ufe.printStackTrace();
			dtde.rejectDrop();
		}
	}
}
