/*
 * Turns a JTree into a drop target for lists of files: the constructor registers the tree as its
 * own drop listener and as the gesture listener on the default drag source. Drags entering the
 * tree are accepted as copy or move whatever they carry. Only at drop time is the payload checked
 * for a file list, and each dropped file is then handed, one call per file, to the
 * FileDropAcceptor given at construction.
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
 * A JTree which is drag source and drop target.
 */
public class DndJTree
    extends JTree
    implements
            DropTargetListener,
            DragGestureListener
                                 {

    DropTarget dropTarget = null;
    DragSource dragSource = null;

    /**
     * Receives every file of an accepted drop; it must be non-null, since drop calls it without a
     * check.
     */
    FileDropAcceptor acceptor;
    public DndJTree(TreeModel treeModel, FileDropAcceptor acceptor) {
	super( treeModel);
        this.dropTarget = new DropTarget(this, this);
        dragSource = DragSource.getDefaultDragSource();
        this.acceptor = acceptor;
        // Gestures recognized on the tree are delivered to dragGestureRecognized below.
        dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.
            ACTION_COPY_OR_MOVE, this);
    }

    public void dragEnter(DropTargetDragEvent dropTargetDragEvent) {
        dropTargetDragEvent.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
    }

    public void dragExit(DropTargetEvent dropTargetEvent) {
    }

    public void dragOver(DropTargetDragEvent dropTargetDragEvent) {
    }

    public void drop(DropTargetDropEvent dropTargetDropEvent) {
        try {
            Transferable tr = dropTargetDropEvent.getTransferable();

            if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                dropTargetDropEvent.acceptDrop(DnDConstants.
                                               ACTION_COPY_OR_MOVE);
                List fileList = (List) tr.getTransferData(DataFlavor.
                    javaFileListFlavor);
                // Positions are 1-based: dropping three files gives calls with total and position
                // (3, 1), (3, 2) and (3, 3).
                int fdropNum = 1;
                for (Iterator iterator = fileList.iterator(); iterator.hasNext(); ) {
                    File f = (File) iterator.next();
                    acceptor.fileDroppedFromExplorer(this, f, fileList.size(),
                    		fdropNum);
                    fdropNum++;
                }
                // Success is signalled only after every file has been passed to the acceptor.
                dropTargetDropEvent.getDropTargetContext().dropComplete(true);
            }
            else {
                dropTargetDropEvent.rejectDrop();
            }
        }
        catch (IOException io) {
            // Failures reading the file list are printed and the drop is rejected rather than
            // thrown.
            io.printStackTrace();
            dropTargetDropEvent.rejectDrop();
        }
        catch (UnsupportedFlavorException ufe) {
            ufe.printStackTrace();
            dropTargetDropEvent.rejectDrop();
        }
    }

    public void dropActionChanged(DropTargetDragEvent dropTargetDragEvent) {
    }

    public void dragGestureRecognized(DragGestureEvent dragGestureEvent) {
    }

}
