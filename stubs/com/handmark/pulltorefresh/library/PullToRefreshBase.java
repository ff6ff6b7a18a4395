// Stand-in for the Android-PullToRefresh library's PullToRefreshBase (no registry here serves the
// library): the base of the pull-to-refresh widgets, written from the app's calls.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical LinearLayout holding the refreshable view between a start label (top) and an end
 * label (bottom). A vertical drag that begins where the refreshable view cannot scroll any further
 * shows the label of that end; letting go past the release distance calls the listener, and the
 * label stays until onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * Only two modes exist in this stub, while the library also has DISABLED, PULL_FROM_START and
     * MANUAL_REFRESH_ONLY.
     */
    public enum Mode {
        PULL_FROM_END, BOTH
    }

    public interface OnRefreshListener2<V extends View> {

        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    // States, which are also the indexes of the labels of each end.
    private static final int IDLE = -1, PULL = 0, RELEASE = 1, REFRESHING = 2, LAST_UPDATED = 3;
    private static final int START = 0, END = 1;

    private final T mRefreshableView;
    private final TextView[] mLabelViews = new TextView[2];
    private final CharSequence[][] mLabels = {
            {"下拉刷新", "松开刷新", "正在刷新...", null},
            {"上拉加载", "松开加载", "正在加载...", null}};
    private final int mTouchSlop;
    private final float mReleaseDistance;
    /**
     * Both ends pull here until setMode says otherwise, whereas the library's default mode, when
     * no XML attribute sets one, is PULL_FROM_START.
     */
    private Mode mMode = Mode.BOTH;
    private OnRefreshListener2<T> mListener;
    private float mDownY;
    private int mEnd;
    private int mState = IDLE;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mReleaseDistance = 48 * density;
        mRefreshableView = createRefreshableView(context);
        for (int i = START; i <= END; i++) {
            mLabelViews[i] = new TextView(context);
            mLabelViews[i].setGravity(Gravity.CENTER);
            mLabelViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            mLabelViews[i].setPadding(0, (int) (8 * density), 0, (int) (8 * density));
            mLabelViews[i].setVisibility(GONE);
        }
        super.addView(mLabelViews[START], -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        super.addView(mLabelViews[END], -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    protected abstract T createRefreshableView(Context context);

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mListener = listener;
    }

    public ILoadingLayout getLoadingLayoutProxy() {
        return getLoadingLayoutProxy(true, true);
    }

    public ILoadingLayout getLoadingLayoutProxy(final boolean includeStart, final boolean includeEnd) {
        return new ILoadingLayout() {
            public void setPullLabel(CharSequence pullLabel) {
                set(PULL, pullLabel);
            }

            public void setRefreshingLabel(CharSequence refreshingLabel) {
                set(REFRESHING, refreshingLabel);
            }

            public void setReleaseLabel(CharSequence releaseLabel) {
                set(RELEASE, releaseLabel);
            }

            public void setLastUpdatedLabel(CharSequence label) {
                set(LAST_UPDATED, label);
            }

            private void set(int which, CharSequence label) {
                if (includeStart) mLabels[START][which] = label;
                if (includeEnd) mLabels[END][which] = label;
                setState(mState);
            }
        };
    }

    public void onRefreshComplete() {
        if (mState == REFRESHING) setState(IDLE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        return true;
    }

    /** Follows a drag; true while a pull is going on, which is when this widget takes the events. */
    private boolean track(MotionEvent ev) {
        float dy = ev.getY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mState == IDLE && dy > mTouchSlop && mMode != Mode.PULL_FROM_END && isAtEdge(-1)) {
                    mEnd = START;
                    setState(PULL);
                } else if (mState == IDLE && dy < -mTouchSlop && isAtEdge(1)) {
                    mEnd = END;
                    setState(PULL);
                } else if (mState == PULL || mState == RELEASE) {
                    setState((mEnd == START ? dy : -dy) > mReleaseDistance ? RELEASE : PULL);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mState == RELEASE && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    setState(REFRESHING);
                    // The listener is called without a null check, so a release with no listener
                    // set throws here, while the library skips the call when no listener is set.
                    if (mEnd == START) mListener.onPullDownToRefresh(this);
                    else mListener.onPullUpToRefresh(this);
                } else if (mState != REFRESHING) {
                    setState(IDLE);
                }
                break;
        }
        return mState == PULL || mState == RELEASE;
    }

    /** Whether the refreshable view cannot scroll further up (direction -1) or down (1). */
    private boolean isAtEdge(int direction) {
        if (!(mRefreshableView instanceof AbsListView)) return !mRefreshableView.canScrollVertically(direction);
        AbsListView list = (AbsListView) mRefreshableView;
        int count = list.getChildCount();
        if (count == 0) return true;
        if (direction < 0) {
            return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
        }
        return list.getLastVisiblePosition() == list.getCount() - 1
                && list.getChildAt(count - 1).getBottom() <= list.getHeight() - list.getPaddingBottom();
    }

    /**
     * Only a text label is shown or hidden here: the content does not follow the finger, unlike
     * the library, which slides its loading layout into view with the drag.
     */
    private void setState(int state) {
        mState = state;
        for (int i = START; i <= END; i++) {
            boolean shown = state != IDLE && i == mEnd;
            mLabelViews[i].setVisibility(shown ? VISIBLE : GONE);
            if (shown) {
                CharSequence last = mLabels[i][LAST_UPDATED];
                mLabelViews[i].setText(last == null ? mLabels[i][state] : mLabels[i][state] + "\n" + last);
            }
        }
    }
}
