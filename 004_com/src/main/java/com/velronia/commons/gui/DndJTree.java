/*
 * A JTree that accepts files dropped onto it and passes each file to a FileDropHandler. The
 * DropTarget field registers the tree as its own drop listener. dragEnter accepts copy or move.
 * drop reads the transferred file list and calls the handler once per file, passing the list size
 * and the file's position. The constructor also registers the tree with the default drag source as
 * a drag gesture listener.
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
	 * Created during field initialisation, before the constructor body runs, so the tree is a drop
	 * target from the moment it exists.
	 */
	DropTarget dropTarget = new DropTarget(this, this);
	DragSource dragSource = DragSource.getDefaultDragSource();
	/**
	 * Set by the constructor and called for every dropped file, so it must be non-null before a
	 * file list can be dropped.
	 */
	FileDropHandler acceptor;
	
	/**
	 * Constructs a DnD enabled JTree
	 * @param model the tree model
	 * @param acceptor - whom to call when a list of files has been dropped
	 */
	public DndJTree(TreeModel model, FileDropHandler acceptor){
		super(model);
		this.acceptor = acceptor;
		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
	}
	
	@Override
	public void dragExit(DropTargetEvent dte) {
		
	}

	@Override
	public void dragEnter(DropTargetDragEvent event) {
		event.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
	}

	@Override
	public void dragOver(DropTargetDragEvent event) {

	}

	@Override
	public void dropActionChanged(DropTargetDragEvent event) {

	}

	@Override
	public void dragGestureRecognized(DragGestureEvent event) {
	}

	@Override
	public void drop(DropTargetDropEvent event) {
		try {
			Transferable tr = event.getTransferable();
			if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
				List fileList = (List) tr.getTransferData(DataFlavor.javaFileListFlavor);
				Iterator iterator = fileList.iterator();
				// Position of the current file, starting at 1: a drop of three files gives the
				// calls (3, 1), (3, 2) and (3, 3).
				int counter = 1;
				while (iterator.hasNext()) {
					File file = (File) iterator.next();
					acceptor.onFileDropped(this, file, fileList.size(), counter++);
				}
				// Reports success to the drag source only after every file has been passed to the
				// acceptor.
				event.getDropTargetContext().dropComplete(true);
			} else {
				// Drags that carry no file list, such as plain text, are rejected here.
				event.rejectDrop();
			}
		} catch (IOException io) {
			io.printStackTrace();
			event.rejectDrop();
		} catch (UnsupportedFlavorException ufe) {
			ufe.printStackTrace();
			event.rejectDrop();
		}
	}
}
