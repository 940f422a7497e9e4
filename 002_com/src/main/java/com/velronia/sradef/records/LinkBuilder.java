package com.velronia.sradef.records;

import com.velronia.sradef.api.RecordInfo;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.settings.SettingsRegistry;
import unnamed.StringDecoder;

import java.sql.Connection;

/**
 *  Builds keys for records
 */
public class LinkBuilder extends RecordDao implements RecordInfo {

    /**
     *  Gets the current time in milliseconds
     */
    @Override
    public long getTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     *  Builds a key from the record name, the title and the label
     */
    @Override
    public String buildKey(final String label, final String title) {
        final StringBuffer temps = new StringBuffer(512);

        if (SettingsRegistry.getInstance().getBoolean(StringDecoder.decode(""))) {
            temps.append(StringDecoder.decode("")).append(getName()).append(StringDecoder.decode("")).append(title).append(StringDecoder.decode("")).append(label).append(StringDecoder.decode(""));
        } else {
            temps.append(StringDecoder.decode("")).append(ServerConfig.getInstance().getLastVersion()).append(StringDecoder.decode("")).append(getName()).append("").append(title).append(StringDecoder.decode("")).append(label).append(StringDecoder.decode(""));
        }
        return temps.toString();
    }

    /**
     *  Builds the key base
     */
    public String buildBase() {
        if (SettingsRegistry.getInstance().getBoolean(StringDecoder.decode(""))) {
            return getName() + StringDecoder.decode("");
        } else {
            return ServerConfig.getInstance().getLastVersion() + StringDecoder.decode("") + getName();
        }

    }

    /**
     *  Gets label
     */
    @Override
    public String getLabel() {
        return buildBase();
    }

    /**
     * Gets an instance of the LinkBuilder
     *
     * @param conn
     *            Connection
     */
    public LinkBuilder(final Connection conn) {
        super(conn);
    }

    /**
     * Default constructor
     */
    public LinkBuilder() {
        super();
    }

}
