/*
 * Turns an array of weighted, colored slices into an ARGB image and encodes it to a stream.
 * renderToStream sizes the image to the area and calls drawSlices. drawSlices sums all values and
 * fills one arc per slice in proportion to its share. It then calls drawOverlay, an empty hook a
 * subclass can override to paint on top. The inset fields shrink the arcs' bounding box from its
 * right and bottom edges.
 */
package com.velronia.chart;

import com.velronia.commons.util.logging.LoggingFW;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import strings.StringDecoder;

/**
 * Renders a pie chart image from a set of slices.
 */
public class PieChartRenderer {

	protected int insetWidth = 0, insetHeight = 0;

	private static final String TAG = "PieChart";

	protected void drawSlices(Graphics2D pie, Rectangle area, PieSlice[] slices) {
		pie.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		pie.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Draw each pie slice
		double total = 0.0D;
		for (int i = 0; i < slices.length; i++) {
			total += slices[i].value;
		}
		double curValue = 0.0D;
		int startAngle = 0;
		for (int i = 0; i < slices.length; i++) {
			// Angles come from the running total and are truncated to int. For example, values 1,
			// 1, 1 give start angles 0, 120 and 240, each with a 120-degree arc.
			startAngle = (int) (curValue * 360 / total);
			int arcAngle = (int) (slices[i].value * 360 / total);
			pie.setColor(slices[i].color);
			pie.fillArc(area.x, area.y, area.width - insetWidth, area.height - insetHeight, startAngle, arcAngle);
			curValue += slices[i].value;
		}

		drawOverlay(pie, area);
	}

	protected void drawOverlay(Graphics2D pie, Rectangle area) {
	}

	/**
	 * area refers to the area that you want to cover with the pie chart
	 */
	public boolean renderToStream(Rectangle area, PieSlice slices[], OutputStream os) {
		BufferedImage bi = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D pie = (Graphics2D) bi.createGraphics();

		try {
			drawSlices(pie, area, slices);
			ImageIO.write(bi, StringDecoder.decode(""), os);
			return true;
		} catch (IOException e) {
			// On a write failure the message is logged and the method falls through to return
			// false.
			LoggingFW.log(10000, TAG, StringDecoder.decode("") + e.getMessage());
		}
		return false;
	}
}
