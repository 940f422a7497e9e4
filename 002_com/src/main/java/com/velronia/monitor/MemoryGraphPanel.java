package com.velronia.monitor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import unnamed.StringDecoder;

/**
 * Graph of memory usage
 * 
 */
public class MemoryGraphPanel extends JPanel implements Runnable 
{
	private Graphics2D offscreenGraphics;
	private BufferedImage offscreenImage;
	private Font labelFont = new Font(StringDecoder.decode(""), Font.PLAIN, 11);
	private Runtime runtime;
	private int width, height;
	private int ascent;
	private int descent;
	private Rectangle2D.Float barRect;
	private Rectangle2D.Float freeBar;
	private Rectangle graphRect;
	private Line2D.Float gridLine;
	private Color borderColor, usedColor;
	private int scrollOffset;
	private int[] memHistory;
	private int historyIndex;
	private String usedLabel;

	/**
	 * The thread that periodically repaints the graph
	 */
	public Thread thread;

	/**
	 * Constructs a MemoryGraphPanel
	 */
	public MemoryGraphPanel() 
	{
		runtime = Runtime.getRuntime();

		graphRect = new Rectangle();
		barRect = new Rectangle2D.Float();
		freeBar = new Rectangle2D.Float();
		gridLine = new Line2D.Float();

		borderColor = new Color(46, 139, 87);
		usedColor = new java.awt.Color(0, 100, 0); 

		setBackground(Color.black);
	}

	/**
	 * Called by the thread: waits until the panel is showing, then recreates the offscreen
	 * resources when the size changes, repaints and sleeps.
	 */
	@Override
	public void run() 
	{
		Dimension dim;
		Thread currentThread = Thread.currentThread();

		// wait until the panel is showing and has a size
		while (thread == currentThread && !isShowing() || getSize().width == 0) 
		{
			try 
			{
				Thread.sleep(500);
			} 
			catch (InterruptedException ie) 
			{
				return;
			}
		}

		while (thread == currentThread && isShowing()) 
		{
			// Dimensions of offscreen image must be determined in render thread
			// and appropriate offscreen resources are created
			dim = getSize();
			if (dim.width != width || dim.height != height) 
			{
				width = dim.width;
				height = dim.height;
				offscreenImage = (BufferedImage) createImage(width, height);

				offscreenGraphics = offscreenImage.createGraphics();
				offscreenGraphics.setFont(labelFont);

				FontMetrics fontMetrics = offscreenGraphics.getFontMetrics(labelFont);
				ascent = fontMetrics.getAscent();
				descent = fontMetrics.getDescent();

			}

			repaint();

			try 
			{
				Thread.sleep(refreshInterval);

			} 

			catch (InterruptedException ie) 
			{
				break;
			}
		}
		thread = null;

	}

	/**
	 * Returns maximum size
	 * 
	 * @return Dimension
	 */
	@Override
	public Dimension getMaximumSize() 
	{
		return getPreferredSize();
	}

	/**
	 * Returns preferred size
	 * 
	 * @return Dimension
	 */
	@Override
	public Dimension getPreferredSize() 
	{
		return new Dimension(135, 80);
	}

	/**
	 * Starts the background repaint thread
	 */
	public void startMonitor() 
	{
		// Creates a thread
		thread = new Thread(this);

		// Sets its priority lower
		thread.setPriority(Thread.MIN_PRIORITY);

		thread.setName(StringDecoder.decode(""));

		// Starts thread
		thread.start();
	}

	/**
	 * Stop background thread
	 */
	public synchronized void stopMonitor() 
	{
		// Stops thread
		thread = null;
		notify();
	}

	/**
	 * Returns minimum size
	 * 
	 * @return Dimension
	 */
	@Override
	public Dimension getMinimumSize() 
	{
		return getPreferredSize();
	}

