package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.ScheduleSettings;

/**
 * Adds one flag to {@link ScheduleSettings} to indicate whether the dialog was
 * confirmed or canceled.
 */
public class DialogState extends ScheduleSettings {

    /**
     * Flag to indicate whether the OK button was clicked, or not
     */
    boolean confirmed = false;
}
