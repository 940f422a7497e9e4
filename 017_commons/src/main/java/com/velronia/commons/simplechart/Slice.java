package com.velronia.commons.simplechart;

import java.awt.Color;

/**
 * One slice of a pie chart: its size and its color.
 */
public class Slice {
	double value;
	Color color;

	public Slice(double value, Color color) {
		this.value = value;
		this.color = color;
	}
}
