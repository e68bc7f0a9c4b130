// Stand-in for com.smarteist.autoimageslider.SliderView of the auto image slider library,
// without automatic cycling or page indicators.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/** A swipeable pager of slider pages, declared in layout XML. */
public class SliderView extends ViewPager {

    /**
     * The library's SliderView wraps its pager in a FrameLayout.
     */
    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSliderAdapter(SliderViewAdapter<?> sliderViewAdapter) {
        setAdapter(sliderViewAdapter);
    }
}
