/*
 * Runs a single video encoder on its own looper thread, where callers' requests arrive as messages
 * handled in order. startRecording starts that thread and waits on mReadyFence until its handler
 * exists, then posts the config. The thread then builds the encoder core, an EGL window surface
 * over the encoder's input surface, the camera input filter and an optional effect filter. Each
 * frameAvailable call updates an incoming frame-rate estimate, drops frames to approach
 * mEncodeFrameRate, and posts the frames it keeps; the thread draws the texture, stamps and swaps
 * the surface, and drains the encoder. stopRecording posts stop and quit messages and polls until
 * both are handled.
 */
package com.netease.LSMediaFilter.video;

import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.netease.LSMediaFilter.filter.base.MagicCameraInputFilter;
import com.netease.LSMediaFilter.filter.base.gpuimage.GPUImageFilter;
import com.netease.LSMediaFilter.filter.helper.MagicFilterFactory;
import com.netease.LSMediaFilter.filter.helper.MagicFilterType;
import com.netease.LSMediaFilter.gles.EglCore;
import com.netease.LSMediaFilter.view.CameraSurfaceView;
import com.netease.LSMediaRecord.RecordController;
import com.netease.LSMediaRecord.MediaMuxerWrapper;
import com.netease.LSMediaRecord.lsLogUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.FloatBuffer;

public class TextureMovieEncoder implements Runnable {
    private static final String TAG = "TextureMovieEncoder";
    public static final int FLV = 0;
    public static final int MP4 = 1;

    /**
     * Created once by initialize; getInstance returns null before that.
     */
    private static volatile TextureMovieEncoder sInstance= null;
    private static final int MSG_START_RECORDING = 0;
    private static final int MSG_STOP_RECORDING = 1;
    private static final int MSG_FRAME_AVAILABLE = 2;
    private static final int MSG_SET_TEXTURE_ID = 3;
    private static final int MSG_QUIT = 4;
    /**
     * Guarded by mReadyFence; set once the encoder thread's handler exists and cleared when its
     * looper exits.
     */
    private boolean mReady;
    /**
     * Volatile because caller threads set it and the encoder thread reads it in
     * handleStopRecording.
     */
    private volatile boolean mEosRequested;

    private final Object mReadyFence = new Object();
    private boolean mRunning;
    /**
     * Created on the encoder thread in run and nulled when that thread exits, so every poster
     * null-checks it.
     */
    private volatile EncoderHandler mHandler;
    /**
     * Written from the caller thread in frameAvailable and from the encoder thread in
     * handleSetTexture; read on the encoder thread when drawing.
     */
    private int mTextureId;
    private WindowSurface mInputWindowSurface;
    private EglCore mEglCore;
    private VideoEncoderCore mVideoEncoder;
    private MediaMuxerWrapper mLSMediaMuxerWrapper;
    /**
     * Target rate handed to DetectEncFrameSkip; a value of 0 makes every frame skipped.
     */
    private int mEncodeFrameRate = 20;
    /**
     * Both flags are set by stopRecording and cleared by the encoder thread after the matching
     * message, and stopRecording spins until both are false.
     */
    private volatile boolean mWaitStopRecording = false;
    private volatile boolean mWaitQuit = false;
    private String mMuxFilePath;
    private int mMuxType;

    /**
     * Per-second counters for the two rate estimates, plus the state that DetectEncFrameSkip
     * carries from one frame to the next.
     */
    int m_incoming_skip_frame_count = 0;
    int m_incoming_frame_count = 0;
    long m_lastCalcIncomingFrameRatetime = 0L;
    int m_incoming_frame_rate = 0;
    int m_overshoot_modifier = 0;
    int m_drop_count = 0;
    int m_keep_count = 0;
    long m_lastCalcIncomingSkipFrameRatetime = 0L;
    int m_incoming_skip_frame_rate = 0;

    private boolean mPauseVideoEncode = false;

    private RecordController mMediaCapturePara;
    private CameraSurfaceView mCameraView;
    private FloatBuffer gLCubeBuffer;
    private FloatBuffer gLTextureBuffer;

    private GPUImageFilter filter;
    private MagicCameraInputFilter mInput;
    /**
     * setFilter only writes mNewType; the encoder thread rebuilds the filter when it sees the two
     * differ, so GL objects are made on the thread that holds the context.
     */
    private MagicFilterType mCurrentType = MagicFilterType.NONE;
    private MagicFilterType mNewType = MagicFilterType.NONE;
    /**
     * Stay -1 until setPreviewSize or prepareEncoder sets them, and are passed to the filter as
     * they are.
     */
    private int mPreviewWidth = -1;
    private int mPreviewHeight = -1;
    private int mVideoWidth = -1;
    private int mVideoHeight = -1;

