// Stand-in for JPush's TagAliasCallback (no registry here serves JPush): the type of the callback
// argument of JPushInterface.setAlias, which the app always passes as null.
package cn.jpush.android.api;

public interface TagAliasCallback {
}
