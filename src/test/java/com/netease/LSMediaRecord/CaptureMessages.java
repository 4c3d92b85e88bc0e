/*
 * Acts as the message handler and helper for the LSMediaRecord tests. handleMessage records each
 * code and its arg in two parallel lists under the object's lock, since SDK threads may call it
 * while the test thread reads. await polls those lists and idles the main looper in between, so
 * messages posted to that looper get delivered. realTimeMicrophone installs a paced shadow
 * microphone source, and newCapture builds a capture wired to this handler.
 */
package com.netease.LSMediaRecord;

import android.content.Context;
import android.os.Looper;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The caller's message handler: keeps every (code, arg) the SDK hands over. */
public final class CaptureMessages implements lsMessageHandler {
    /**
     * Index i in codes and in args always describes the same message.
     */
    final List<Integer> codes = new ArrayList<>();
    final List<Object> args = new ArrayList<>();

    @Override
    public synchronized void handleMessage(int what, Object arg) {
        codes.add(what);
        args.add(arg);
    }

    /**
     * Locked so the count never runs over a list an SDK thread is appending to.
     */
    synchronized int count(int what) {
        int n = 0;
        for (int code : codes) {
            if (code == what) n++;
        }
        return n;
    }

    /** Runs the main looper until the n-th message with this code arrives; returns its arg. */
    Object await(int what, int n) throws InterruptedException {
        // Gives up after ten seconds and fails with every code received so far; between checks it
        // idles the main looper and sleeps 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (count(what) < n) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("no message " + what + " (#" + n + "), got " + codes);
            Thread.sleep(10);
        }
        synchronized (this) {
            // seen counts matches in arrival order, so n = 2 returns the arg of the second message
            // with that code.
            for (int i = 0, seen = 0; i < codes.size(); i++) {
                if (codes.get(i) == what && ++seen == n) return args.get(i);
            }
        }
        return null;
    }

    Object await(int what) throws InterruptedException {
        return await(what, 1);
    }

    /** A microphone delivering 16-bit mono samples at 44.1 kHz in real time; each read starts with its number. */
    public static void realTimeMicrophone() {
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // 88200 bytes per second is 44100 two-byte samples in one channel, so a
                    // 2048-byte read waits 2048000 / 88200 = 23 ms after truncation.
                    Thread.sleep(size * 1000L / 88200);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Puts the read count as a big-endian int in the first four bytes of the requested
                // range, so recorded frames can be checked for order.
                ByteBuffer.wrap(data, offset, size).putInt(reads.incrementAndGet());
                return size;
            }
        });
    }

    /**
     * Sets a 640x480 preview at 15 frames per second, with this object receiving every SDK
     * message.
     */
    lsMediaCapture newCapture(Context context, lsLogUtil.LogLevel level) {
        lsMediaCapture.LsMediaCapturePara para = new lsMediaCapture.LsMediaCapturePara();
        para.Context = context;
        para.videoPreviewWidth = 640;
        para.videoPreviewHeight = 480;
        para.videoPreviewFrameRate = 15;
        para.lsMessageHandler = this;
        para.logLevel = level;
        return new lsMediaCapture(para);
    }
}
