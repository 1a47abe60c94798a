// Stand-in for the icon-adapter interface of a ViewPagerIndicator build (not served by Maven Central):
// the pager adapters give a tab icon per page through it. Only the members the project implements.
package com.viewpagerindicator;

import android.graphics.drawable.Drawable;

public interface a_2 {

    Drawable a(int position, boolean selected);

    int a(int index);
}