    private static class EncoderHandler extends Handler {
        // Weak reference to the encoder, so the handler does not keep it alive.
        private WeakReference<TextureMovieEncoder> mWeakEncoder;

        public EncoderHandler(TextureMovieEncoder encoder) {
            mWeakEncoder = new WeakReference<>(encoder);
        }


        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;
            // Messages still queued after the encoder has been collected are dropped with a
            // warning.
            TextureMovieEncoder encoder = mWeakEncoder.get();
            if (encoder == null) {
                lsLogUtil.instance().w(TAG, "EncoderHandler.handleMessage: encoder is null");
                return;
            }
            switch (what) {
                case MSG_START_RECORDING:
                    lsLogUtil.instance().i(TAG, "MSG_START_RECORDING");
                    encoder.handleStartRecording((EncoderConfig) obj);
                    break;
                case MSG_STOP_RECORDING:
                    lsLogUtil.instance().i(TAG, "MSG_STOP_RECORDING");
                    encoder.handleStopRecording();
                    encoder.mWaitStopRecording = false;
                    lsLogUtil.instance().i(TAG, encoder + "  handleMessage MSG_STOP_RECORDING mWaitStopRecording: "+encoder.mWaitStopRecording);
                    break;
                case MSG_FRAME_AVAILABLE:
                    // Rebuilds the 64-bit timestamp from arg1 (high half) and arg2 (low half); the
                    // mask stops a negative low half from sign-extending, e.g. arg1=1, arg2=-1
                    // gives 0x1FFFFFFFF.
                    long timestamp = (((long) msg.arg1) << 32) |
                            (((long) msg.arg2) & 0xffffffffL);
                    encoder.handleFrameAvailable((float[]) obj, timestamp);
                    break;
                case MSG_SET_TEXTURE_ID:
                    lsLogUtil.instance().i(TAG, "MSG_SET_TEXTURE_ID");
                    encoder.handleSetTexture(msg.arg1);
                    break;
                case MSG_QUIT:
                    lsLogUtil.instance().i(TAG, "MSG_QUIT");
                    // Stop the encoder thread's looper.
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    encoder.mWaitQuit = false;
                    lsLogUtil.instance().i(TAG, encoder + "  handleMessage MSG_QUIT mWaitQuit: "+encoder.mWaitQuit);
                    break;
                default:
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }

    private TextureMovieEncoder(CameraSurfaceView cameraView) {
        mCameraView = cameraView;
        mEosRequested = false;
        mPauseVideoEncode = false;
    }
    public static TextureMovieEncoder getInstance(){
        return sInstance;
    }
    /**
     * Double-checked locking on the volatile field; calls made after the instance exists ignore
     * their cameraView.
     */
    public static void initialize(CameraSurfaceView cameraView) {
        if (sInstance == null) {
            synchronized (TextureMovieEncoder.class) {
                if (sInstance == null) {
                    sInstance = new TextureMovieEncoder(cameraView);
                }
            }
        }
    }

    public CameraSurfaceView getCameraSurfaceView(){
        return mCameraView;
    }
    /**
     * Setup the CubeBuffer
     */
    public void setCubeBuffer(FloatBuffer mGLCubeBuffer) {
        gLCubeBuffer = mGLCubeBuffer;
    }

    /**
     * Setup the TextureBuffer
     */
    public void setTextureBuffer(FloatBuffer mGLTextureBuffer) {
        gLTextureBuffer = mGLTextureBuffer;
    }

    public void setMediaCapturePara(RecordController capture){
        mMediaCapturePara = capture;
    }

    public void setEncodeMuxType(int type){
        mMuxType = type;
    }

    public void setVideoEncodeFrameRate(int frameRate){
        mEncodeFrameRate = frameRate;
    }

    public void setEncodeMuxFilePath(String filePath) {
        mMuxFilePath = filePath;
    }

    public void setMediaMuxerWrapper(MediaMuxerWrapper muxWrapper){
        mLSMediaMuxerWrapper = muxWrapper;
    }

    /**
     * Leaves videoPara untouched when no encoder core exists.
     */
    public void getVideoEncodePara(int[] videoPara){
        if(mVideoEncoder != null){
            mVideoEncoder.getVideoEncodePara(videoPara);
        }
    }

