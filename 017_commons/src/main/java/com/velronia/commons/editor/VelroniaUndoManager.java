/*
 * Undo manager that records the edit carried by every undoable-edit event it is notified of by
 * passing it to addEdit.
 */
package com.velronia.commons.editor;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoManager;

public class VelroniaUndoManager extends UndoManager {
 
	public void undoableEditHappened( UndoableEditEvent e ){
		addEdit( e.getEdit() );
	}
}
