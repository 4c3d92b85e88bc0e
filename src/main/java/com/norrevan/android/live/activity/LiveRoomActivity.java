/*
 * Runs a live room in one of two modes chosen by the intent. startLive passes a publish param, and
 * the room previews the camera and pushes a stream with lsMediaCapture. startAudience passes a
 * pull URL, and the room plays it with NEMediaPlayer. The capture SDK reports progress through
 * handleMessage, which moves to the UI thread, and a video push begins only once the
 * preview-finished message arrives. onDestroy stops whatever the chosen mode started.
 */
package com.norrevan.android.live.activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.netease.LSMediaFilter.filter.helper.MagicFilterType;
import com.netease.LSMediaFilter.view.CameraSurfaceView;
import com.netease.LSMediaRecord.lsMediaCapture;
import com.netease.LSMediaRecord.lsMessageHandler;
import com.netease.neliveplayer.NELivePlayer;
import com.netease.neliveplayer.NEMediaPlayer;
import com.norrevan.android.R;
import com.norrevan.android.live.liveStreaming.PublishParam;
import com.norrevan.android.ui.base.BaseActivity;
import com.norrevan.android.utils.CommonTools;

/**
 * 直播间：主播预览并推流（lsMediaCapture），观众播放拉流地址
 */
public class LiveRoomActivity extends BaseActivity implements lsMessageHandler {
    private static final String EXTRA_ROOM_ID = "roomId";
    private static final String EXTRA_PUBLISH_PARAM = "publishParam";
    private static final String EXTRA_PULL_URL = "pullUrl";
    private static final String EXTRA_IS_LIVE = "isLive";
    /** 直播SDK的AppKey（推流前授权验证） */
    private static final String LIVE_APP_KEY = "YOUR_LIVE_APP_KEY";

    private CameraSurfaceView previewView;
    private SurfaceView playerView;
    private TextView liveStatus;
    private Button __btn_back;
    private lsMediaCapture mediaCapture;
    private boolean recording = false;
    private NELivePlayer player;

    public static void startLive(Context context, String roomId, PublishParam publishParam) {
        Intent intent = new Intent(context, LiveRoomActivity.class);
        intent.putExtra(EXTRA_ROOM_ID, roomId);
        // The param must be Serializable, since initView reads it back with getSerializableExtra.
        intent.putExtra(EXTRA_PUBLISH_PARAM, publishParam);
        context.startActivity(intent);
    }

