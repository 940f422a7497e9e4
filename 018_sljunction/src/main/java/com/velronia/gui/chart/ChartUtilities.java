/*
 * Writes a VelroniaChart as PNG by passing the JFreeChart it wraps, at the given width and height,
 * to JFreeChart's PNG writer.
 */
package com.velronia.gui.chart;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes charts as images (on JFreeChart 1.0).
 */
public class ChartUtilities {
	public static void writeChartAsPNG(OutputStream out, VelroniaChart chart, int width, int height) throws IOException {
		org.jfree.chart.ChartUtilities.writeChartAsPNG(out, chart.chart, width, height);
	}
}
