package com.velronia.commons.simplechart;

import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Creates a PIE Chart using the provided data
 */
public class PieChart {

	private static final String LOG_STR = "PieChart";

	protected int yGutter = 0;
	protected int xGutter = 0;

	/**
	 * Creates a pie chart and saves it to the provided output stream as a PNG.
	 * 
	 * @param rect
	 * @param data
	 * @param output
	 * @return true if the image was written, false otherwise
	 */
	public boolean drawPie(Rectangle rect, Slice[] data, OutputStream output) {

		// The image matches the rectangle's width and height, so a pie drawn at area.x/area.y with
		// nonzero offsets is shifted inside it by that amount.
		BufferedImage bi = new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		try {
			drawPie(g, rect, data);
			ImageIO.write(bi, "png", output);
			return true;
		} catch (IOException e) {
			LoggingFW.log(10000, LOG_STR, "Unable to draw pie chart. " + e.getMessage());
			return false;
		}
	}

	protected void drawPie(Graphics2D g, Rectangle area, Slice[] slices) {

		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Find the sum of values
		double total = 0;
		// If the total is 0, every angle division gives NaN, which casts to 0, so no arc is
		// filled.
		for (int i = 0; i < slices.length; i++)
			total += slices[i].value;

		// Drawing a full circle starting at the 3 o'clock position
		double curValue = 0.0D;
		int startAngle = 0;
		for (int i = 0; i < slices.length; i++) {

			// Calculate the slice and then fill it:
			startAngle = (int) (curValue * 360 / total);
			int arcAngle = (int) (slices[i].value * 360 / total);
			g.setColor(slices[i].color);
			// The gutters shrink the oval's width and height only, leaving a strip free at the
			// right and bottom.
			g.fillArc(area.x, area.y, area.width-xGutter, area.height-yGutter, startAngle, arcAngle);
			curValue += slices[i].value;
		}
		// Runs after all slices are filled, so anything a subclass draws lands on top of the pie.
		renderAdditionalDrawing(g, area);

	}

	/**
	 * Does nothing. Intended to be used in the subclass
	 * 
	 * @param g
	 * @param area
	 */
	protected void renderAdditionalDrawing(Graphics2D g, Rectangle area) {}

}
