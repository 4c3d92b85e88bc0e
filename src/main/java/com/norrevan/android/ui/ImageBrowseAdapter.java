/*
 * Feeds a ViewPager a new ImageView for each page, loaded by Glide from the address at that
 * position and fitted whole inside the page. The pager creates pages as they come near, and
 * destroyItem removes them, so only nearby images are held in views.
 */
package com.norrevan.android.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * The image viewer's pages: one full-size image per address.
 */
public class ImageBrowseAdapter extends PagerAdapter {
    private final ArrayList<String> imageList;
    private final Context context;

    public ImageBrowseAdapter(ArrayList<String> imageList, Context context) {
        this.imageList = imageList;
        this.context = context;
    }

    @Override
    public int getCount() {
        // The list is read live, so any change to it needs notifyDataSetChanged on the adapter.
        return imageList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Glide.with(context).load(imageList.get(position)).into(image);
        container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
