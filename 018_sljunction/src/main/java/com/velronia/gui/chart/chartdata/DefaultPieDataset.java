package com.velronia.gui.chart.chartdata;

/**
 * Pie chart data: one value per section key (JFreeChart 1.0's dataset).
 */
public class DefaultPieDataset extends org.jfree.data.general.DefaultPieDataset {
}
