/*
 * Builds JFreeChart's 3D pie chart with no tooltips and no URLs, and wraps it in a VelroniaChart.
 */
package com.velronia.gui.chart;

import org.jfree.data.general.PieDataset;

/**
 * Builds charts (on JFreeChart 1.0).
 */
public class ChartFactory {
	public static VelroniaChart createPie3DChart(String title, PieDataset data, boolean legend) {
		return new VelroniaChart(org.jfree.chart.ChartFactory.createPieChart3D(title, data, legend, false, false));
	}
}