    public static void startAudience(Context context, String roomId, String url, boolean isLive) {
        Intent intent = new Intent(context, LiveRoomActivity.class);
        intent.putExtra(EXTRA_ROOM_ID, roomId);
        intent.putExtra(EXTRA_PULL_URL, url);
        intent.putExtra(EXTRA_IS_LIVE, isLive);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_room);
        // Fields must be bound before initView, which uses them.
        findViewById();
        initView();
    }

    @Override
    protected void findViewById() {
        previewView = (CameraSurfaceView) findViewById(R.id.live_preview);
        playerView = (SurfaceView) findViewById(R.id.live_player);
        liveStatus = (TextView) findViewById(R.id.live_status);
        __btn_back = (Button) findViewById(R.id.__btn_back);
        findViewById(R.id.__btn_close).setVisibility(View.GONE);
    }

    @Override
    protected void initView() {
        ((TextView) findViewById(R.id.__text_page_title)).setText(getString(R.string.live_room_title, getIntent().getStringExtra(EXTRA_ROOM_ID)));
        __btn_back.setTypeface(iconfont);
        __btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        PublishParam publishParam = (PublishParam) getIntent().getSerializableExtra(EXTRA_PUBLISH_PARAM);
        // The mode is decided only here. A publish param hides the player view and pushes;
        // otherwise the preview view is hidden and the pull URL is played, treated as live when
        // the isLive extra is absent.
        if (publishParam != null) {
            playerView.setVisibility(View.GONE);
            startPush(publishParam);
        } else {
            previewView.setVisibility(View.GONE);
            startPlay(getIntent().getStringExtra(EXTRA_PULL_URL), getIntent().getBooleanExtra(EXTRA_IS_LIVE, true));
        }
    }

    /**
     * 预览并推流到房间的推流地址
     */
    private void startPush(PublishParam publishParam) {
        // Resolution by definition: "SD" gives 640x480, "HD" gives 1280x720, and any other value,
        // null included, keeps 320x240.
        int width = 320, height = 240;
        if ("SD".equals(publishParam.definition)) {
            width = 640;
            height = 480;
        } else if ("HD".equals(publishParam.definition)) {
            width = 1280;
            height = 720;
        }
        lsMediaCapture.LsMediaCapturePara capturePara = new lsMediaCapture.LsMediaCapturePara();
        capturePara.Context = getApplicationContext();
        capturePara.videoPreviewWidth = width;
        capturePara.videoPreviewHeight = height;
        capturePara.videoPreviewFrameRate = 15;
        capturePara.lsMessageHandler = this;
        mediaCapture = new lsMediaCapture(capturePara);
        if (publishParam.openVideo) {
            // The preview is started only when video is on, so no preview-finished message is
            // expected for audio-only pushes.
            mediaCapture.startVideoPreview(previewView, Camera.CameraInfo.CAMERA_FACING_FRONT);
            if (publishParam.useFilter) {
                mediaCapture.setFilterType(MagicFilterType.NONE);
            }
        }

        lsMediaCapture.LSRecordParaCtx recordPara = mediaCapture.new LSRecordParaCtx();
        recordPara.eOutFormatType = recordPara.new OutputFormatType();
        recordPara.eOutFormatType.outputFormatType = 0; // FLV推流
        recordPara.eOutFormatType.outputFormatFileName = publishParam.pushUrl;
        recordPara.eOutStreamType = recordPara.new OutputStreamType();
        // Stream type from the flags: video with audio gives 2, video alone gives 1, and no video
        // gives 0 whatever openAudio is.
        recordPara.eOutStreamType.outputStreamType = publishParam.openVideo ? (publishParam.openAudio ? 2 : 1) : 0;
        recordPara.sLSVideoParaCtx = recordPara.new LSVideoParaCtx();
        recordPara.sLSVideoParaCtx.width = width;
        recordPara.sLSVideoParaCtx.height = height;
        // Video bitrate scales with pixel count. For example, SD gives 640*480*2 = 614400 and HD
        // gives 1280*720*2 = 1843200; the frame rate matches the preview's 15.
        recordPara.sLSVideoParaCtx.bitrate = width * height * 2;
        recordPara.sLSVideoParaCtx.fps = 15;
        recordPara.sLSAudioParaCtx = recordPara.new LSAudioParaCtx();
        // Audio settings are the same for every definition.
        recordPara.sLSAudioParaCtx.samplerate = 44100;
        recordPara.sLSAudioParaCtx.channelConfig = AudioFormat.CHANNEL_IN_MONO;
        recordPara.sLSAudioParaCtx.bitrate = 64000;
        recordPara.sLSAudioParaCtx.frameSize = 2048;
        // recording only marks that init succeeded. A video push is started later from
        // handleMessage, and an audio-only push is started right here because no preview message
        // will come. If init fails, recording stays false, so neither that later start nor the
        // stop in onDestroy happens.
        if (mediaCapture.initRecord(recordPara, LIVE_APP_KEY)) {
            recording = true;
            if (!publishParam.openVideo) {
                mediaCapture.startRecord();
            }
        }
    }

    /**
     * 观众：播放拉流地址
     */
    private void startPlay(String url, boolean isLive) {
        player = new NEMediaPlayer(this);
        player.setBufferStrategy(isLive ? 0 : 1); // 直播低延时，回放流畅优先
        player.setOnErrorListener(new NELivePlayer.OnErrorListener() {
            @Override
            public boolean onError(NELivePlayer player, int what, int extra) {
                // Returning true marks the error as handled after the failure text is shown.
                liveStatus.setText(R.string.live_play_failed);
                return true;
            }
        });
        // The display is attached when the surface exists and detached when it goes away, so the
        // player is not left drawing to a destroyed surface.
        playerView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                player.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                player.setDisplay(null);
            }
        });
        // Any exception from setting the source or starting preparation shows the same failure
        // text as a playback error.
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            liveStatus.setText(R.string.live_play_failed);
        }
    }

    @Override
    public void handleMessage(final int what, Object arg) {
        // The switch touches views, so the handling is posted to the UI thread; what is final so
        // the inner Runnable can read it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (what) {
                    // Verification with the key passed to initRecord failed, and both the status
                    // line and a toast report it.
                    case MSG_INIT_RECORD_VERIFY_ERROR:
                        liveStatus.setText(R.string.live_verify_failed);
                        CommonTools.showShortToast(LiveRoomActivity.this, getString(R.string.live_verify_failed));
                        break;
                    case MSG_START_RECORD_FINISHED:
                        liveStatus.setText(R.string.live_pushing);
                        break;
                    case MSG_START_PREVIEW_FINISHED:
                        // 视频推流须等预览开始后才能开始
                        if (recording) {
                            // Reached only when init succeeded, so a failed init never starts a
                            // push.
                            mediaCapture.startRecord();
                        }
                        break;
                    // These progress messages need no display.
                    case MSG_STOP_RECORD_FINISHED:
                    case MSG_STOP_VIDEO_CAPTURE_FINISHED:
                    case MSG_STOP_AUDIO_CAPTURE_FINISHED:
                    case MSG_SWITCH_CAMERA_FINISHED:
                    case MSG_GET_STATICS_INFO:
                    case MSG_MIX_AUDIO_FINISHED:
                        break;
                    default:
                        // Any other message code is shown in the status line through the
                        // live_error format.
                        liveStatus.setText(getString(R.string.live_error, what));
                        break;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaCapture != null) {
            // stopRecord runs only if init succeeded. The preview and the capture object are then
            // torn down, and both references are nulled after release.
            if (recording) {
                mediaCapture.stopRecord();
            }
            mediaCapture.stopVideoPreview();
            mediaCapture.destroyVideoPreview();
            mediaCapture.uninitLsMediaCapture(true);
            mediaCapture = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
