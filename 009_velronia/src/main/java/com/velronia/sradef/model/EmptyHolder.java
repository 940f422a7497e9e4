/*
 * Final class with no fields, methods or constructors of its own.
 */
package com.velronia.sradef.model;

public final class EmptyHolder {
}
