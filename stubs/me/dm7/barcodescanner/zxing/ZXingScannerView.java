// Stand-in for the dm7 barcode scanner view: shows the platform camera's preview in the given layout,
// decodes preview frames with zxing and hands each Result to its handler.
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

public class ZXingScannerView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private static final String TAG = "ZXingScannerView";

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final MultiFormatReader reader = new MultiFormatReader();
    private final Paint paint = new Paint();
    private final FrameLayout preview;
    private ResultHandler resultHandler;
    private Camera camera;

    public ZXingScannerView(Context context) {
        this(context, null);
    }

    public ZXingScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.merge_camera_preview_view_finder, this, true);
        preview = (FrameLayout) findViewById(R.id.camera_preview);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    /** Opens the back camera and shows its preview; without a camera the view stays empty. */
    public void startCamera() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.w(TAG, "camera not available", e);
        }
        if (camera == null) {
            return;
        }
        camera.setOneShotPreviewCallback(this);
        SurfaceView surface = new SurfaceView(getContext());
        surface.getHolder().addCallback(this);
        preview.addView(surface);
    }

    public void stopCamera() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        preview.removeAllViews();
    }

    /** Scans again after a result, reporting to the handler given. */
    public void resumeCameraPreview(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
        if (camera != null) {
            camera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.w(TAG, "camera preview failed", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /** Decodes an NV21 frame; on a code, hands the result on, else waits for the next frame. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        Result result = null;
        try {
            // The whole frame is decoded as the camera delivers it, unlike the dm7 library, which
            // crops it to the view finder's frame and rotates it in portrait.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException e) {
            // no code in this frame
        } finally {
            reader.reset();
        }
        if (result == null) {
            camera.setOneShotPreviewCallback(this);
        } else if (resultHandler != null) {
            // dm7 posts the result to the main thread and clears its handler before calling it,
            // but here the handler is called directly and stays set. No further frame arrives
            // until resumeCameraPreview sets the one-shot callback again.
            resultHandler.handleResult(result);
        }
    }

    /** The view finder: a dimmed edge round a square frame, its corners and a laser line. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Resources res = getResources();
        int w = getWidth(), h = getHeight();
        int side = Math.min(w, h) * 5 / 8, left = (w - side) / 2, top = (h - side) / 2;
        int right = left + side, bottom = top + side;
        int len = res.getInteger(R.integer.viewfinder_border_length);
        paint.setColor(res.getColor(R.color.viewfinder_mask, null));
        canvas.drawRect(0, 0, w, top, paint);
        canvas.drawRect(0, bottom, w, h, paint);
        canvas.drawRect(0, top, left, bottom, paint);
        canvas.drawRect(right, top, w, bottom, paint);
        paint.setColor(res.getColor(R.color.viewfinder_border, null));
        paint.setStrokeWidth(res.getInteger(R.integer.viewfinder_border_width));
        canvas.drawLines(new float[]{left, top, left + len, top, left, top, left, top + len,
                right, top, right - len, top, right, top, right, top + len,
                left, bottom, left + len, bottom, left, bottom, left, bottom - len,
                right, bottom, right - len, bottom, right, bottom, right, bottom - len}, paint);
        paint.setColor(res.getColor(R.color.viewfinder_laser, null));
        canvas.drawLine(left, (top + bottom) / 2f, right, (top + bottom) / 2f, paint);
    }
}
