/*
 * Stand-in for the directional view pager library that the reader uses and that no package
 * registry serves: a small working pager written from the calls ReaderPagerActivity makes. It pages
 * horizontally or vertically, keeps the adapter's items one page around the current one, runs the
 * page transformer, reports scrolls and selections, and snaps a released drag to the next page once
 * it passes the truncator fraction of a page. Drags are ignored while swipe is disabled.
 */
package net.cyl.directionalviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViewPager extends ViewGroup {

    /** The paging direction. */
    public enum b {
        HORIZONTAL,
        VERTICAL
    }

    public interface PageTransformer {
        void transformPage(View page, float position);
    }

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private static class ItemInfo {
        final Object object;
        final int position;

        ItemInfo(Object object, int position) {
            this.object = object;
            this.position = position;
        }
    }

    private final List<ItemInfo> items = new ArrayList<>();
    private final Scroller scroller;
    private final int touchSlop;
    private PagerAdapter adapter;
    private b orientation = b.HORIZONTAL;
    private PageTransformer pageTransformer;
    private OnPageChangeListener listener;
    private int currentItem = 0;
    private float truncatorPage = 0.6f;
    private boolean swipeEnabled = true;
    private boolean dragging = false;
    private float downMain, downCross, lastMain;
    private final Runnable settle = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX(), scroller.getCurrY());
                postOnAnimation(this);
            } else {
                populate();
                setScrollState(SCROLL_STATE_IDLE);
            }
        }
    };

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context, new DecelerateInterpolator());
        touchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.startUpdate(this);
            for (ItemInfo item : items) {
                this.adapter.destroyItem(this, item.position, item.object);
            }
            this.adapter.finishUpdate(this);
            items.clear();
        }
        this.adapter = adapter;
        currentItem = 0;
        scrollTo(0, 0);
        populate();
    }

    public void setOrientation(b orientation) {
        this.orientation = orientation;
        requestLayout();
    }

    /**
     * reverseDrawingOrder is ignored in this stub, so pages draw in the order they were added; the
     * support library's ViewPager uses the flag to reverse the drawing order of its pages.
     */
    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
        pageTransformer = transformer;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        item = Math.max(0, Math.min(adapter.getCount() - 1, item));
        boolean changed = item != currentItem;
        currentItem = item;
        populate();
        scrollToItem(item, smoothScroll);
        if (changed && listener != null) {
            listener.onPageSelected(item);
        }
    }

    public void setTruncatorPage(float truncatorPage) {
        this.truncatorPage = truncatorPage;
    }

    public float getTruncatorPage() {
        return truncatorPage;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    private boolean vertical() {
        return orientation == b.VERTICAL;
    }

    private int pageSize() {
        return vertical() ? getHeight() : getWidth();
    }

    private int mainScroll() {
        return vertical() ? getScrollY() : getScrollX();
    }

    private void scrollMainTo(int value) {
        scrollTo(vertical() ? 0 : value, vertical() ? value : 0);
    }

    private void scrollToItem(int item, boolean smooth) {
        int target = item * pageSize();
        removeCallbacks(settle);
        if (smooth && pageSize() > 0 && target != mainScroll()) {
            int start = mainScroll();
            // The settle always takes 250 ms, whatever the distance; the support library's
            // ViewPager scales its scroll duration with the distance and with the fling speed.
            scroller.startScroll(vertical() ? 0 : start, vertical() ? start : 0, vertical() ? 0 : target - start,
                    vertical() ? target - start : 0, 250);
            setScrollState(SCROLL_STATE_SETTLING);
            postOnAnimation(settle);
        } else {
            scroller.forceFinished(true);
            scrollMainTo(target);
            populate();
        }
    }

    /** Keeps the adapter's items from one page before to one page after the current and the shown one. */
    private void populate() {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        int shown = pageSize() > 0 ? mainScroll() / pageSize() : currentItem;
        int first = Math.max(0, Math.min(currentItem, shown) - 1);
        int last = Math.min(count - 1, Math.max(currentItem, shown) + 1);
        adapter.startUpdate(this);
        for (Iterator<ItemInfo> it = items.iterator(); it.hasNext(); ) {
            ItemInfo item = it.next();
            if (item.position < first || item.position > last) {
                it.remove();
                adapter.destroyItem(this, item.position, item.object);
            }
        }
        for (int position = first; position <= last; position++) {
            if (find(position) == null) {
                items.add(new ItemInfo(adapter.instantiateItem(this, position), position));
            }
        }
        // This stub never calls the adapter's setPrimaryItem, unlike the support library's
        // ViewPager, which tells the adapter which page is current after each update.
        adapter.finishUpdate(this);
    }

    private ItemInfo find(int position) {
        for (ItemInfo item : items) {
            if (item.position == position) {
                return item;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo item : items) {
            if (adapter.isViewFromObject(child, item.object)) {
                return item;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int bottom) {
        int width = r - l;
        int height = bottom - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo item = infoForChild(child);
            if (item != null) {
                int left = vertical() ? 0 : item.position * width;
                int top = vertical() ? item.position * height : 0;
                child.layout(left, top, left + width, top + height);
            }
        }
        if (scroller.isFinished() && !dragging) {
            scrollMainTo(currentItem * pageSize());
        }
        pageScrolled();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        pageScrolled();
    }

    private void pageScrolled() {
        int size = pageSize();
        if (size <= 0 || adapter == null) {
            return;
        }
        int scroll = mainScroll();
        int position = (int) Math.floor((double) scroll / size);
        int offsetPixels = scroll - position * size;
        if (listener != null) {
            listener.onPageScrolled(position, (float) offsetPixels / size, offsetPixels);
        }
        if (pageTransformer != null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int start = vertical() ? child.getTop() : child.getLeft();
                pageTransformer.transformPage(child, (float) (start - scroll) / size);
            }
        }
    }

    private void setScrollState(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!swipeEnabled || adapter == null) {
            return false;
        }
        float main = vertical() ? event.getY() : event.getX();
        float cross = vertical() ? event.getX() : event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downMain = lastMain = main;
                downCross = cross;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(main - downMain) > touchSlop && Math.abs(main - downMain) > Math.abs(cross - downCross)) {
                    startDrag(main);
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    /** Starts a drag once the touch has moved past the slop, and moves the pages by what lies beyond it. */
    private void startDrag(float main) {
        dragging = true;
        lastMain = main > downMain ? downMain + touchSlop : downMain - touchSlop;
        removeCallbacks(settle);
        scroller.forceFinished(true);
        getParent().requestDisallowInterceptTouchEvent(true);
        setScrollState(SCROLL_STATE_DRAGGING);
        performDrag(main);
    }

    private void performDrag(float main) {
        int max = (adapter.getCount() - 1) * pageSize();
        scrollMainTo((int) Math.max(0, Math.min(max, mainScroll() + lastMain - main)));
        lastMain = main;
        populate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled || adapter == null || adapter.getCount() == 0) {
            return false;
        }
        float main = vertical() ? event.getY() : event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downMain = lastMain = main;
                downCross = vertical() ? event.getX() : event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    performDrag(main);
                } else if (Math.abs(main - downMain) > touchSlop) {
                    startDrag(main);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    float moved = pageSize() > 0 ? (float) (mainScroll() - currentItem * pageSize()) / pageSize() : 0;
                    int target = currentItem;
                    // Only the offset at release picks the target page, and fling velocity plays
                    // no part; the support library's ViewPager also turns a fast, short fling into
                    // a page change.
                    if (moved >= truncatorPage) {
                        target = currentItem + 1;
                    } else if (moved <= -truncatorPage) {
                        target = currentItem - 1;
                    }
                    setCurrentItem(target, true);
                }
                return true;
            default:
                return true;
        }
    }
}