    /**
     * The flag makes frameAvailable stop posting frames until resumeRecording clears it.
     */
    public void pauseRecording(){
        lsLogUtil.instance().i(TAG, "Encoder: pauseRecording");
        if(mVideoEncoder != null){
            mVideoEncoder.pauseRecording();
        }
        mPauseVideoEncode = true;
    }

    public void resumeRecording(){
        lsLogUtil.instance().i(TAG, "Encoder: resumeRecording");
        if(mVideoEncoder != null){
            mVideoEncoder.resumeRecording();
        }
        mPauseVideoEncode = false;
    }
    /**
     * Sets the camera preview size used as the filter input size.
     */
    public void setPreviewSize(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }


    public void startRecording(EncoderConfig config){
        lsLogUtil.instance().i(TAG, "Encoder: startRecording");
        // Only one encoder thread at a time; a second call while running returns without posting
        // the config.
        synchronized (mReadyFence) {
            if (mRunning) {
                lsLogUtil.instance().w(TAG, "Encoder thread already running");
                return;
            }
            mRunning = true;
            new Thread(this, "TextureMovieEncoder").start();
            // Loops to cover spurious wakeups; interrupts are ignored, so this returns only after
            // run has set mReady.
            while (!mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }

        // Cleared before the start message so a stop from a previous run cannot end this one.
        mEosRequested = false;
        lsLogUtil.instance().i(TAG, "sendMessage MSG_START_RECORDING");
        if(mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_START_RECORDING,
                    config));
        }
    }

