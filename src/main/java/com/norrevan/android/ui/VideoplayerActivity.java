/*
 * Plays the video at the "url" extra in a VideoView with the standard media controls, under the
 * "title" extra, starting as soon as the view is set up. Playback pauses when the screen leaves
 * the front, and the back button closes the screen.
 */
package com.norrevan.android.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.norrevan.android.R;
import com.norrevan.android.ui.base.BaseActivity;

/**
 * 视频播放：播放url，标题栏显示title
 */
public class VideoplayerActivity extends BaseActivity {
    private VideoView videoView;
    private TextView pagetitle;
    private Button __btn_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoplayer);
        findViewById();
        initView();
    }

    @Override
    protected void findViewById() {
        videoView = (VideoView) findViewById(R.id.video_view);
        pagetitle = (TextView) findViewById(R.id.__text_page_title);
        __btn_back = (Button) findViewById(R.id.__btn_back);
        findViewById(R.id.__btn_close).setVisibility(View.GONE);
    }

    @Override
    protected void initView() {
        pagetitle.setText(getIntent().getStringExtra("title"));
        __btn_back.setTypeface(iconfont);
        __btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        videoView.setMediaController(new MediaController(this));
        // Uri.parse throws on a null url, so the caller must always pass the "url" extra.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Nothing resumes playback on return, so the user restarts it from the controls.
        videoView.pause();
    }
}
