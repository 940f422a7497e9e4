package com.velronia.commons.chart;

import java.awt.Color;

/**
 * PieSlice represent data for a single slice on a pie chart. It contains two data fields:
 * value (for the data) and color (specifying the color for the chart.)
 **/


public class PieSlice
{
	double value;
	Color color;
	
	public PieSlice (double value, Color color)
	{
			this.value = value;
			this.color = color;
	}
}
