// Stand-in for the Android-PullToRefresh library's ILoadingLayout (no registry here serves the
// library): the labels a pull-to-refresh widget shows while a pull goes on.
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

    void setPullLabel(CharSequence pullLabel);

    void setRefreshingLabel(CharSequence refreshingLabel);

    void setReleaseLabel(CharSequence releaseLabel);

    void setLastUpdatedLabel(CharSequence label);
}
