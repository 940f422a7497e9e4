/*
 * Final class whose constructor takes a name but keeps nothing.
 */
package com.velronia.sradef.model;

public final class NamedToken {
    public NamedToken(String name) {
    }
}
