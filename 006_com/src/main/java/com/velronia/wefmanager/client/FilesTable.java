/*
 * A sortable Swing table that lists files and folders in four columns (name, size, last modified,
 * type) and also accepts files dropped onto it as a file list. Each dropped file is passed, one at
 * a time, to the FileDropAcceptor given to the constructor. Column 0 holds ServerEntry objects.
 * The row helpers read each entry's label, treat its port value as a set of bit flags, and change
 * the entry in place instead of going through the table model.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.gui.FileDropAcceptor;
import com.velronia.commons.gui.table.CustomTable;
import com.velronia.commons.util.Bits;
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

public class FilesTable extends CustomTable implements DropTargetListener, DragGestureListener {
	
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Each label is paired with the model index it gets from the order of the addColumn calls in
	 * the constructor. Reordering those calls without updating the index constants breaks every
	 * lookup by column.
	 */
	public static final String FILE_NAME_NAME = "File/Folder";
	public static final int FILE_NAME_COL = 0;
	public static final String FILE_SIZE_NAME = "Size (bytes)";
	public static final int FILE_SIZE_COL = 1;
	public static final String FILE_LMD_NAME = "Last modified on";
	public static final int FILE_LMD_COL = 2;
	public static final String FILE_TYPE_NAME = "Type";
	public static final int FILE_TYPE_COL = 3;
	/**
	 * Created at field initialisation with the table as both component and listener, so the table
	 * receives drop events as soon as it exists.
	 */
	protected DropTarget dropTarget = new DropTarget(this, this);
	protected DragSource dragSource = DragSource.getDefaultDragSource(); 
	protected FileDropAcceptor acceptor;
	
	public FilesTable(FileDropAcceptor acceptor) {
		super(new ArrayList<String>(5));
		// Ten pixels are added to the inherited default row height.
		setRowHeight(getRowHeight() + 10);
		model.addColumn(FILE_NAME_NAME);
		model.addColumn(FILE_SIZE_NAME);
		model.addColumn(FILE_LMD_NAME);
		model.addColumn(FILE_TYPE_NAME);
		// Widths are listed in column order, and the array has one more entry than there are
		// columns.
		int[] width = {160, 120, 120, 50, 0};
		setColunmWidth(width, false);
		
		setRenderer(new FileTableRenderer() );
		setSortable();
		this.acceptor = acceptor;
		
		// Registers the table as a drag gesture source for copy or move, with this object notified
		// through dragGestureRecognized.
		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
	}

	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		// Accepts every entering drag without checking its data flavor; the flavor is checked only
		// in drop.
		dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
	}

	@Override
	public void dragExit(DropTargetEvent dte) {
	}

	@Override
	public void dragGestureRecognized(DragGestureEvent arg0) {
	}

	/**
	 * Only transfers offering javaFileListFlavor are accepted. Any other flavor, an IOException or
	 * an UnsupportedFlavorException rejects the drop, and the two exceptions are also printed.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void drop(DropTargetDropEvent dtde) {
		try {
			Transferable tr = dtde.getTransferable();
			if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				// The drop is accepted before the transfer data is read.
				dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
				java.util.List<File> fileList = (java.util.List<File>) tr
						.getTransferData(DataFlavor.javaFileListFlavor);
				// Positions start at 1, so with three files the acceptor receives count 3 with
				// positions 1, 2 and 3 in list order.
				int i = 1;
				Iterator<File> iterator = fileList.iterator();
				while (iterator.hasNext()) {
					File file = (File) iterator.next();
					acceptor.fileDroppedFromExplorer(this, file, fileList.size(), i++);
				}
				// Reached only after every file has been passed on. A runtime exception thrown by
				// the acceptor is not caught here and skips this call.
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

	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
	}
	
	/**
	 * Reads column 1 as a String, so a non-String cell throws ClassCastException. Null or empty
	 * text gives 0. If a '(' appears after the first character, the text between it and the last
	 * character is parsed instead; for example "1 KB (1,024)" becomes "1,024", which is 1024 with
	 * a default-locale NumberFormat using comma grouping. Text that does not parse is logged and
	 * gives -1.
	 */
	public long getFileSize(int row) {

		String size = (String) getValueAt(row, 1);
		if (size == null || size.equalsIgnoreCase(unnamed.StringDecoder.decode("")) || size.equals("")) {
			return 0L;
		}
		try {
			// When the value contains parentheses, parse the part inside them
			int pos = size.indexOf('(');
			if (pos > 0) {
				size = size.substring(pos + 1, size.length() - 1);
			}
			return NumberFormat.getInstance().parse(size).longValue();
		} catch (ParseException e) {
			LoggingFW.log(40000, this, unnamed.StringDecoder.decode("") + size);
			return -1;
		}
	}
	
	/**
	 * True only for an exact, case-sensitive match of the type column with "Folder"; null or any
	 * other text gives false.
	 */
	public boolean isFolder(int i) {
		Object obj = getValueAt(i, 3); // File type
		if (obj != null && obj.toString().equals("Folder")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks whether an entry whose name matches the given value carries the locked flag (2)
	 * @param currUser
	 * @return
	 */
	public boolean isLockedByADifferentUser(String currUser) {
		// Scans every row and skips cells that are not ServerEntry. The label is compared with
		// currUser ignoring case, so a null currUser throws once a ServerEntry is reached. A port
		// value of 3 gives 3 & 2 = 2 and returns true; a value of 5 gives 0 and the scan
		// continues.
		for (int i=0, iLen = getRowCount(); i<iLen; i++) {
			Object obj = getValueAt(i, FILE_NAME_COL); // File name
			if (obj instanceof ServerEntry) {
				ServerEntry file = (ServerEntry) obj;
				if (currUser.equalsIgnoreCase(file.getLabel())) {
					if ((file.getPort() & 2) == 2) return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the port value of the column 0 ServerEntry as flag bits, or 0 when the cell is null
	 * or holds anything else.
	 */
	public int getFlags(int row) {
		
		Object obj = getValueAt(row, 0);
		if (obj instanceof ServerEntry) {
			ServerEntry se = (ServerEntry) obj;
			return se.getPort();
		}

		return 0;
	}

	/**
	 * Column 0 is cast directly, so a cell of another type throws ClassCastException; a null cell
	 * gives an empty name.
	 */
	public String getFileName(int row) {
		
		ServerEntry file = (ServerEntry) getValueAt(row, FilesTable.FILE_NAME_COL); // File name
		if (file == null) return "";
		return file.getLabel();
	}
	
	/**
	 * Doesn't set the value in the model
	 * @param row
	 * @param active
	 */
	public void setModifiedFlag(int row, boolean active) {
		
		// The entry object in the cell is changed directly; nothing here fires a model event or a
		// repaint.
		ServerEntry file = (ServerEntry) getValueAt(row, FilesTable.FILE_NAME_COL); // File name
		if (file != null) {
			file.setActive(active);
		}
	}

	/**
	 * Reads the entry's port value, passes it with the flag to Bits.setFlag or Bits.clearFlag
	 * depending on add, and stores the result back. Rows whose cell is not a ServerEntry are left
	 * alone.
	 */
	public void addRemoveFlag(int row, int flag, boolean add) {
		
		Object obj = getValueAt(row, 0);
		if (obj instanceof ServerEntry) {
			ServerEntry se = (ServerEntry) obj;

			int f = se.getPort();
			if (add) {
				f = Bits.setFlag(f, flag);
			} else {
				f = Bits.clearFlag(f, flag);
			}
			
			se.setPort(f);
		}
	}


	@Override
	public void dragOver(DropTargetDragEvent arg0) 
	{
	}
}
