/*
 * Small black panel that samples the runtime's free and total heap and draws total and used
 * kilobytes as text, a ten-segment free-versus-used bar, and a scrolling line graph of free
 * memory. start launches a low-priority thread running run, which waits until the panel is
 * showing, keeps an off-screen image sized to the panel and calls repaint every sleepAmount
 * milliseconds. paint draws into that image, copies it to the screen, and draws nothing before the
 * image exists.
 */
package com.velronia.commons.gui.panel;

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

public class MemoryMonitorPanel extends JPanel 
implements Runnable {
	private int w;
	private int h;
	private BufferedImage bimg;
	private Graphics2D big;
	private Runtime r;
	private Font font;
	private int ascent;
	private int descent;
	private String usedStr;
	private Rectangle graphOutlineRect;
	private Rectangle2D mfRect;
	private Rectangle2D muRect;
	private Line2D graphLine;
	private int columnInc;
	private int[] pts;
	private int ptNum;
	private Color graphColor;
	private Color mfColor;
	/**
	 * Milliseconds between refreshes; read each cycle, so a change applies from the next sleep.
	 */
	public long sleepAmount = 1000;
	/**
	 * The loop in run continues only while this field still refers to the running thread, so
	 * clearing it ends the loop.
	 */
	public Thread thread;


	// Override getMinimumSize and getMaximumSize to avoid vertical stretch.
	@Override
	public Dimension getMinimumSize(){
		return getPreferredSize();
	}
	@Override
	public Dimension getMaximumSize(){
		return getPreferredSize();
	}

	public MemoryMonitorPanel(){
		font = new java.awt.Font( StringDecoder.xorDecode(""), Font.PLAIN, 11);
		r = Runtime.getRuntime();
		graphOutlineRect = new Rectangle();
		mfRect = new Rectangle2D.Float();
		muRect = new Rectangle2D.Float();
		graphLine = new Line2D.Float();
		graphColor = new Color(46, 139, 87);
		mfColor = new Color(0, 100, 0);
		this.setBackground(Color.black);
	}

	public void start(){
		thread = new Thread(this);
		thread.setPriority( Thread.MIN_PRIORITY);
		thread.setName(StringDecoder.xorDecode(""));
		thread.start();
	}

	public Dimension getPreferredSize(){
		return new Dimension(135,80);
	}

	public void run(){
		while ((thread == Thread.currentThread()) && !isShowing() || (getSize().width == 0)){
			try{
				Thread.currentThread().sleep(500);
			} catch(InterruptedException e){
				return;
			}
		}
		while ((thread == Thread.currentThread()) && isShowing()){
			Dimension d = getSize();
			if ((d.width != w) || (d.height != h)){
				w = d.width;
				h = d.height;
				// The image and font metrics are rebuilt only when the size changes, so the cached
				// graphics always match the panel.
				bimg = (BufferedImage) createImage(w, h);
				big = (Graphics2D)bimg.createGraphics();
				big.setFont(font);
				FontMetrics fm = big.getFontMetrics(font);
				ascent = fm.getAscent();
				descent = fm.getDescent();
			}

			repaint();

			try{
				Thread.currentThread().sleep(sleepAmount);
			} catch (InterruptedException e){
				break;
			}
		}
		thread = null;
	}

	public void paint(Graphics g){
		if (big == null){
			return;
		}

		big.setBackground(getBackground());
		big.clearRect(0, 0, w, h);

		float freeMemory = r.freeMemory();
		float totalMemory = r.totalMemory();
		big.setColor(Color.green);
		big.drawString(String.valueOf((int)totalMemory/1024) + StringDecoder.xorDecode(""), 4, ascent + 0.5f);
		usedStr = String.valueOf((int)(totalMemory - freeMemory)/1024) + StringDecoder.xorDecode("");
		big.drawString(usedStr, 4, h - descent);

		float mbHeight = ascent + descent;
		float mbLeft = 5;
		float mbWidth = 20;
		float mbBottom = h - 2 * mbHeight - 0.5f;
		float mbTop = mbHeight;
		float mbFull = mbBottom - mbTop;
		float mbElementHeight = mbFull / 10;
		int i;
		// Truncated to whole tenths: 30 MB free of 100 MB gives 3 dark segments from the top, then
		// 7 bright green ones for used memory.
		int freeElements = (int)((freeMemory / totalMemory) * 10);

		big.setColor(mfColor);
		for (i=0; i<freeElements; ++i){
		    mfRect.setRect(
		        mbLeft,
		        mbTop + i * mbElementHeight,
		        mbWidth,
		        mbElementHeight - 1);
		    big.fill(mfRect);
		}
		big.setColor(Color.green);
		for (; i<10; ++i){
		    muRect.setRect(
		        mbLeft,
		        mbTop + i * mbElementHeight,
		        mbWidth,
		        mbElementHeight - 1);
		    big.fill(muRect);
		}

		big.setColor(graphColor);
		int graphLeft = 30;
		int graphTop = (int)mbTop;
		int graphWidth = w - graphLeft - 5;
		int graphHeight = (int)mbFull;
		graphOutlineRect.setRect(graphLeft, graphTop, graphWidth, graphHeight);
		big.draw(graphOutlineRect);

		int graphRowHeight = graphHeight / 10;
		int graphRowWidth = graphWidth;
		for (i = graphTop; i<=graphTop + graphHeight; i+=graphRowHeight){
		    graphLine.setLine(graphLeft, i, graphLeft + graphRowWidth, i);
		    big.draw(graphLine);
		}

		// columnInc is the offset of the first vertical line; it drops by one per paint and is
		// reset to the spacing at zero, so the grid drifts left. With w = 135, graphWidth is 100
		// and spacing 6, so offsets cycle 6, 5, 4, 3, 2, 1.
		int graphColWidth = graphWidth / 15;
		int graphColHeight = graphHeight;
		if (columnInc == 0){
		    columnInc = graphColWidth;
		}

		for (i = graphLeft + columnInc; i<graphLeft + graphWidth; i+= graphColWidth){
		    graphLine.setLine(i, graphTop, i, graphTop + graphColHeight);
		    big.draw(graphLine);
		}
		--columnInc;

		// The first paint only allocates the history, one slot per graph pixel column, and plots
		// nothing.
		if (pts == null){
		    pts = new int[graphWidth];
		    ptNum = 0;
		} else if (pts.length == graphWidth){
		// The history buffer matches the graph width: plot it
		    big.setColor(Color.yellow);
		    // More free memory gives a larger y, which is lower on screen.
		    pts[ptNum] = (int)(graphTop + graphHeight * (freeMemory / totalMemory));

		    // Starting ptNum pixels left of the right edge right-aligns the points, so the last
		    // one drawn sits at the edge.
		    int graphX = graphLeft + graphWidth - ptNum;
		    i = 0;
		    while (i < ptNum){
			if (i != 0){
			    if (pts[i] != pts[i-1]){
				big.drawLine(graphX - 1, pts[i - 1], graphX, pts[i]);
			    } else {
				big.fillRect(graphX, pts[i], 1, 1);
			    }
			}
			++i;
			++graphX;
		    }
	            // With a 100-wide graph, ptNum climbs to 98, then alternates between 97 and 98 as
	            // the oldest point is shifted out.
	            if ((ptNum + 2) == pts.length){
		            // Scroll data over to make room for new point.
	        	    for (int copyNum = 1; copyNum < ptNum; ++copyNum){
			        pts[copyNum - 1] = pts[copyNum];
		            }
			    --ptNum;
	            } else {
		            ++ptNum;
	            }
                } else { // The graph width changed: resize the history buffer
			// read data into temporary array
			int tempPts[] = null;
			// If fewer than graphWidth points exist they are kept as they are; otherwise the last
			// graphWidth entries of the old buffer are kept and ptNum is set two below the new
			// width.
			if (ptNum < graphWidth){
	        	    tempPts = new int[ptNum];
			    System.arraycopy(pts, 0, tempPts, 0, tempPts.length);
			} else {
		        // keeps the most recent 'graphWidth' data points
		            tempPts = new int[graphWidth];
			    System.arraycopy(pts, pts.length - tempPts.length, tempPts, 0, tempPts.length);
			    ptNum = tempPts.length - 2;
			}

			// read back into pts data array
			pts = new int[graphWidth];
			System.arraycopy(tempPts, 0, pts, 0, tempPts.length);
		}
		    g.drawImage(bimg,0,0,this);
	}

	public synchronized void stop(){
		thread = null;
	notify();
	}

}
