package com.velronia.commons.util;

import com.velronia.commons.util.pool.Task;

import java.awt.Component;

/**
 * Pooled task that turns a component's wait cursor on or off (TGlob.hourGlassMT).
 */
public class CursorTask implements Task {

	private final Component comp;
	private final boolean enable;

	public CursorTask(Component comp, boolean enable) {
		this.comp = comp;
		this.enable = enable;
	}

	public void execute() {
		TGlob.hourGlass(comp, enable);
	}
}
