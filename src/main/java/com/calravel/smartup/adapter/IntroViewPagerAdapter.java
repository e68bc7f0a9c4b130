/*
 * Builds the pages of an intro pager from a list of screen items, each page showing a title, a
 * subtitle and an image resource. Each page view is made on demand, added to the container and
 * returned as its own key. That lets isViewFromObject match by identity and lets destroyItem
 * remove the same view.
 */
package com.calravel.smartup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.calravel.smartup.R;
import com.calravel.smartup.model.ScreenItem;

import java.util.List;

public class IntroViewPagerAdapter extends PagerAdapter {

    Context mContext;
    List<ScreenItem> mListScreen;

    public IntroViewPagerAdapter(Context mContext, List<ScreenItem> mListScreen) {
        this.mContext = mContext;
        this.mListScreen = mListScreen;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The page is inflated with no parent, and the code below adds it to the container.
        View layoutScreen = inflater.inflate(R.layout.layout_screen, null);

        ImageView ivIntro = (ImageView)layoutScreen.findViewById(R.id.ivIntro);
        TextView title = (TextView)layoutScreen.findViewById(R.id.tvTitle);
        TextView subtitle = (TextView)layoutScreen.findViewById(R.id.tvSubtitle);
        ImageView ivBg = (ImageView) layoutScreen.findViewById(R.id.ivBg);

        title.setText(mListScreen.get(position).getTitle());
        subtitle.setText(mListScreen.get(position).getSubTitle());
        // The intro image comes from the item's drawable resource id.
        ivIntro.setImageResource(mListScreen.get(position).getScreenImg());

        // The pager expects instantiateItem to add the page itself; the returned view is the
        // object destroyItem later removes.
        container.addView(layoutScreen);

        return layoutScreen;
    }

    @Override
    public int getCount() {
        // One page for each screen item.
        return mListScreen.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
