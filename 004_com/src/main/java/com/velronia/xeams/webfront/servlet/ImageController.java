/*
 * Serves chart images over HTTP. doGet and doPost both pass the request to a synchronized
 * dispatcher, which takes a numeric pid from the session or the request, sets the content type and
 * picks one drawing routine by a request parameter. The disk, memory and pie routines take three
 * values from the request or the runtime, plus labels and a caption size, and then call the static
 * drawPieChart. drawPieChart turns those three values into slices and writes a square chart to the
 * response output stream.
 */
package com.velronia.xeams.webfront.servlet;

import com.velronia.commons.chart.PieChartRenderer;
import com.velronia.commons.chart.PieSlice;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.defaults.DefaultColors;
import com.velronia.xeams.rulesengine.RulesEngine;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * This servlet draws images using AWT.
 */
public class ImageController extends HttpServlet  {

	/**
	 * Read once from the DefaultColors singleton when the class loads, so colour changes made
	 * there later are not picked up here.
	 */
	private final static Color greyColor 	= DefaultColors.getInstance().getGreyColor();
	private final static Color goodColor 	= DefaultColors.getInstance().getGoodColor();
	private final static Color junkColor 	= DefaultColors.getInstance().getJunkColor();
	/**
	 * Set on every response by requestDispatcher, including the reply sent when no target
	 * parameter is given.
	 */
	private static final String CONTENT_TYPE = "";

	private void drawScoreDistributionChart(HttpServletRequest request,
			HttpServletResponse response, int pid) {
	}

	private void drawEx24HourChart(HttpServletRequest request, HttpServletResponse response, int pid) {
	}

	private void drawTop10FilterChart(HttpServletRequest request,
			HttpServletResponse response, int pid) {

		// Starts at 5 so that the fallback branch, which never assigns type, keeps this value.
		int type = 5;
		Color poweredByColor;
		Color insideColor;
		Color edgeColor;
		String edgeText;

		// A missing parameter leaves which null, and the first equals call then throws
		// NullPointerException.
		String which = request.getParameter("");

		// Branches are tested in order and the first match wins, so a value that matches several
		// branches gets the earlier branch's type and colours.
		if (which.equals("")){
			edgeText = StringDecoder.decode("");
			type = 1;
			poweredByColor = new Color(204, 204, 0);
			insideColor = new Color(255, 255, 255);
			edgeColor = new Color(153, 153, 0);
		}else if (which.equals("")){
			edgeText = StringDecoder.decode("");
			type = 4;
			poweredByColor = new Color(102, 153, 102);
			insideColor = new Color(255, 255, 255);
			edgeColor = new Color(0, 153, 0);
		}else if (which.equals("")){
			edgeText = StringDecoder.decode("");
			type = 3;
			poweredByColor = new Color(153, 102, 102);
			insideColor = new Color(255, 255, 255);
			edgeColor = new Color(153, 0, 0);
		} else if (which.equals(StringDecoder.decode(""))){
			edgeText = StringDecoder.decode("");
			type = 7;
			poweredByColor = new Color(153, 102, 153);
			insideColor = new Color(255, 255, 255);
			edgeColor = new Color(153, 0, 153);
		} else {
			// Any other value falls through to here: the edge uses the shared junkColor and the
			// edge text is empty.
			poweredByColor = new Color(128, 0, 0);
			insideColor = Color.white;
			edgeColor = junkColor;
			edgeText = "";
		}

		drawTop10FilterChart(request, response, pid, type, edgeText, poweredByColor, insideColor, edgeColor);
	}

	private void drawTop10FilterChart(HttpServletRequest request, HttpServletResponse response, int pid,
			int reportIndex, String edgeTxt, Color poweredByColor, Color insideColor, Color edgeColor) {
	}

	private void draw24HourChart(HttpServletRequest request, HttpServletResponse response, int pid) {
	}

	private void draw7DaysChart(HttpServletRequest request, HttpServletResponse response, int pid, int days,
			int dayOfWeek) {
	}

	private void drawMonthlyChart(HttpServletRequest request, HttpServletResponse response, int year,
			int month, int pid, int day) {
	}

	private void drawYearlyChart(HttpServletRequest request, HttpServletResponse response, int year, int pid, int day) {
	}

