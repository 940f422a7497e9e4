package com.velronia.commons.synamerge;

/** A byte total together with a count */
public class SizeInfo{
	
  long bytes;
  
  int count;
  
}
