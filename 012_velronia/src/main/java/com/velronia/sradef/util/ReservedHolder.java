/*
 * Declares a public final class with no fields or methods.
 */
package com.velronia.sradef.util;

public final class ReservedHolder {
}
