/*
 * JTree that accepts files dragged onto it and passes each one to a FileDropAcceptor. The drop
 * target is registered on the tree itself. dragEnter allows a copy or a move, and drop unpacks the
 * file list and calls the acceptor once per file with the list size and a 1-based index. The other
 * drag callbacks do nothing.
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

/**
 * This class implements the file drop in a tree.
 */
public class DndJTree extends JTree implements DropTargetListener, DragGestureListener {
    DragSource dragSource;

    /**
     * Receives every dropped file; it is set once, in the constructor.
     */
    FileDropAcceptor acceptor; // The other party that should know about the
                                // file drops

    DropTarget dropTarget = new DropTarget(this, this);

    @Override
    public void dragEnter(DropTargetDragEvent event) {
        // Accepting on entry lets a later drop go ahead with either a copy or a move action.
        event.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
    }

    @Override
    public void dragExit(DropTargetEvent event) {
    }

    @Override
    public void dragOver(DropTargetDragEvent event) {
    }

    @Override
    public void dragGestureRecognized(DragGestureEvent event) {
    }

    public DndJTree(TreeModel model, FileDropAcceptor fileAcceptor) {
        super(model);
        // A gesture recognizer is registered on this tree, but dragGestureRecognized is empty, so
        // dragging out of the tree starts no transfer.
        dragSource = DragSource.getDefaultDragSource();
        this.acceptor = fileAcceptor;

        // component, action, listener
        dragSource
                .createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent event) {
    }

    @Override
    public void drop(DropTargetDropEvent event) {
        try {
            Transferable tr = event.getTransferable();
            if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                // Only the Java file-list flavor is taken; any other data falls to rejectDrop
                // below.
                event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

                // Get a useful list
                List fileList = (List) tr
                        .getTransferData(DataFlavor.javaFileListFlavor);
                Iterator iterator = fileList.iterator();

                // The index counts from 1. For three dropped files the acceptor gets size 3 with
                // indexes 1, 2 and 3, in list order.
                int index = 1;
                while (iterator.hasNext()) {
                    File file = (File) iterator.next();
                    // Now down to the point. Send the file to the other party
                    // that should know about it
                    acceptor.fileDroppedFromExplorer(this, file, fileList
                            .size(), index++);
                }
                // Tells the drag source the drop succeeded once every file has been handed over.
                event.getDropTargetContext().dropComplete(true);
            } else {
                event.rejectDrop();
            }
        } catch (IOException io) {
            // Read and flavor failures are printed and the drop is rejected, so these checked
            // exceptions never leave the handler.
            io.printStackTrace();
            event.rejectDrop();
        } catch (UnsupportedFlavorException ufe) {
            ufe.printStackTrace();
            event.rejectDrop();
        }
    }

}
