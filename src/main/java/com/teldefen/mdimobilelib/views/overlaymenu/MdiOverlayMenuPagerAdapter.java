/*
 * Feeds the overlay menu's TableLayout pages to a ViewPager. Each call reads the count and items
 * from getPages, so zero pages are reported until the menu has built them.
 */
package com.teldefen.mdimobilelib.views.overlaymenu;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TableLayout;

import java.util.List;

public class MdiOverlayMenuPagerAdapter extends PagerAdapter {
    private MdiOverlayMenu _menu;

    public MdiOverlayMenuPagerAdapter(MdiOverlayMenu menu) {
        this._menu = menu;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {

        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public void finishUpdate(View container) { }

    @Override
    public int getCount() {
        List<TableLayout> pages = _menu.getPages();
        return pages == null ? 0 : pages.size();
    }

    @Override
    public Object instantiateItem(View container, int position) {
        View v = null;
        List<TableLayout> pages = _menu.getPages();
        v = (pages == null)
                ? null
                : pages.get(position);
        // The views added are the menu's own page objects, which is why isViewFromObject can
        // compare by identity.
        if (pages != null)
            ((ViewPager) container).addView(v);
        return v;
    }

    @Override
    public boolean isViewFromObject(View view, Object object){
        return view == object;
    }
}
