package com.velronia.commons.chart;

import java.awt.Color;

/**
 * 
 * An entity class that contains value and the color of a slice of a pie chart. 
 *
 */
public class Slice
{
   double value;
   Color color;
   
   /**
    * Associates a value with the specified color 
    * @param value the size of the slice
    * @param color the color of the slice
    */
   public Slice(double value, Color color)
   {
      this.value = value;
      this.color = color;
   }
   
}
