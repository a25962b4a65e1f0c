/*
 * Extends the support SwipeRefreshLayout so the refresh gesture is blocked while the left drawer
 * is open, and otherwise follows the first list view found under content_frame. setDrawerLayout
 * must be called before the layout asks canChildScrollUp, because that method reads the drawer
 * field directly.
 */
package net.melvono.bplusmangareader.widget;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import net.melvono.bplusmangareader.R;

import android.support.v4.view.ViewCompat;

public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {
    private DrawerLayout drawerLayout;

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning true tells the parent that the content can still scroll up, which suppresses the
     * pull-to-refresh gesture.
     */
    @Override
    public boolean canChildScrollUp() {
        boolean drawerOpen = drawerLayout.isDrawerOpen(Gravity.LEFT);
        if (drawerOpen) {
            return true;
        } else {
            ViewGroup contentLayout = (ViewGroup)findViewById(R.id.content_frame);
            AbsListView listView = null;
            int i = 0;
            // The search covers only the direct children of content_frame and their direct
            // children. The first AbsListView found stops both loops.
            while (i < contentLayout.getChildCount() && listView == null) {
                View child = contentLayout.getChildAt(i);
                if (child instanceof AbsListView) {
                    listView = (AbsListView) child;
                } else {
                    if (child instanceof ViewGroup) {
                        ViewGroup childGroup = (ViewGroup)child;
                        View sub;
                        int j = 0;
                        while (j < childGroup.getChildCount() && listView == null) {
                            sub = childGroup.getChildAt(j);
                            if (sub instanceof AbsListView) {
                                listView = (AbsListView) sub;
                            }
                            j++;
                        }
                    }
                }
                i++;
            }
            if (listView != null) {
                // Direction -1 checks upward scrolling, so refresh starts only when the list is at
                // its top. When no list is found, returning false lets refresh proceed.
                return ViewCompat.canScrollVertically(listView, -1);
            } else {
                return false;
            }
        }
    }

    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }
}
