/*
 * Passes both constructors straight to DaoACTIVEFILES and adds nothing.
 */
package com.velronia.syncrify.db;

import java.sql.Connection;

public class ExACTIVEFILES extends DaoACTIVEFILES
{
 public ExACTIVEFILES(Connection c) {super(c);}
 public ExACTIVEFILES() {super();}
}
