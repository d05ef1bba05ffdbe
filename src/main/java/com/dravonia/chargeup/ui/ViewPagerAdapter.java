/*
 * Serves a fixed list of ready-made views as ViewPager pages. Each page's key object is the view
 * itself, added to the container when instantiated and removed when destroyed, and its title comes
 * from the view's page_title tag.
 */
package com.dravonia.chargeup.ui;

import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.dravonia.chargeup.R;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
    private List<View> views;

    public ViewPagerAdapter() {
        views = new ArrayList<>();
    }

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public ViewPagerAdapter(List<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The tag must be a String, and an unset tag gives an empty title.
        String tag = (String) views.get(position).getTag(R.id.page_title);
        return TextUtils.isEmpty(tag) ? "" : tag;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This matches because instantiateItem returns the page view itself as its key.
        return view == object;
    }
}