	/**
	 * Draws the memory labels, bars, grid and history line into the offscreen image and
	 * copies it to the screen. Does nothing until the offscreen image exists.
	 * 
	 * @param g Graphics
	 */
	@Override
	public void paint(Graphics g) 
	{
		if (offscreenGraphics != null) 
		{
			float freeMem, totalMem, used;
			float labelHeight, graphHeight, unitHeight, labelWidth;

			offscreenGraphics.setBackground(getBackground());
			offscreenGraphics.clearRect(0, 0, width, height);

			freeMem = runtime.freeMemory();
			totalMem = runtime.totalMemory();

			offscreenGraphics.setColor(Color.green);
			offscreenGraphics.drawString(String.valueOf((int) (totalMem / 1024)) + StringDecoder.decode(""), 4, ascent + 0.5f);

			used = totalMem - freeMem;
			usedLabel = String.valueOf((int) (used / 1024)) + StringDecoder.decode("");

			offscreenGraphics.drawString(usedLabel, 4, height - descent);

			labelHeight = ascent + descent;
			graphHeight = height - labelHeight * 2 - 0.5f;

			labelWidth = 30;

			int rectHeight = (int) (graphHeight / 10);
			int rectWidth = (width - (int) labelWidth - 5) / 15;
			unitHeight = graphHeight / 10;

			// Ten bars: the share of free memory in the dark colour, the rest in green
			offscreenGraphics.setColor(usedColor);
			int nUsed = (int) ((freeMem / totalMem) * 10);

			int i = 0;
			for (i = 0; i < nUsed; i++)
			{
				barRect.setRect(5, labelHeight + i * unitHeight, 20, unitHeight - 1);
				offscreenGraphics.fill(barRect);					
			}

			offscreenGraphics.setColor(Color.green);
			for (; i < 10; i++)
			{
				freeBar.setRect(5, labelHeight + i * unitHeight, 20, unitHeight - 1);
				offscreenGraphics.fill(freeBar);					
			}

			offscreenGraphics.setColor(borderColor);

			graphRect.setRect((int) labelWidth, (int) labelHeight, width - (int) labelWidth - 5, (int) graphHeight);

			// Draws graph border
			offscreenGraphics.draw(graphRect);

			// Draws horizontal unit lines
			for (int h = (int) labelHeight; h <= (int) labelHeight + (int) graphHeight; h += rectHeight) 
			{
				gridLine.setLine(labelWidth, h, labelWidth + width - (int) labelWidth - 5, h);
				offscreenGraphics.draw(gridLine);
			}

			if (scrollOffset == 0) 
			{
				scrollOffset = rectWidth;
			}

			// Draws vertical unit lines with scrolling
			for (int w = (int) labelWidth + scrollOffset; w < width - (int) labelWidth - 5 + (int) labelWidth; w += rectWidth) 
			{
				gridLine.setLine(w, (int) labelHeight, w, (int) labelHeight + (int) graphHeight);
				offscreenGraphics.draw(gridLine);
			}

			scrollOffset--;

			// History holds one sample per pixel column of the graph; on resize the latest samples are kept
			if (memHistory == null) 
			{
				memHistory = new int[width - (int) labelWidth - 5];
				historyIndex = 0;
			} 

			else 
			{
				if (memHistory.length == width - (int) labelWidth - 5) 
				{
					offscreenGraphics.setColor(Color.yellow);

					memHistory[historyIndex] = (int) ((int) labelHeight + (int) graphHeight * (freeMem / totalMem));

					i = (int) labelWidth + width - (int) labelWidth - 5 - historyIndex;

					for (int k = 0; k < historyIndex; k++) 
					{
						if (k != 0) 
						{
							if (memHistory[k] != memHistory[k - 1]) 
							{
								offscreenGraphics.drawLine(i - 1, memHistory[k - 1], i, memHistory[k]);
							} 

							else 
							{
								offscreenGraphics.fillRect(i, memHistory[k], 1, 1);
							}
						}

						i++;
					}

					if (historyIndex + 2 == memHistory.length) 
					{
						for (i = 1; i < historyIndex; i++) 
						{
							memHistory[i - 1] = memHistory[i];
						}
						historyIndex--;
					} 
					else 
					{
						historyIndex++;
					}

				} 
				else 
				{
					int[] demo = null;

					if (historyIndex < width - (int) labelWidth - 5) 
					{
						demo = new int[historyIndex];
						System.arraycopy(memHistory, 0, demo, 0, demo.length);
					} 
					else 
					{
						demo = new int[width - (int) labelWidth - 5];
						System.arraycopy(memHistory, memHistory.length - demo.length, demo, 0, demo.length);

						historyIndex = demo.length - 2;
					}

					memHistory = new int[width - (int) labelWidth - 5];

					System.arraycopy(demo, 0, memHistory, 0, demo.length);

				}
			}

			g.drawImage(offscreenImage, 0, 0, this);
		}
	}
	public long refreshInterval = 1000;
}
