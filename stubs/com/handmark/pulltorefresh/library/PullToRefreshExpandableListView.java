// Stand-in for the Android-PullToRefresh library's PullToRefreshExpandableListView (no registry
// here serves the library): a pull-to-refresh ExpandableListView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

public class PullToRefreshExpandableListView extends PullToRefreshBase<ExpandableListView> {

    public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ExpandableListView createRefreshableView(Context context) {
        ExpandableListView list = new ExpandableListView(context);
        // The widget's own header row comes first, as in PullToRefreshListView.
        list.addHeaderView(new View(context), null, false);
        return list;
    }
}