	/**
	 * Draws disk space usage.
	 * @param request
	 * @param response
	 */
	private void drawDiskGraph(
			HttpServletRequest request,
			HttpServletResponse response) {

		Color colors[] = new Color[2];
		String centralLabel = "";
		String poweredByLabel = "";
		String labels[] = { "" };
		int caption_size = 200;
		String string = "";

		String path = "";
		// The path comes from the request when the parameter is present and otherwise from
		// RulesEngine.deployDir.
		if(request.getParameter(StringDecoder.decode("")) == null){
			path = RulesEngine.deployDir;
		}else{
			path = request.getParameter(StringDecoder.decode(""));
		}

		// Resolves the path to an absolute file, so the space figures are those of the partition
		// holding it.
		File fme = new File(path).getAbsoluteFile();
		long data1 = fme.getFreeSpace();
		// Used space is total minus free, in bytes. For example, 500 GB total with 200 GB free
		// gives 300 GB used.
		long data0 = fme.getTotalSpace() - fme.getFreeSpace();
		long data2 = -1;
		// data2 is fixed at -1 because the disk chart has only two real quantities.
		long data[] = { data0, data1, data2 };

		string = request.getParameter("");
		if(request.getParameter("") == null){
			caption_size = 200;
		}else{
			// Integer.parseInt throws NumberFormatException on a non-numeric size, and the
			// IOException handler below does not catch it.
			caption_size = Integer.parseInt(request.getParameter(""));
		}

		if (string == null){
			string = StringDecoder.decode("");
		} else if (string.equalsIgnoreCase(StringDecoder.decode(""))) {
			string = "";
		}

		labels[0] = request.getParameter(StringDecoder.decode("")) == null ? StringDecoder.decode("") 
				: request.getParameter(StringDecoder.decode(""));

		centralLabel = request.getParameter("") == null ? StringDecoder.decode("")
				: request.getParameter("");

		poweredByLabel = request.getParameter(StringDecoder.decode("")) == null ? StringDecoder.decode("")
				: request.getParameter(StringDecoder.decode(""));

		try {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			colors[0] = DefaultColors.getInstance().getFreeDiskColor();
			colors[1] = DefaultColors.getInstance().getUsedDiskColor();
			// Values go in reverse order (data[2], data[1], data[0]), so the slices are -1, free
			// and used. The powered-by label is passed as the title here, unlike in
			// drawMemoryGraph.
			drawPieChart(colors, poweredByLabel, centralLabel, labels[0], data[2], data[1], data[0], caption_size, string,
			    response.getOutputStream());
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	/**
	 * Draws heap memory usage.
	 * @param request
	 * @param response
	 */
	private void drawMemoryGraph(
			HttpServletRequest request,
			HttpServletResponse response) {

		Color colors[] = new Color[3];
		String centralLabel = "";
		String poweredByLabel = "";
		String labels[] = { "" };
		int caption_size = 200;
		String string = "";

		// The values are in MiB: every byte count is divided by 1024*1024 before the int cast. For
		// example, with max 1024 MiB, total 256 MiB and free 100 MiB, this gives data2 768, data1
		// 100 and data0 156, which add up to the 1024 maximum.
		long data2 = (int) ((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) / (1024 * 1024));//Potential memory that can be allocated in this lifetime of this VM...
		long data1 = (int) (Runtime.getRuntime().freeMemory() / (1024 * 1024));//Currently allocated memory that is free
		long data0 = (int) ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024 * 1024));//Currently allocated memory that is used
		long data[] = { data0, data1, data2 }; //Actual Heap space = Max Heap space

		string = request.getParameter("");
		if(request.getParameter("") == null){
			caption_size = 200;
		}else{
			caption_size = Integer.parseInt(request.getParameter(""));
		}

		if (string == null){
			string = StringDecoder.decode("");
		} else if (string.equalsIgnoreCase(StringDecoder.decode(""))) {
			string = "";
		}

		labels[0] = request.getParameter(StringDecoder.decode("")) == null ? StringDecoder.decode("") 
				: request.getParameter(StringDecoder.decode(""));

		centralLabel = request.getParameter("") == null ? StringDecoder.decode("")
				: request.getParameter("");

		poweredByLabel = request.getParameter(StringDecoder.decode("")) == null ? StringDecoder.decode("")
				: request.getParameter(StringDecoder.decode(""));

		try {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			colors[0] = DefaultColors.getInstance().getUsedMemColor();
			colors[1] = DefaultColors.getInstance().getAllocatedMemColor();
			colors[2] = DefaultColors.getInstance().getTotalMemColor();
			// Values go in natural order (used, free allocated, not yet allocated), with labels[0]
			// as the title.
			drawPieChart(colors, labels[0], centralLabel, poweredByLabel, data[0], data[1], data[2], caption_size, string, 
			    response.getOutputStream());
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	private void drawPieChart(HttpServletRequest request, HttpServletResponse response) {

		long data0 = 0;
		long data1 = 0;
		long data2 = 0;

		int caption_size = 200;
		String string = "";

		// All three values are required: Integer.parseInt(null) or a non-numeric value throws
		// NumberFormatException, and nothing here catches it.
		data2 = Integer.parseInt(request.getParameter(StringDecoder.decode("")));
		data1 = Integer.parseInt(request.getParameter(StringDecoder.decode("")));
		data0 = Integer.parseInt(request.getParameter(StringDecoder.decode("")));
		string = request.getParameter("");

		if(request.getParameter("") == null){
			caption_size = 200;
		}else{
			caption_size = Integer.parseInt(request.getParameter(""));
		}

		if (string == null){
			string = StringDecoder.decode("");
		} else if (string.equalsIgnoreCase(StringDecoder.decode(""))) {
			string = "";
		}

		String label1 = request.getParameter(StringDecoder.decode("")) == null ? StringDecoder.decode("") 
				: request.getParameter(StringDecoder.decode(""));
		String label2 = request.getParameter("") == null ? StringDecoder.decode("") : 
			request.getParameter("");

		// label3 falls back to an empty string, whereas label1 and label2 fall back to decoded
		// defaults.
		String label3 = request.getParameter(StringDecoder.decode("")) == null ? "" 
				: request.getParameter(StringDecoder.decode(""));

		Color[] colors = { goodColor, greyColor, junkColor };
		try {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			// Slices are passed in order data0, data1, data2, unlike drawGenericPieChart, which
			// passes them reversed.
			drawPieChart(colors, label1, label2, label3, data0, data1, data2, caption_size, string, response.getOutputStream());

		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	private void drawGenericPieChart(HttpServletRequest request, HttpServletResponse response) {


		long data0 = 0;
		long data1 = 0;
		long data2 = 0;

		int caption_size = 200;
		String string = "";

		data2 = Integer.parseInt(request.getParameter(StringDecoder.decode("")));
		data1 = Integer.parseInt(request.getParameter(StringDecoder.decode("")));
		data0 = Integer.parseInt(request.getParameter(StringDecoder.decode("")));
		string = request.getParameter("");

		if(request.getParameter("") == null){
			caption_size = 200;
		}else{
			caption_size = Integer.parseInt(request.getParameter(""));
		}

		// Unlike the other pie routines, a missing caption becomes an empty string here rather
		// than a decoded default.
		if (string == null){
			string = "";
		} else if (string.equalsIgnoreCase(StringDecoder.decode(""))) {
			string = "";
		}

		String h = request.getParameter(StringDecoder.decode("")) == null ? "" 
				: request.getParameter(StringDecoder.decode(""));
		String m = request.getParameter(StringDecoder.decode("")) == null ? "" : 
			request.getParameter(StringDecoder.decode(""));

		String l = request.getParameter(StringDecoder.decode("")) == null ? "" 
				: request.getParameter(StringDecoder.decode(""));

		try {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			Color colors[] = new Color[3];
			colors[0] = DefaultColors.getInstance().getRegGreen();
			colors[1] = DefaultColors.getInstance().getDarkGreen();
			colors[2] = DefaultColors.getInstance().getGreyColor();
			// Passes data2, data1, data0 with the labels in order l, m, h, so the first parsed
			// parameter becomes the first slice.
			drawPieChart(colors, l, m, h, data2, data1, data0, caption_size, string, response.getOutputStream());

		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	private void drawBayesianBottom(HttpServletRequest request, HttpServletResponse response){
	}



	/**
	 * Synchronized on the servlet instance, so every image request to this servlet is handled one
	 * at a time.
	 */
	private synchronized void requestDispatcher(HttpServletRequest request, HttpServletResponse response) {

		String forwardTo = request.getParameter(StringDecoder.decode(""));

		// getSession() creates a session if none exists. A pid stored in the session overrides the
		// request parameter and must be an Integer, or the cast below throws ClassCastException.
		Object k = request.getSession().getAttribute(StringDecoder.decode(""));
		//Data may also be picked up from the session
		Integer i; 
		if (k == null){
			try{
				// A missing or non-numeric pid throws NumberFormatException here, which the catch
				// turns into pid 1.
				i = new Integer(request.getParameter("pid"));
			}catch(Exception e){
				LoggingFW.log(10000, this, StringDecoder.decode(""));
				i = new Integer(1);
			}
		}else
			i =(Integer)k;
		
		int PID = i.intValue();

		// With no target parameter, the servlet writes only an empty line and draws no chart.
		if (forwardTo == null){
			try {
				LoggingFW.log(30000, this, StringDecoder.decode(""));
				response.setContentType(CONTENT_TYPE);
				response.getOutputStream().println("");

			} catch (IOException e1) {
				LoggingFW.log(40000, this, e1.getMessage());
			}
			return;
		}

		response.setContentType(CONTENT_TYPE);

		// Only the first matching target runs. If nothing matches, the response is still flushed
		// with no image body.
		try{
			if (forwardTo.equals("")) {
				drawPieChart(request, response);
			} else if (forwardTo.equals("")) {
				drawScoreDistributionChart(request, response, PID);
			} else if (forwardTo.equals("")) {
				drawTop10FilterChart(request, response, PID);
			} else if (forwardTo.equals(StringDecoder.decode(""))){
				draw24HourChart(request, response, PID);
			} else if (forwardTo.equals(StringDecoder.decode(""))){
				// The parsed value is passed as the dayOfWeek argument. The days argument is
				// always 7.
				int days = 1;
				String temp = request.getParameter(StringDecoder.decode(""));
				if (temp != null ) days = TGlob.strToInt(temp);
				draw7DaysChart(request, response, PID, 7, days);
			} else if (forwardTo.equals(StringDecoder.decode(""))) {
				int day = 1;
				String temp = request.getParameter(StringDecoder.decode(""));
				if (temp != null ) day = TGlob.strToInt(temp);
				// Year and month default to the current date, and request parameters override each
				// of them separately.
				Calendar calendar = GregorianCalendar.getInstance();
				int year = calendar.get(Calendar.YEAR); 
				int month = calendar.get(Calendar.MONTH)+1; //Calendar months are 0 indexed, so 1 is added
				String sYear = request.getParameter(StringDecoder.decode(""));
				if (sYear != null ) year = TGlob.strToInt(sYear);
				String sMonth = request.getParameter(StringDecoder.decode(""));
				if (sMonth != null ) month = TGlob.strToInt(sMonth);
				drawMonthlyChart(request, response, year, month, PID, day);
			} else if (forwardTo.equals(StringDecoder.decode(""))) {
				int day = 1;
				String temp = request.getParameter(StringDecoder.decode(""));
				if (temp != null ) day = TGlob.strToInt(temp);
				Calendar calendar = GregorianCalendar.getInstance();
				// Only the year comes from the calendar here. The month is not used for yearly
				// charts.
				int year = calendar.get(Calendar.YEAR); 
				String sYear = request.getParameter(StringDecoder.decode(""));
				if (sYear != null ) year = TGlob.strToInt(sYear);
				drawYearlyChart(request, response, year, PID, day);
			} else if (forwardTo.equals(StringDecoder.decode(""))) {
				drawEx24HourChart(request, response, PID);
			} else if (forwardTo.equals(StringDecoder.decode(""))){
				drawBayesianBottom(request, response);
			} else if (forwardTo.equals(StringDecoder.decode(""))){
				drawMemoryGraph(request, response);
			} else if (forwardTo.equals(StringDecoder.decode(""))){
				drawDiskGraph(request, response);
			} else if (forwardTo.equals(StringDecoder.decode(""))) {
				drawGenericPieChart(request, response);
			}
			// Commits the response. An IOException from here or from a drawing call is swallowed,
			// so the client just gets whatever was written so far.
			response.flushBuffer();
		} catch (IOException e) {
			// ignored
		}
	}   /* End of 'private void requestDispatcher()' */

	/**
	 * @param request
	 * @param response
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		// GET and POST take the same path through requestDispatcher.
		requestDispatcher(request, response);
	}

	@Override
	public void destroy() {
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		requestDispatcher(request, response);
	}

	@Override
	public void init() throws ServletException {
	}

	/**
	 * Builds three slices in data order, coloured good, grey and junk from DefaultColors, and
	 * writes a c_size by c_size chart to out.
	 */
	public static boolean drawPieChart(Color[] colors, String title, String label1, String label2,
			long data0, long data1, long data2, int c_size, String caption, OutputStream out)
	{
		PieChartRenderer renderer = new PieChartRenderer();
		PieSlice slices[] = new PieSlice[3];
		slices[0] = new PieSlice(data0, DefaultColors.getInstance().getGoodColor());
		slices[1] = new PieSlice(data1, DefaultColors.getInstance().getGreyColor());
		slices[2] = new PieSlice(data2, DefaultColors.getInstance().getJunkColor());
		// Writes straight to the stream it is given. The caller owns the stream and flushes it
		// through flushBuffer in requestDispatcher.
		renderer.writePieChart(new Rectangle(c_size, c_size), slices, out);
		// Returns true whenever writePieChart returns normally.
		return true;
	}
}
