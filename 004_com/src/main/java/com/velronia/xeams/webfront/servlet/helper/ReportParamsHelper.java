/*
 * Reads report filter parameters from the request and derives a day count, a start time and an
 * operation filter from them. It queries the audit log for the matching range and stores both the
 * inputs and the results on the request as attributes for a view to read. The constructor keeps
 * only the request and ignores the response. The attributes exist only after
 * prepareReportAttributes has run.
 */
package com.velronia.xeams.webfront.servlet.helper;

import com.velronia.commons.security.AdminConfig;
import com.velronia.commons.security.AuditLogManager.CrudType;
import com.velronia.commons.util.TGlob;
import com.velronia.xeams.audit.AuditLogManager;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class ReportParamsHelper
{
  private HttpServletRequest request;

  public ReportParamsHelper(HttpServletRequest aRequest, HttpServletResponse aResponse)
  {
    this.request = aRequest;
  }

  public void prepareReportAttributes()
  {
    String fromDate = this.request.getParameter(StringDecoder.decode(""));
    String partition = this.request.getParameter(StringDecoder.decode(""));
    String topString = this.request.getParameter("");
    String opString = this.request.getParameter("");
    String fromString = this.request.getParameter("");
    if (fromDate == null) {
      fromDate = "";
    }

    // The day count drives both the default start time and the range passed to the audit log
    // query.
    int days = Integer.parseInt(fromDate);
    long epoch = 0L;
    if (fromString == null) {
      // With no explicit start date, the start is now minus (days - 1) whole days in milliseconds:
      // days = 1 gives the current instant, days = 3 gives now minus 2 * 86400000 ms.
      long from = System.currentTimeMillis() - 86400000L * (days - 1);
      epoch = from;
    } else {
      // An explicit start date string takes precedence over the day count, with epoch zero passed
      // as the fallback date.
      epoch = TGlob.dateStrToDate(fromString, new Date(0L)).getTime();
    }
    this.request.setAttribute(StringDecoder.decode(""), Integer.valueOf(days));
    this.request.setAttribute(StringDecoder.decode(""), (partition != null) && (!partition.isEmpty()) ? partition : StringDecoder.decode(""));
    this.request.setAttribute(StringDecoder.decode(""), TGlob.formatDate(epoch));
    this.request.setAttribute(StringDecoder.decode(""), (opString != null) && (!opString.isEmpty()) ? com.velronia.commons.security.AuditLogManager.getOperationDesc(opString) : StringDecoder.decode(""));
    // ALL stays in effect when the operation parameter is null or matches none of the four
    // compared values, which are compared case-insensitively.
    CrudType opType = CrudType.ALL;

    if ((opString != null) && (opString.equalsIgnoreCase("")))
      opType = CrudType.CREATE;
    else if ((opString != null) && (opString.equalsIgnoreCase("")))
      opType = CrudType.UPDATE;
    else if ((opString != null) && (opString.equalsIgnoreCase(StringDecoder.decode(""))))
      opType = CrudType.DELETE;
    else if ((opString != null) && (opString.equalsIgnoreCase("")))
      opType = CrudType.READ;
    // The partition is passed exactly as received and may be null, even though the attribute above
    // substitutes a default for null or empty.
    List logEntries = 
      AuditLogManager.getInstance().readAuditLogRange(epoch, days, partition, topString, opType);

    this.request.setAttribute(StringDecoder.decode(""), logEntries);
    this.request.setAttribute(StringDecoder.decode(""), new StringBuilder().insert(0, TGlob.calculateDateString(-2)).toString());
    this.request.setAttribute("", AdminConfig.getInstance().getAdminNames());
  }
}