    public void stopRecording(){
        lsLogUtil.instance().i(TAG, "Encoder: stopRecording");
        // A paused encoder is resumed before being stopped, and the pause flag is cleared.
        if(mPauseVideoEncode){
            if(mVideoEncoder != null) {
                mVideoEncoder.resumeRecording();
            }
            mPauseVideoEncode = false;
        }
        synchronized (mReadyFence) {
            mEosRequested = true;
        }
        lsLogUtil.instance().i(TAG, "sendMessage MSG_QUIT");
        if(mHandler != null) {
            // Drops frames still queued so the stop message is handled next instead of after them.
            mHandler.removeMessages(MSG_FRAME_AVAILABLE);
            mWaitStopRecording = true;
            mWaitQuit = true;
            lsLogUtil.instance().i(TAG, this +"sendMessage MSG_STOP_RECORDING and "
                    + "MSG_QUIT mWaitStopRecording: "+mWaitStopRecording+" mWaitQuit: "+mWaitQuit);

            // Stop is queued before quit, and the handler runs them in order, so the encoder is
            // drained and released before the looper ends.
            mHandler.sendMessage(mHandler
                    .obtainMessage(MSG_STOP_RECORDING));
            mHandler.sendMessage(mHandler
                    .obtainMessage(MSG_QUIT));
            // Block until the encoder thread has handled both messages.

            while(mWaitStopRecording || mWaitQuit) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Log.e(TAG, "error : ", e);
                }
            }
        }
    }

    /**
     * Tells the video recorder which texture to encode from.  (Call from non-encoder thread.)
     */
    public void setTextureId(int id) {
        // Requests made before the encoder thread is ready are dropped silently.
        synchronized (mReadyFence) {
            if (!mReady) {
                return;
            }
        }
        lsLogUtil.instance().i(TAG, "sendMessage MSG_SET_TEXTURE_ID");
        if(mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TEXTURE_ID, id, 0, null));
        }
    }

    // Measures the frame rate of frames passed on to the encoder after skipping.
    void CalcIncomingAfterSkipFrameRate(){
        long cur_tm = System.currentTimeMillis();
        m_incoming_skip_frame_count++;

        if( cur_tm - m_lastCalcIncomingSkipFrameRatetime >= 1000L){
            m_incoming_skip_frame_rate =  (int)(m_incoming_skip_frame_count * 1000/(cur_tm -m_lastCalcIncomingSkipFrameRatetime));
            m_lastCalcIncomingSkipFrameRatetime = cur_tm;
            m_incoming_skip_frame_count = 0;
        }
    }

    /**
     * Same windowed estimate as above, but over every frame that arrives, before skipping;
     * DetectEncFrameSkip relies on this value.
     */
    void CalcIncomingFrameRate(){
        long cur_tm = System.currentTimeMillis();
        m_incoming_frame_count++;

        if( cur_tm - m_lastCalcIncomingFrameRatetime >= 1000L){
            m_incoming_frame_rate =  (int)(m_incoming_frame_count * 1000/(cur_tm -m_lastCalcIncomingFrameRatetime));
            m_lastCalcIncomingFrameRatetime = cur_tm;
            m_incoming_frame_count = 0;
        }
    }

    /**
     * Spreads drops evenly across each second: when fewer than half the frames must go, it keeps a
     * run of frames and then drops one; otherwise it drops a run and then keeps one. The remainder
     * left by integer division is carried to the next frame through m_overshoot_modifier.
     */
    Boolean DetectEncFrameSkip(int dst_fps){
        Boolean skip_this_frame = false;
        int incoming_frame_rate = (int)((double)m_incoming_frame_rate +0.5);

        if(dst_fps == 0) { //never enc
            skip_this_frame = true;
            return skip_this_frame;
        }

        if(incoming_frame_rate <= dst_fps) //no need to skip
            return skip_this_frame;

        // Frames to drop per second, adjusted by the overshoot from the last cycle; e.g. 30 fps in
        // and 20 wanted gives 10.
        int frame_skip_total = incoming_frame_rate - dst_fps + m_overshoot_modifier;

        if(frame_skip_total < 0){
            frame_skip_total = 0;
            m_overshoot_modifier = 0;
        }

        // Keep-heavy case. With 30 in and 10 to drop, gap is 3, so after the first run the pattern
        // is keep, keep, drop, which keeps 20 of 30.
        if(frame_skip_total != 0 && 2* frame_skip_total < incoming_frame_rate ){ // need keep more than skip
            // A non-zero drop count means the previous frame was in the drop-heavy case; this
            // drops one frame and resets the count before switching modes.
            if(m_drop_count !=0){
                m_drop_count = 0;
                skip_this_frame = true;
            }else{
                int gap = incoming_frame_rate/frame_skip_total;

                if(m_keep_count >= gap){
                    skip_this_frame = true;
                    m_keep_count = 1;
                    // Trims later drop totals by a third of the remainder; e.g. 32 in and 12 to
                    // drop gives -(8)/3 = -2, so the next total is 10.
                    m_overshoot_modifier = -(incoming_frame_rate % frame_skip_total) / 3;
                }else {
                    m_keep_count++;
                }
            }
        }else{ //need skip more than keep
            // Drop-heavy case, also reached when nothing needs dropping: a total of 0 gives gap 0
            // and every frame is kept. With 30 in and 10 wanted, gap is 2: drop, drop, keep.
            m_keep_count = 0;
            int gap = frame_skip_total/dst_fps;
            if(m_drop_count < gap){
                skip_this_frame = true;
                m_drop_count++;
            }else{
                skip_this_frame = false;
                m_drop_count = 0;
                // Carries the leftover drops; e.g. 25 in and 10 wanted gives gap 1 and a remainder
                // of 5, raising the next total from 15 to 20.
                m_overshoot_modifier = frame_skip_total % dst_fps;
            }
        }

        return skip_this_frame;
    }

    /**
     * Tells the video recorder that a new frame is available.  (Call from non-encoder thread.)
     */
    public void frameAvailable(int texture, float[] transform,long timestamp) {
        synchronized (mReadyFence) {
            if (!mReady) {
                return;
            }
        }
        if (timestamp == 0) {
            // Frames with a zero timestamp are ignored.
            lsLogUtil.instance().w(TAG, "got SurfaceTexture with timestamp of zero");
            return;
        }
        // Stored straight from the caller thread, before any skip or pause check.
        mTextureId = texture;
        // Counted before the pause and skip checks, so the incoming rate covers every frame with a
        // non-zero timestamp.
        CalcIncomingFrameRate();
        if(!mPauseVideoEncode && !DetectEncFrameSkip(mEncodeFrameRate)){
            if(mHandler != null) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAME_AVAILABLE,
                        (int) (timestamp >> 32), (int) timestamp, transform));
            }
            // Counts only frames that were actually posted.
            CalcIncomingAfterSkipFrameRate();
        }
    }

    /**
     * Encoder thread entry point.  Establishes Looper/Handler and waits for messages.
     * <p/>
     *
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        // The looper must exist before the handler is created, since a Handler binds to the
        // current thread's looper.
        Looper.prepare();
        synchronized (mReadyFence) {
            mHandler = new EncoderHandler(this);
            mReady = true;
            // Wakes startRecording, which is waiting on the same monitor.
            mReadyFence.notify();
        }
        Looper.loop();

        lsLogUtil.instance().i(TAG, "Encoder thread exiting");
        synchronized (mReadyFence) {
            // Reset so a later startRecording can start a new thread.
            mReady = mRunning = false;
            mHandler = null;
        }
    }

    private void handleFrameAvailable(float[] transform, long timestamp) {
        mInput.setTextureTransformMatrix(transform);
        // A frame that arrives just after a filter change only rebuilds the filter; it is not
        // drawn or encoded.
        if(mCurrentType != mNewType){
            mCurrentType = mNewType;
            resetFilter();
        }else {
            // With no effect filter, the camera input filter draws the texture; otherwise the
            // effect filter draws it.
            if(filter == null) {
                mInput.onDrawFrame(mTextureId,gLCubeBuffer,gLTextureBuffer);
            } else {
                filter.onDrawFrame(mTextureId,gLCubeBuffer,gLTextureBuffer);
            }

            if (mInputWindowSurface != null) {
                // Stamps the frame with the camera timestamp and then swaps, which submits it to
                // the encoder's input surface.
                mInputWindowSurface.setPresentationTime(timestamp);
                mInputWindowSurface.swapBuffers();
            }

            if(mVideoEncoder != null){
                // Pulls any ready output without signalling end of stream.
                mVideoEncoder.drainEncoder(false);
            }
        }
    }

    private void handleSetTexture(int id) {
        mTextureId = id;
    }

    private void handleStartRecording(EncoderConfig config) {
        prepareEncoder(config.mEglContext, config.mWidth, config.mHeight, config.mBitRate,
                config.mFrameRate);
    }

    private void handleStopRecording() {
        lsLogUtil.instance().i(TAG, "handleStopRecording");
        // The end-of-stream drain runs only when stopRecording requested it; releaseEncoder runs
        // either way.
        if (mRunning) {
            if (mEosRequested && mVideoEncoder != null) {
                mVideoEncoder.signalEndOfStream();
                mVideoEncoder.drainEncoder(true);
                mRunning = false;
                mEosRequested = false;
            }
            releaseEncoder();
        }
    }

    private void prepareEncoder(EGLContext sharedContext, int width, int height, int bitRate,
                                int frameRate) {
        lsLogUtil.instance().i(TAG, "prepareEncoder");
        try {
            // An IOException is rethrown as a RuntimeException on the encoder thread.
            mVideoEncoder = new VideoEncoderCore(this,width, height, bitRate, frameRate, mMuxType, mMuxFilePath, mLSMediaMuxerWrapper);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        mVideoWidth = width;
        mVideoHeight = height;
        // The window surface wraps the encoder's input surface, so the encoder core must exist
        // first, and the surface is made current before the filters init their GL objects.
        mEglCore = new EglCore(sharedContext, 1);
        mInputWindowSurface = new WindowSurface(mEglCore, mVideoEncoder.getInputSurface(), true);
        mInputWindowSurface.makeCurrent();

        mInput = new MagicCameraInputFilter();
        mInput.init();

        // Built from mCurrentType, which releaseEncoder sets back to NONE when an effect filter
        // existed; a different mNewType is then applied on the first frame.
        filter = MagicFilterFactory.initFilters(mCurrentType);
        if(filter != null) {
            filter.init();
            filter.onInputSizeChanged(mPreviewWidth, mPreviewHeight);
            filter.onDisplaySizeChanged(mVideoWidth, mVideoHeight);
        }
    }

    /**
     * Releases the surface and filters before the EglCore they were created under.
     */
    private void releaseEncoder() {
        lsLogUtil.instance().i(TAG, "releaseEncoder");
        if (mVideoEncoder != null) {
            mVideoEncoder.release();
        }
        if (mInputWindowSurface != null) {
            mInputWindowSurface.release();
            mInputWindowSurface = null;
        }
        if (mInput != null) {
            mInput.destroy();
            mInput = null;
        }
        if(filter != null){
            filter.destroy();
            filter = null;
            mCurrentType = MagicFilterType.NONE;
        }
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
    }

    /**
     * May be called from any thread; it takes effect on the next frame the encoder thread handles.
     */
    public void setFilter(final MagicFilterType type) {
        mNewType = type;
    }
    /**
     * The input size is the preview size and the display size is the video size, both -1 if never
     * set.
     */
    private void resetFilter() {
        if(filter != null) {
            filter.destroy();
        }
        filter = null;
        filter = MagicFilterFactory.initFilters(mCurrentType);
        if(filter != null) {
            filter.init();
            filter.onInputSizeChanged(mPreviewWidth, mPreviewHeight);
            filter.onDisplaySizeChanged(mVideoWidth, mVideoHeight);
        }
    }
}
