/*
 * Boots the server through BootLoader, then keeps the calling thread in a loop that pauses with
 * FileUtil.sleep(20000) and prints a status line until stopRequested is set. The stop method sets
 * that flag and then terminates the JVM.
 */
package com.velronia.syncrify.server;

import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.BootLoader;
import unnamed.StringDecoder;

public class ServerService {
    /**
     * stop also calls System.exit(0), so the process ends even before the polling loop next reads
     * this flag.
     */
    static private boolean stopRequested = false;
    private static ServerService instance = null;

    private ServerService(){
    }

    public static void start(String[] args){
        System.out.println(StringDecoder.decode(""));
        main(args);
    }

    public static void main(String[] args){
        BootLoader.main(args);
        System.out.println(StringDecoder.decode("") + System.getProperty(StringDecoder.decode("")));
        while(!stopRequested){
            FileUtil.sleep(20000);
            System.out.println(StringDecoder.decode(""));

        }
    }

    public static ServerService getInstance(){
        if( instance == null ){
            instance = new ServerService();
        }
        return instance;
    }

    public static void stop(String[] args){
        System.out.println(StringDecoder.decode(""));
        stopRequested = true;
        System.exit(0);
    }
}
