/*
 * Exposes, through static methods, the active and peak SMTP connection counts kept by the
 * TerminationLog singleton.
 */
package com.velronia.xeams.bean;

import com.velronia.xeams.commands.TerminationLog;

/** For displaying Engine Status Indicators. */
public class EngineStatusBean {

    public static int getActiveSmtpConnCount() {
        return TerminationLog.getInstance().getActiveCount();
    }

    public static int getMaxSmtpConnCount() {
        return TerminationLog.getInstance().getPeakCount();
    }

}
