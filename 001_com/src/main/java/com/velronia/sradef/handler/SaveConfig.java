/*
 * Saves the application configuration through AppConfig. It shows one of two messages, both
 * through displayError, depending on whether saveConfig reported success.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.ServletHelperBase;

import unnamed.StringDecoder;

public class SaveConfig extends ServletHelperBase {

    /* (non-Javadoc)
     * @see com.velronia.sradef.servlet.helper.ServletHelperBase#handle()
     */
    @Override
    public boolean handle() {
        
        if ( AppConfig.getInstance().saveConfig() )
            displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
        else 
            displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
        return true;
    }
    
    

}
