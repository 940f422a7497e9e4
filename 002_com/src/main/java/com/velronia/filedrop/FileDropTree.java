/*
 * Turns a Swing tree into a drop target that accepts lists of files and forwards them one at a
 * time to a FileDropListener. The constructor registers the tree as its own drop target listener
 * and as a drag gesture listener on the default drag source. When a drag enters, copy-or-move is
 * accepted. On drop, a file-list transfer is unpacked and each file is reported with the total
 * count and its 1-based position. Any other transfer type, or a failure while reading the data,
 * rejects the drop.
 */
package com.velronia.filedrop;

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
import java.util.Iterator;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public class FileDropTree extends JTree implements DropTargetListener, DragGestureListener {

	DragSource dragSource;
	@SuppressWarnings("unused")
	DropTarget dropTarget;
	FileDropListener listener;

	@Override
	public void dropActionChanged(DropTargetDragEvent e) {
	}

	@Override
	public void dragExit(DropTargetEvent dte) {
	}

	@Override
	public void dragOver(DropTargetDragEvent dtde) {
	}

	public FileDropTree(TreeModel t, FileDropListener listener) {

		super(t);

		// Creating the DropTarget with this as its listener is what routes dragEnter and drop
		// calls to this class.
		dropTarget = new DropTarget(this, this);
		dragSource = DragSource.getDefaultDragSource();
		this.listener = listener;

		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);

	}

	@Override
	public void dragGestureRecognized(DragGestureEvent dge) {

	}

	@Override
	public void drop(DropTargetDropEvent dtde) {

		try {

			Transferable tr = dtde.getTransferable();

			if(tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {

				dtde.acceptDrop( DnDConstants.ACTION_COPY_OR_MOVE);

				@SuppressWarnings("unchecked")
				List<File> fileList = (List<File>)  tr.getTransferData(DataFlavor.javaFileListFlavor);
				Iterator<File> iterator = fileList.iterator();

				// Index starts at 1: with three files the listener receives (count 3, index 1),
				// then index 2, then index 3.
				int nIndex = 1;
				while(iterator.hasNext()) {

					File file = (File) iterator.next();
					listener.fileDropped(this, file, fileList.size(), nIndex++);

				}

				// Signals a successful transfer only after every file has been handed to the
				// listener.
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
	public void dragEnter(DropTargetDragEvent dtde) {

		dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);

	}

}
