/*
 * Entry point that passes its command-line arguments unchanged to MessageStore.main.
 */
package com.velronia.xeams.bean;

import com.velronia.xeams.util.MessageStore;

public class UserRepositoryViewer {

    public static void main(String[] args) {
    	MessageStore.main(args);
    }

}
