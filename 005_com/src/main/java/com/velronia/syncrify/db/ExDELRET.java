/*
 * Adds no members; both constructors go straight to DaoDELRET.
 */
package com.velronia.syncrify.db;

import java.sql.Connection;

public class ExDELRET extends DaoDELRET
{
 public ExDELRET(Connection c) {super(c);}
 public ExDELRET() {super();}
}
