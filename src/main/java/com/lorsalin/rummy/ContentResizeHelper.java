/*
 * Keeps the activity's content view sized to the part of the window left visible, such as when a
 * soft keyboard covers the bottom. attach builds a new instance and stores it in a static field,
 * replacing any earlier one. attachLayoutListener must be called after the content view is set,
 * because it takes the first child of android.R.id.content. It registers a global layout listener
 * that runs adjustContentHeight on every layout pass.
 */
package com.lorsalin.rummy;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class ContentResizeHelper {

    private View contentView;
    /**
     * Starts at 0, so the first layout pass always applies a height.
     */
    private int lastVisibleHeight;
    private Activity activity;
    private FrameLayout.LayoutParams contentParams;
    private static ContentResizeHelper instance;

    public ContentResizeHelper(Activity activity) {
        this.activity = activity;

    }

    private int computeVisibleHeight(){
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        return rect.bottom-rect.top;
    }

    public static ContentResizeHelper attach(Activity activity){
        instance = new ContentResizeHelper(activity);
        return instance;
    }

    // Shrinks the content view to the visible area when more than a quarter of the root is covered
    private void adjustContentHeight(){
        int visibleHeight = this.computeVisibleHeight();
        if(visibleHeight != this.lastVisibleHeight){
            int rootHeight = this.contentView.getRootView().getHeight();
            int coveredHeight = rootHeight - visibleHeight;
            // With a 2000 px root and 1200 px visible, the covered 800 exceeds 500, so the height
            // becomes 1200; with 1900 visible, 100 does not, so the full 2000 is restored.
            if(coveredHeight > rootHeight/4) {
                contentParams.height = rootHeight - coveredHeight;
            } else{
                contentParams.height = rootHeight;
            }
            this.contentView.requestLayout();
            this.lastVisibleHeight = visibleHeight;
        }
    }

    public void attachLayoutListener(){
        FrameLayout content = this.activity.findViewById(android.R.id.content);
        this.contentView = content.getChildAt(0);

        this.contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustContentHeight();
            }
        });

        this.contentParams = (FrameLayout.LayoutParams) this.contentView.getLayoutParams();
    }
}
