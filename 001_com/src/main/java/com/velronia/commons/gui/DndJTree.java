/*
 * Tree view that takes files dropped from outside the application and passes each one, in order,
 * to the FileDropListener given to the constructor. The tree registers itself as its own drop
 * target listener and, through the default DragSource, as its drag gesture listener. A drop is
 * accepted as copy or move only when it offers a Java file list. Any other drop, and any failure
 * reading the list, is rejected.
 */
package com.velronia.commons.gui;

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

public class DndJTree extends JTree implements DropTargetListener, DragGestureListener {
	/**
	 * Created during field initialization, so drop events reach this object's listener methods as
	 * soon as the tree exists.
	 */
	DropTarget dropTarget = new DropTarget(this, this);
	FileDropListener acceptor;
	DragSource dragSource = DragSource.getDefaultDragSource();

	public void dragOver(DropTargetDragEvent dtde) {
	}

	public void dropActionChanged(DropTargetDragEvent dtde) {
	}

	/**
	 * Any drag is accepted here whatever it carries; the file-list check is left to drop.
	 */
	public void dragEnter(DropTargetDragEvent dtde) {
		dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
	}

	public DndJTree(TreeModel mdl, FileDropListener acceptor) {
		super(mdl);
		this.acceptor = acceptor;
		dragSource.createDefaultDragGestureRecognizer(this,
				DnDConstants.ACTION_COPY_OR_MOVE, this);
	}

	public void drop(DropTargetDropEvent dtde) {
		try {
			Transferable tr = dtde.getTransferable();
			if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
				// Ordinals start at 1, so a drop of three files calls the listener with (3,1),
				// (3,2), (3,3).
				List<File> fileList = (List<File>) tr.getTransferData(DataFlavor.javaFileListFlavor);
				int i=1;
				for (Iterator<File> it = fileList.iterator(); it.hasNext();) {
					File f = it.next();
					// Call the listener
					acceptor.fileDroppedFromExplorer(this, f, fileList.size(), i++);
				}
				// Reported only after the listener has been called for every file.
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

	public void dragGestureRecognized(DragGestureEvent dge) {
	}

	public void dragExit(DropTargetEvent dte) {
	}
}
