/*
 * A class with no fields or methods beyond the default constructor.
 */
package com.velronia.mailadmin;

public class EmptyPlaceholder {
}
