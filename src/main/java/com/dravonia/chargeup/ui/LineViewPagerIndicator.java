/*
 * Tab strip for a ViewPager: setViewPager reads the page count and titles from the pager's
 * adapter, builds one text tab per page plus a sliding underline, and registers itself as the
 * pager's page change listener. Scroll events move the underline and cross-fade the two
 * neighbouring tabs, then go on to an optional PageChangeListener; tab taps go to an optional
 * TabClickListener, which has to move the pager itself. setViewPager must be called after the
 * pager has its adapter.
 */
package com.dravonia.chargeup.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravonia.chargeup.R;

/**
 * 带指示线的 ViewPager 标签栏
 */
public class LineViewPagerIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
    private View indicatorView;
    private LinearLayout tabContainer;
    private LinearLayout.LayoutParams indicatorParams;
    private ViewPager viewPager;

    /**
     * Set from the adapter in setViewPager; with zero pages no underline is created.
     */
    private int tabCount = 0;
    /**
     * Index of the fully opaque tab; set to 0 in setViewPager and changed only by
     * setIndicatorPosition.
     */
    private int currentPosition = 0;

    /**
     * Both come from dimensions when the underline is made; indicatorWidth matches the tab width
     * R.dimen.cn, so one page of offset moves the underline by one tab.
     */
    private int indicatorWidth;
    private int indicatorHeight;

    private PageChangeListener pageChangeListener;
    private TabClickListener tabClickListener;

    public LineViewPagerIndicator(Context context) {
        this(context, null);
    }

    public LineViewPagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface PageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public interface TabClickListener {
        void onTabItemClick(View view, int position);
    }

    /**
     * Each part is created only while its field is null, so later calls keep the existing views.
     */
    private void initTabs() {
        if (tabContainer == null) {
            tabContainer = new LinearLayout(getContext());
            tabContainer.setOrientation(HORIZONTAL);
            tabContainer.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            addView(tabContainer, layoutParams);
            // Titles come from the adapter's getPageTitle; the current tab is opaque and the rest
            // start at half opacity.
            for (int i = 0; i < tabCount; i++) {
                TextView textView = new TextView(getContext());
                textView.setText(viewPager.getAdapter().getPageTitle(i));
                textView.setTextColor(Color.WHITE);
                if (i == currentPosition)
                    textView.setAlpha(1f);
                else
                    textView.setAlpha(0.5f);
                textView.setTextSize(15);
                final int index = i;
                // Clicks only report the index; the pager is not moved here.
                textView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tabClickListener != null)
                            tabClickListener.onTabItemClick(v, index);
                    }
                });
                textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                layoutParams = new LinearLayout.LayoutParams(
                        getContext().getResources().getDimensionPixelOffset(R.dimen.cn),
                        getContext().getResources().getDimensionPixelOffset(R.dimen.cm));
                layoutParams.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.co);
                tabContainer.addView(textView, layoutParams);
            }
        }
        if (indicatorView == null) {
            indicatorView = createIndicatorView();
            if (indicatorView != null) {
                addView(indicatorView);
                setIndicatorPosition(currentPosition);
            }
        }
    }

    public void setViewPager(final ViewPager viewPager) {
        // A null pager is ignored, and a pager without an adapter throws IllegalStateException.
        if (viewPager != null) {
            if (viewPager.getAdapter() != null) {
                this.viewPager = viewPager;
                // This replaces any listener already set on the pager through
                // setOnPageChangeListener.
                viewPager.setOnPageChangeListener(this);
                this.tabCount = viewPager.getAdapter().getCount();
                this.currentPosition = 0; // 第一页
                initTabs();
                return;
            } else {
                throw new IllegalStateException("ViewPager does not have adapter.");
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Selection is only forwarded; currentPosition is not changed here.
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (indicatorView != null) {
            // Worked example: position 0 with offset 0.5 and a 100-pixel indicatorWidth gives a
            // left margin of 50, halfway to the second tab.
            indicatorParams.leftMargin = (int) ((position + positionOffset) * indicatorWidth);
            indicatorView.setLayoutParams(indicatorParams);
        }
        // An offset above zero means a next page exists, so the child at position + 1 is present;
        // at offset 0.5 both tabs sit at alpha 0.75.
        if (tabContainer != null && positionOffset > 0) {
            View left = tabContainer.getChildAt(position);
            View right = tabContainer.getChildAt(position + 1);
            left.setAlpha(1 - (0.5f * positionOffset));
            right.setAlpha(0.5f + (0.5f * positionOffset));
        }
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    /**
     * Returns null when there are no pages; otherwise the underline's layout params are kept in a
     * field so scrolling can update its margin in place.
     */
    private View createIndicatorView() {
        if (tabCount == 0)
            return null;
        ImageView indicatorView = new ImageView(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        indicatorWidth = getResources().getDimensionPixelOffset(R.dimen.cn);
        indicatorHeight = getResources().getDimensionPixelOffset(R.dimen.cl);
        params.width = indicatorWidth;
        params.height = indicatorHeight;
        indicatorView.setBackgroundResource(R.drawable.ac);
        indicatorView.setLayoutParams(params);
        indicatorParams = params;
        return indicatorView;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    /**
     * Jumps the underline and tab opacity to a page without scrolling; passing the current
     * position does nothing.
     */
    public void setIndicatorPosition(int position) {
        if (currentPosition != position) {
            int oldPosition = currentPosition;
            if (indicatorView != null) {
                // Uses the underline's measured width, so before layout this margin is 0.
                indicatorParams.leftMargin = indicatorView.getWidth() * position;
                indicatorView.setLayoutParams(indicatorParams);
                currentPosition = position;
            }
            if (tabContainer != null) {
                tabContainer.getChildAt(oldPosition).setAlpha(0.5f);
                tabContainer.getChildAt(position).setAlpha(1f);
            }
            invalidate();
        }
    }

    public void setOnPageChangeListener(PageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setOnTabItemClickListener(TabClickListener listener) {
        this.tabClickListener = listener;
    }
}
