package com.velronia.xeams.chart;

import com.velronia.commons.chart.PieChartRenderer;
import com.velronia.commons.chart.PieSlice;
import com.velronia.xeams.defaults.DefaultColors;

import unnamed.StringDecoder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.OutputStream;

/**
 * Generates pie charts with legend
 */
public class PieChartWithLegend extends PieChartRenderer {
    
    /**
     * The standard size for the color legend.
     */
    private static final int SWATCH_SIZE = 10;

    /**
     * This method draws a legend below the pie chart.
     */
    @Override
    protected void drawDecorations(Graphics2D g2, Rectangle chartRect) {
        int x;
        int y = chartRect.height - bottomMargin + 4;
        Color c;
        String s ;
                
        x = 0;
        c = DefaultColors.getInstance().getGoodColor();
        g2.setColor(c);
        g2.fillRect(x, y, SWATCH_SIZE, SWATCH_SIZE);
        
        s = StringDecoder.decode(""); //$NON-NLS-1$
        g2.drawString(s, x + SWATCH_SIZE + 5, y + SWATCH_SIZE);
        y += SWATCH_SIZE + 2;
        
        c = DefaultColors.getInstance().getGreyColor();
        g2.setColor(c);
        g2.fillRect(x, y, SWATCH_SIZE, SWATCH_SIZE);
        
        s = StringDecoder.decode(""); //$NON-NLS-1$
        g2.drawString(s, x + SWATCH_SIZE + 5, y + SWATCH_SIZE);
        y += SWATCH_SIZE + 2;
        
        c = DefaultColors.getInstance().getJunkColor();
        g2.setColor(c);
        g2.fillRect(x, y, SWATCH_SIZE, SWATCH_SIZE);
        
        s = StringDecoder.decode(""); //$NON-NLS-1$
        g2.drawString(s, x + SWATCH_SIZE + 5, y + SWATCH_SIZE);

    }
    
    
    // =================================================================================
    
    /**
     * Creates a pie chart with a legend using the supplied values.
     * Current settings and good, junk and grey colors are used in this case. 
     * 
     * @param chartRect desired chart dimensions. Supply null to use the default: Rectangle(0, 0, 200, 200);
     * @param outputStream the output stream to write the chart to
     * @param goodMailValue good mail value
     * @param grayMailValue gray mail value
     * @param junkMailValue junk mail value
     * @return boolean successful value
     */
    public boolean renderChart(Rectangle chartRect, OutputStream outputStream, int goodMailValue, int grayMailValue, int junkMailValue) {
        if( chartRect == null )
        	chartRect = new Rectangle(0, 0, 200, 200);
        
        bottomMargin = 40;
        rightMargin = 40;
        
        PieSlice[] slices = new PieSlice[3];        
        PieSlice s;
        s = new PieSlice(goodMailValue, DefaultColors.getInstance().getGoodColor());
        slices[0] = s;
        s = new PieSlice(grayMailValue, DefaultColors.getInstance().getGreyColor());
        slices[1] = s;
        s = new PieSlice(junkMailValue, DefaultColors.getInstance().getJunkColor());
        slices[2] = s;
        
        return writePieChart(chartRect, slices, outputStream);
        
    }
	
}
