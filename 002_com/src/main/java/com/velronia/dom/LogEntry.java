package com.velronia.dom;

/**
 * A single log entry with its position, level and message.
 */
public final class LogEntry 
{
	private int line;	
	private int column;
	private int offset;
	private String message;
	private LogLevel level;
	
	/**
	 * @return String, message associated with this log entry.
	 */
	public String getMessage ()
	{
		return message;
	}
	
	/**
	 * @return Integer, column where this log entry occurred.
	 */
	public int getColumn ()
	{
		return column;
	}

	/**
	 * @return LogLevel, log level associated with this log entry
	 */
	public LogLevel getLevel ()
	{
		return level;
	}	

	/**
	 * @return Integer, line where this log entry occurred.
	 */
	public int getLine ()
	{
		return line;
	}
	
	/**
	 * @return Integer, character offset where this log entry 
	 * occurred.
	 */
	public int getOffset ()
	{
		return offset;
	}

	/**
	 * @param line - line where this log entry occurred
	 * @param column - column where this log entry occurred
	 * @param offset - character offset where this log entry 
	 * occurred
	 * @param level - logging level
	 * @param message - message associated with this log entry
	 */
	public LogEntry (final int line, final int column, final int offset, final LogLevel level, final String message)
	{
		this.line = line;
		this.column = column;
		this.offset = offset;
		this.level = level;
		this.message = message;
	}
}
