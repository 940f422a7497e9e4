package com.velronia.gui.chart;

import org.jfree.chart.labels.StandardPieSectionLabelGenerator;

/**
 * The plot of a pie chart.
 */
public class PiePlot extends Plot {
	/** Section label type: no labels. */
	public static final int NO_LABELS = 0;

	PiePlot(org.jfree.chart.plot.PiePlot plot) {
		super(plot);
	}

	/** NO_LABELS draws no section labels; any other type labels each section with its name. */
	public void setSectionLabelType(int type) {
		((org.jfree.chart.plot.PiePlot) plot).setLabelGenerator(type == NO_LABELS ? null : new StandardPieSectionLabelGenerator());
	}
}
