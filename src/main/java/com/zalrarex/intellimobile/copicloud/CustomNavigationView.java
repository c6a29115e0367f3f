/*
 * Extends the navigation drawer with two layout helpers. createHeader inflates a layout by
 * resource id and appends it as the last child. sizeMenu gives a passed view the full display
 * height minus the nav header dimension and pins it to the bottom.
 */
package com.zalrarex.intellimobile.copicloud;

import android.content.Context;
import android.content.res.Resources;
import android.support.design.widget.NavigationView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class CustomNavigationView extends NavigationView {

    public CustomNavigationView(Context context) {
        super(context);
    }

    public CustomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomNavigationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void createHeader(int id, int height1) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Passing this as parent lets the inflated root get layout params, while false keeps it
        // unattached until addView appends it.
        View header = inflater.inflate(id, this, false);

        addView(header);
    }

    public void sizeMenu(View header) {
        FrameLayout.LayoutParams mHeaderParams;
        Resources resources = getResources();
        int heightHeader = (int) resources.getDimension(R.dimen.nav_header_height);
        int heightScreenSize = resources.getDisplayMetrics().heightPixels;
        // For example, a 1920 px display and a 160 px header dimension give a 1760 px view.
        int heightMenu = heightScreenSize - heightHeader;
        mHeaderParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The WRAP_CONTENT height is overwritten on the next line.
        mHeaderParams.gravity = Gravity.BOTTOM;
        mHeaderParams.height = heightMenu;
        header.setLayoutParams(mHeaderParams);
    }
}
