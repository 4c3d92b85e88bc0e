package com.norrevan.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norrevan.android.R;
import com.norrevan.android.ui.base.BaseActivity;
import com.norrevan.android.widgets.PhotoViewPager;

import java.util.ArrayList;

public class ImageviewActivity extends BaseActivity {
	private PhotoViewPager mViewPager;
	private TextView mTvImageCount;
	private int currentPosition;
	private Button __btn_back;
	private ArrayList<String> imageList = new ArrayList<String>();
	
	private ImageBrowseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imageview);
		findViewById();
		initView();
	}


	@Override
	public void initView() {

		this.getIntent();
		adapter = new ImageBrowseAdapter(imageList, this);
		mViewPager.setAdapter(adapter);
		mViewPager.setCurrentItem(currentPosition, false);
		mTvImageCount.setText(currentPosition + 1 + "/" + imageList.size());
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				currentPosition = position;
				mTvImageCount.setText(currentPosition + 1 + "/" + imageList.size());
			}
		});

		__btn_back.setTypeface(iconfont);

		__btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void findViewById() {

		mViewPager = (PhotoViewPager) findViewById(R.id.__pvp_photoviewpager);
		mTvImageCount = (TextView) findViewById(R.id.__text_image_count);
		__btn_back = (Button)findViewById(R.id.__btn_back);

		Intent data = this.getIntent();
		Bundle args = data.getExtras();
		currentPosition = args.getInt("position", 0);
		for (String img:args.getStringArray("imgs")) {
			imageList.add(img);
		}
	}

}
