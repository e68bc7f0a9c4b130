// Stand-in for net.cachapa.expandablelayout.ExpandableLayout of the ExpandableLayout library,
// without its animation.
package net.cachapa.expandablelayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.calravel.smartup.R;

/**
 * A frame that shows its children when expanded and, when collapsed, hides them and takes no
 * height. The XML attribute el_expanded sets the starting state (collapsed by default).
 */
public class ExpandableLayout extends FrameLayout {

    private boolean expanded;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ExpandableLayout);
        expanded = array.getBoolean(R.styleable.ExpandableLayout_el_expanded, false);
        array.recycle();
    }

    /** Collapses if expanded, expands if collapsed. */
    public void toggle() {
        setExpanded(!expanded, true);
    }

    /** Expands or collapses; without animation either way. */
    public void setExpanded(boolean expand, boolean animate) {
        expanded = expand;
        for (int i = 0; i < getChildCount(); i++) {
            // The library hides itself when collapsed; this stub instead hides each child.
            getChildAt(i).setVisibility(expanded ? VISIBLE : GONE);
        }
        requestLayout();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setVisibility(expanded ? VISIBLE : GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!expanded) {
            // The library scales height by expansion fraction; here it is zero or full.
            setMeasuredDimension(getMeasuredWidth(), 0);
        }
    }
}
