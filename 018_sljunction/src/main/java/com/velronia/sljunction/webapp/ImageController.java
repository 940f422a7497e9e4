/*
 * Serves chart images over HTTP. GET and POST both go through one dispatcher that reads the
 * "operation" parameter. For "1", it builds a 3D pie chart from up to ten label/value parameter
 * pairs and streams it as a 375 by 375 PNG. A missing operation gets a plain-text "error" body
 * instead. The dispatcher is synchronized on the servlet instance, so requests reaching it are
 * handled one at a time.
 */
package com.velronia.sljunction.webapp;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.gui.chart.ChartFactory;
import com.velronia.gui.chart.ChartUtilities;
import com.velronia.gui.chart.PiePlot;
import com.velronia.gui.chart.Plot;
import com.velronia.gui.chart.VelroniaChart;
import com.velronia.gui.chart.chartdata.DefaultPieDataset;

import java.awt.Color;
import java.awt.Insets;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImageController extends HttpServlet {
	
	
	/**
	 * Passed to the plot as its series paint, with ten entries to match the ten possible slots i1
	 * to i10.
	 */
	private static final Color[] TEN_COLORS = {new Color(204,51,0), new Color(255,51,0), new Color(204,102,0), 
										new Color(255,102,0), new Color(255,153,0), 
										new Color(204,204,0), new Color(255,204,0), new Color(102,255,0),
										new Color(102,204,0),new Color(102,153,0)};

	

    /**
     * Set by requestDispatcher for every non-null operation, before any chart bytes are written.
     */
    private static final String CONTENT_TYPE = "image/png";

    //Initialize global variables
    public void init() throws ServletException {
    }

    public void destroy() {}

    //Process the HTTP Get request
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET and POST behave identically, so the parameters may arrive in the query string or in
        // a form body.
        requestDispatcher(request, response);
    }

    //Process the HTTP Post request
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		requestDispatcher(request, response);
    }


    private void drawPieChart(HttpServletRequest request, HttpServletResponse response) {
			String valueParam1 = request.getParameter("v1");
			String valueParam2 = request.getParameter("v2");
			String valueParam3 = request.getParameter("v3");
			String valueParam4 = request.getParameter("v4");
			String valueParam5 = request.getParameter("v5");
			String valueParam6 = request.getParameter("v6");
			String valueParam7 = request.getParameter("v7");
			String valueParam8 = request.getParameter("v8");
			String valueParam9 = request.getParameter("v9");
			String valueParam10 = request.getParameter("v10");
			
			int value1 = 0;
			int value2 = 0;
			int value3 = 0;
			int value4 = 0;
			int value5 = 0;
			int value6 = 0;
			int value7 = 0;
			int value8 = 0;
			int value9 = 0;
			int value10 = 0;
			
			if (valueParam1 != null) value1 = Integer.parseInt(valueParam1);
			if (valueParam2 != null) value2 = Integer.parseInt(valueParam2);
			if (valueParam3 != null) value3 = Integer.parseInt(valueParam3);
			if (valueParam4 != null) value4 = Integer.parseInt(valueParam4);
			if (valueParam5 != null) value5 = Integer.parseInt(valueParam5);
			if (valueParam6 != null) value6 = Integer.parseInt(valueParam6);
			if (valueParam7 != null) value7 = Integer.parseInt(valueParam7);
			if (valueParam8 != null) value8 = Integer.parseInt(valueParam8);
			if (valueParam9 != null) value9 = Integer.parseInt(valueParam9);
			if (valueParam10 != null) value10 = Integer.parseInt(valueParam10);

			
			String label1 = request.getParameter("i1");
			String label2 = request.getParameter("i2");
			String label3 = request.getParameter("i3");
			String label4 = request.getParameter("i4");
			String label5 = request.getParameter("i5");
			String label6 = request.getParameter("i6");
			String label7 = request.getParameter("i7");
			String label8 = request.getParameter("i8");
			String label9 = request.getParameter("i9");
			String label10 = request.getParameter("i10");
			
			DefaultPieDataset data = new DefaultPieDataset();
			
			// The label becomes the dataset key, so the section text shown is exactly the i
			// parameter.
			if (label1 != null) data.setValue(label1, new Double(value1));
			if (label2 != null) data.setValue(label2, new Double(value2));
			if (label3 != null) data.setValue(label3, new Double(value3));
			if (label4 != null) data.setValue(label4, new Double(value4));
			if (label5 != null) data.setValue(label5, new Double(value5));
			if (label6 != null) data.setValue(label6, new Double(value6));
			if (label7 != null) data.setValue(label7, new Double(value7));
			if (label8 != null) data.setValue(label8, new Double(value8));
			if (label9 != null) data.setValue(label9, new Double(value9));
			if (label10 != null) data.setValue(label10, new Double(value10));
 
 
			
			VelroniaChart chart = ChartFactory.createPie3DChart("Traffic Distribution", data, true);
			chart.setBackgroundPaint(Color.white);
			Plot plot = chart.getPlot();
			plot.setSeriesPaint(this.TEN_COLORS);
			plot.setInsets(new Insets(0,2,2,2));
			((PiePlot)plot).setSectionLabelType(0);
		
 
			try {
				LoggingFW.log(10000, this, "About to create Pie Chart");
				// Writes straight to the response stream and relies on the image/png content type
				// already set by requestDispatcher.
				ChartUtilities.writeChartAsPNG( response.getOutputStream(), chart, 375, 375);
			} catch (IOException ex) {

				// A write failure is only logged, and the caller still goes on to flush the
				// response.
				LoggingFW.log(40000, this, ex.getMessage() );
			}
	}

    private synchronized void requestDispatcher(HttpServletRequest request, HttpServletResponse response){
    	String operation = request.getParameter("operation");
    	// Without an operation, no chart can be chosen, so the client gets a text reply instead of
    	// an image.
    	if ( operation == null) {
    		try {
				LoggingFW.log(30000, this, "Operation is null for ImageController. Cannot display image");
				response.setContentType("text/plain");
				response.getOutputStream().println("error");
    		}
    		catch (IOException ex) {
    			LoggingFW.log(40000, this, ex.getMessage());
    		}
    		// Returning here skips the image content type and the final flushBuffer below.
    		return;
    	}

		// Set before branching, so operations that draw nothing, including unrecognised values,
		// still reply as image/png with an empty body.
		response.setContentType(ImageController.CONTENT_TYPE);
    	if ( operation.equals("1") ) {
    		drawPieChart(request, response);
    	}
    	else if ( operation.equals("2") ) {
    	} 
    	else if ( operation.equals("3") ) {
    	}
    	else if ( operation.equals("4") ) {
    	}
    	else if ( operation.equals("5") ) {
    	}
    	else if ( operation.equals("6") ) {
    	}
    	else if ( operation.equals("7") ) {
    	}
    	else if ( operation.equals("8") ) {
    	}
    	
		
    	try {
    		 // Commits whatever has been written; an IOException at this point is silently
    		 // ignored.
    		 response.flushBuffer();
    	}
    	catch (IOException ex) {}

	}

}
