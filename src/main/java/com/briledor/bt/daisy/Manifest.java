/*
 * Declares the push-message permission name as a string constant.
 */
package com.briledor.bt.daisy;

public final class Manifest { 
    public static final class permission { 
        public static final String JPUSH_MESSAGE = "com.briledor.bt.daisy.permission.JPUSH_MESSAGE";
    } 
}
