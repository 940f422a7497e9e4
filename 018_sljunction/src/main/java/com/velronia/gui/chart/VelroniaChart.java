package com.velronia.gui.chart;

import java.awt.Paint;

import org.jfree.chart.JFreeChart;

/**
 * A chart: JFreeChart 1.0's chart with the plot seen through this package's Plot.
 */
public class VelroniaChart {
	final JFreeChart chart;
	private final Plot plot;

	public VelroniaChart(JFreeChart chart) {
		this.chart = chart;
		org.jfree.chart.plot.Plot p = chart.getPlot();
		this.plot = p instanceof org.jfree.chart.plot.PiePlot ? new PiePlot((org.jfree.chart.plot.PiePlot) p) : new Plot(p);
	}

	public void setBackgroundPaint(Paint paint) {
		chart.setBackgroundPaint(paint);
	}

	public Plot getPlot() {
		return plot;
	}
}
