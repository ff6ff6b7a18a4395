// Stand-in for JPush's JPushInterface (push notifications; no registry here serves JPush and no
// push server can be had): it keeps the alias it is given and pushes nothing.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    /** The alias the app gave last: the logged-in user's id, or null after logout. */
    private static String alias;

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        JPushInterface.alias = alias;
    }
}
