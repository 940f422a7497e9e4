package com.velronia.syncrify.client;

import com.velronia.commons.util.CommonUtil;

import unnamed.StringDecoder;

public class MacScheduleHandler implements SettingsAccess {

    /**
     * Does nothing
     * @param key
     */
    @Override
    public void putSetting(String key ){
    }

    /**
     * This method always returns -1
     *
     * @param key The key of the schedule
     * @return -1
     */
    @Override
    public long getLongSetting(String key) {
        return -1;
    }

    /**
     * This method always returns true
     *
     * @param value The key of the schedule
     * @return true
     */
    @Override
    public boolean isSettingEnabled(String value) {
        return true ;
    }

    @Override
    public boolean hasSetting(String key ){
        ScheduleSettings s = new ScheduleSettings(key);
        return s.exists();
    }

    @Override
    public String getStringSetting(String key ){
        ScheduleSettings s = new ScheduleSettings(key);
        s.load();
        if ( !s.exists()){
            return defaultValue;
        }

        StringBuffer setting = new StringBuffer();

        String propertyValue = System.getProperty(StringDecoder.xorDecode(""));

        String nl = "\r\n";


        setting.append(CommonUtil.pad(Messages.getInstance().getString(StringDecoder.xorDecode("")),10, ' ')).append(propertyValue).append( nl);

        setting.append(CommonUtil.pad(Messages.getInstance().getString(StringDecoder.xorDecode("")),10, ' ')).append(StringDecoder.xorDecode("")).append(nl);

        if ( s.getScheduleType() == 2 ){
            setting.append(CommonUtil.pad(Messages.getInstance().getString(StringDecoder.xorDecode("")),10, ' ')).append(Messages.getInstance().format(StringDecoder.xorDecode(""), s.getMinuteOrInterval())).append(nl);
        }
        else if ( s.getScheduleType() == 1 ){
            setting.append(CommonUtil.pad(Messages.getInstance().getString(StringDecoder.xorDecode("")),10, ' ')).append(s.getTime()).append(nl);
        }
        else {
            setting.append(StringDecoder.xorDecode(""));
        }

        return setting.toString();
    }

    /**
     * Launches a dialog that captures the details of the schedule.
     *
     * @param key
     */
    @Override
    public void removeSetting(String key ){
        MacSchedulerDialog dialog = new MacSchedulerDialog(SyncrifyClientSwing.getInstance(), key, this );
        dialog.setLocationRelativeTo(SyncrifyClientSwing.getInstance());

        dialog.setVisible(true);
    }

    /**
     * Applies the schedule stored under the given key
     * @param key The key of the schedule
     */
    @Override
    public void loadFile(String key ){
        ScheduleSettings s = new ScheduleSettings(key);
        s.apply();
    }

    /**
     * @return Always returns true
     */
    @Override
    public boolean isConfigured() {
        return true ;
    }

}
