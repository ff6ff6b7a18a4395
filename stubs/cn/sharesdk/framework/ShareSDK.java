// Stand-in for ShareSDK's ShareSDK (social sharing; no registry here serves it and the service
// can't be had): there is nothing to start or stop, OnekeyShare uses Android's own share sheet.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    public static void initSDK(Context context) {
    }

    public static void stopSDK(Context context) {
    }
}
