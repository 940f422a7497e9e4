/*
 * Pairs a slice value with its fill colour for PieChartRenderer.
 */
package com.velronia.commons.chart;

import java.awt.Color;

public class PieSlice {

  double value;
  Color color;

  public PieSlice(double value, Color color) {

    this.value = value;
    this.color = color;
  }
}
