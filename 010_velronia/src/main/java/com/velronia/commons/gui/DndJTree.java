/*
 * A tree that takes file drops from outside the application and hands each dropped file to a
 * FileDropListener. The tree is its own DropTarget listener and is also registered with the
 * default DragSource as its drag gesture listener. Only drag enter and drop do any work: entering
 * accepts copy or move, and a drop of a Java file list calls the listener once per file with the
 * total count and that file's 1-based position.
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
	
	DragSource dragSource;	// the default DragSource
	/**
	 * Field initialisers run after super(tModel) but before the constructor body, so the drop
	 * target exists before acceptor is set; drops can only arrive once the component is shown.
	 */
	DropTarget dropTarget = new DropTarget(this, this);
	FileDropListener acceptor;

	@Override
	public void dragOver(DropTargetDragEvent dtde) {
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
		
	}
	
	
	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		// Every drag is allowed on entry; whether it really carries files is only checked in drop.
		dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
		
	}
	
	@Override
	public void dragExit(DropTargetEvent dte) {
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void drop(DropTargetDropEvent dtde) {
		try {
			Transferable tr = dtde.getTransferable();

			// Drops that carry no file list, such as dragged text, are refused here before
			// anything is accepted.
			if (!tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				dtde.rejectDrop();
				return;
			}

			// The drop is accepted before the transfer data is read.
			dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
			// Get iterator of files
			List<File> list = (List<File>) (tr.getTransferData(DataFlavor.javaFileListFlavor));
			Iterator<File> i = list.iterator();
			// The position is 1-based: for three dropped files the listener gets (3, 1), (3, 2)
			// and (3, 3).
			int j = 1;
			while (i.hasNext()) {
				File file = i.next();
				acceptor.fileDroppedFromExplorer(this, file,
					list.size(), j++);
			}
			// Reports a successful transfer once every file has been handed to the listener.
			dtde.getDropTargetContext().dropComplete(true);

		} catch (IOException io) {
			io.printStackTrace();
			// The error is printed and the drop refused; no file after the failure point reaches
			// the listener.
			dtde.rejectDrop();
		} catch (UnsupportedFlavorException ufe) {
			ufe.printStackTrace();
			dtde.rejectDrop();
		}
	}

	
	@Override
	public void dragGestureRecognized(DragGestureEvent dge) {
		
	}
	
	
	public DndJTree(TreeModel tModel, 
			FileDropListener acceptor) {
		super(tModel);
		// The constructor registers the tree as a drag source for copy or move gestures on the
		// shared default DragSource.
		dragSource = DragSource.getDefaultDragSource();
		this.acceptor = acceptor;
		dragSource.createDefaultDragGestureRecognizer(
	            this,  //component where drag originates
	            DnDConstants.ACTION_COPY_OR_MOVE, //actions
	            this);                  //drag gesture listener
	}
	
}
