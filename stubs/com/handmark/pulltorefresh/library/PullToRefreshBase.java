package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for handmark PullToRefresh's PullToRefreshBase (the 1.x API, whose listener takes no
 * argument): a layout around the refreshable view, with a header row that shows whether a refresh
 * is running. There is no pull gesture: {@link #setRefreshing()} starts a refresh.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    static final String TEXT_PULL = "下拉刷新";
    static final String TEXT_REFRESHING = "正在刷新…";

    public interface OnRefreshListener {
        void onRefresh();
    }

    /** The header row; the subclass places it in the refreshable view. */
    protected final TextView mHeaderView;
    private final T mRefreshableView;
    private OnRefreshListener mOnRefreshListener;
    private boolean mRefreshing;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mHeaderView = new TextView(context);
        mHeaderView.setGravity(Gravity.CENTER);
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
        mHeaderView.setPadding(pad, pad, pad, pad);
        mHeaderView.setText(TEXT_PULL);
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    /** For tests: whether a refresh has started and onRefreshComplete has not come yet. */
    public boolean isRefreshing() {
        return mRefreshing;
    }

    /**
     * The stand-in's entry in place of the pull gesture, for tests: shows the refreshing state and
     * calls the listener, as a pull does.
     */
    public void setRefreshing() {
        mRefreshing = true;
        mHeaderView.setText(TEXT_REFRESHING);
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh();
        }
    }

    public void onRefreshComplete() {
        mRefreshing = false;
        mHeaderView.setText(TEXT_PULL);
    }
}
