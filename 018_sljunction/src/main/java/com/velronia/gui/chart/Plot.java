package com.velronia.gui.chart;

import java.awt.Insets;
import java.awt.Paint;

import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.ui.RectangleInsets;

/**
 * The plot of a VelroniaChart (JFreeChart 1.0's plot).
 */
public class Plot {
	final org.jfree.chart.plot.Plot plot;

	Plot(org.jfree.chart.plot.Plot plot) {
		this.plot = plot;
	}

	/** The colours of the series (pie sections), in order. */
	public void setSeriesPaint(Paint[] paints) {
		plot.setDrawingSupplier(new DefaultDrawingSupplier(paints,
				DefaultDrawingSupplier.DEFAULT_OUTLINE_PAINT_SEQUENCE, DefaultDrawingSupplier.DEFAULT_STROKE_SEQUENCE,
				DefaultDrawingSupplier.DEFAULT_OUTLINE_STROKE_SEQUENCE, DefaultDrawingSupplier.DEFAULT_SHAPE_SEQUENCE));
	}

	public void setInsets(Insets insets) {
		plot.setInsets(new RectangleInsets(insets.top, insets.left, insets.bottom, insets.right));
	}
}
