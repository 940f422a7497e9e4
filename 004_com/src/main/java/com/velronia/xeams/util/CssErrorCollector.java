/*
 * Collects the warnings, errors and fatal errors reported by a SAC CSS parser, keeping one counter
 * and three string builders per severity. Each callback adds one to its counter and appends the
 * message, line number and column number, each followed by a space, so the nth entry of the line
 * and column strings belongs to the same report. The getters return the builders trimmed of the
 * trailing space.
 */
package com.velronia.xeams.util;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.ErrorHandler;

public class CssErrorCollector implements ErrorHandler {

    /**
     * Counters and builders grow for the collector's whole life; nothing resets them, so one
     * instance sums every report it is given.
     */
    private int warningCount;
    private StringBuilder errorColumns;
    private StringBuilder fatalColumns;
    private int errorCount;
    /**
     * Every builder is non-null once construction ends, whether it is set here or in the
     * constructor, so the callbacks append without checks.
     */
    private StringBuilder errorMessages = new StringBuilder();
    private StringBuilder warningColumns;
    private StringBuilder warningLines;
    private StringBuilder warningMessages;
    private StringBuilder fatalLines;
    private StringBuilder errorLines = new StringBuilder();
    private int fatalCount;
    private StringBuilder fatalMessages;

    @Override
    public void fatalError(CSSParseException exception) throws CSSException {
        fatalCount++;
        fatalMessages.append(exception.getMessage()).append(" ");
        fatalLines.append(exception.getLineNumber()).append(" ");
        fatalColumns.append(exception.getColumnNumber()).append(" ");
    }

    public int getErrorCount() {
        return errorCount;
    }

    public String getWarningLines() {
        return warningLines.toString().trim();
    }

    public String getWarningMessages() {
        return warningMessages.toString().trim();
    }

    public String getErrorMessages() {
        return errorMessages.toString().trim();
    }

    public int getFatalCount() {
        return fatalCount;
    }

    public String getErrorLines() {
        return errorLines.toString().trim();
    }

    @Override
    public void warning(CSSParseException exception) throws CSSException {
        warningCount++;
        warningMessages.append(exception.getMessage()).append(" ");
        warningLines.append(exception.getLineNumber()).append(" ");
        warningColumns.append(exception.getColumnNumber()).append(" ");
    }

    public int getWarningCount() {
        return warningCount;
    }

    /**
     * Creates the builders not set at their declarations.
     */
    public CssErrorCollector() {
        super();
        errorColumns = new StringBuilder();
        fatalMessages = new StringBuilder();
        fatalLines = new StringBuilder();
        fatalColumns = new StringBuilder();
        warningMessages = new StringBuilder();
        warningLines = new StringBuilder();
        warningColumns = new StringBuilder();
    }

    public String getErrorColumns() {
        return errorColumns.toString().trim();
    }

    public String getFatalMessages() {
        return fatalMessages.toString().trim();
    }

    public String getFatalLines() {
        return fatalLines.toString().trim();
    }

    public String getFatalColumns() {
        return fatalColumns.toString().trim();
    }

    @Override
    public void error(CSSParseException exception) throws CSSException {
        errorCount++;
        errorMessages.append(exception.getMessage()).append(" ");
        errorLines.append(exception.getLineNumber()).append(" ");
        errorColumns.append(exception.getColumnNumber()).append(" ");
    }

    public String getWarningColumns() {
        return warningColumns.toString().trim();
    }
}
