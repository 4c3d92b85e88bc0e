/*
 * Runs uploads, cancel and resume, and video queries against the local UploadServer, which keeps
 * uploaded objects under a temporary store folder. Before each test a server is started and the
 * vcloud.upload.host system property is set to its URL, and the builder gets credentials and a 64
 * KiB chunk size. Each test builds a VcloudUpload from that builder. Events records the callbacks,
 * which arrive through the main looper, so tests idle that looper before reading them. stored
 * reads back the bytes the server wrote.
 */
package com.netease.vcloudnosupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.netease.cloud.nos.android.core.CallRet;
import com.netease.vcloudnosupload.server.UploadServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Upload, cancel and resume, and query against the replacement upload server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class VcloudUploadTest {

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();
    private UploadServer server;
    private File store;
    private final UploadBuilder builder = new UploadBuilder();

    /** Keeps what the main thread was told. */
    static class Events implements UploadCallBack {
        /**
         * newContext is the last resume context handed out, and done is the last byte count
         * reported.
         */
        String newContext;
        long done;
        CallRet success, failure, canceled;

        public void onUploadInit(UploadInfo info) {
        }

        public void onUploadContextCreate(Object file, String oldContext, String newContext) {
            this.newContext = newContext;
        }

        public void onProcess(Object file, long current, long total) {
            done = current;
        }

        public void onSuccess(CallRet ret) {
            success = ret;
        }

        public void onFailure(CallRet ret) {
            failure = ret;
        }

        public void onCanceled(CallRet ret) {
            canceled = ret;
        }
    }

    @Before
    public void startServer() throws Exception {
        store = tmp.newFolder("store");
        server = new UploadServer(store);
        // Set before any upload is built, so requests go to the local server; stopServer clears it
        // again.
        System.setProperty("vcloud.upload.host", server.url());
        builder.appkey = "app-key";
        builder.accid = "user";
        builder.token = "user-token";
        // 64 KiB chunks: the 100 KiB file takes 2 chunks and the 1 MiB file 16, which leaves
        // cancel room to land mid-upload.
        builder.chunkSize = 64 * 1024;
    }

    @After
    public void stopServer() {
        System.clearProperty("vcloud.upload.host");
        server.stop();
    }

    @Test
    public void uploadReturnsTheUrlAndQueryFindsTheVideo() throws Exception {
        File video = file(100 * 1024);
        VcloudUpload upload = builder.build(RuntimeEnvironment.getApplication());
        UploadInfo info = new UploadInfo();
        Events events = new Events();
        // Blocks until done and fills info with the bucket and object names that the URL and
        // stored are built from.
        String url = upload.uploadFile(video, null, info, events);
        assertEquals("http://nos.netease.com/" + info.uploadBucketName + "/" + info.uploadObjectName, url);
        assertArrayEquals(Files.readAllBytes(video.toPath()), stored(info));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(video.length(), events.done);
        // The success message is JSON carrying the new video's id. A query for that object plus an
        // unknown name must return just that id.
        int vid = new JSONObject(events.success.getCallbackRetMsg()).getInt("vid");
        assertEquals(Arrays.asList(vid), query(upload, info.uploadObjectName, "missing.mp4"));
        // a refused (stale) upload token is replaced once by a fresh one
        info.uploadToken = "stale";
        assertNotNull(upload.uploadFile(video, null, info, events));

        // Without a token, the upload returns null, onFailure reports 401, and a query fails with
        // the credentials message.
        builder.token = null;
        VcloudUpload signedOut = builder.build(RuntimeEnvironment.getApplication());
        assertNull(signedOut.uploadFile(video, null, new UploadInfo(), events));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(401, events.failure.getHttpCode());
        assertEquals("AppKey, Accid and Token are required", query(signedOut, info.uploadObjectName));
    }

    @Test
    public void cancelStopsTheUploadAndItsContextResumesIt() throws Exception {
        final File video = file(1024 * 1024);
        final VcloudUpload upload = builder.build(RuntimeEnvironment.getApplication());
        final UploadInfo info = new UploadInfo();
        Events events = new Events();
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // Runs on a worker because uploadFile blocks. The spin waits until the upload has posted a
        // callback to the main looper.
        Future<String> first = worker.submit(() -> upload.uploadFile(video, null, info, events));
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(1);
        }
        // The cancelled upload returns null and reports progress short of the file's length.
        upload.cancelTask();
        assertNull(first.get(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(events.canceled);
        assertTrue(events.done < video.length());

        Events resumed = new Events();
        // Resumes from the context given before the cancel, with the same info, and must store the
        // whole file; no new context is handed out.
        String url = worker.submit(() -> upload.uploadFile(video, events.newContext, info, resumed)).get(30, TimeUnit.SECONDS);
        worker.shutdown();
        assertTrue(url.endsWith("/" + info.uploadObjectName));
        assertArrayEquals(Files.readAllBytes(video.toPath()), stored(info));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(resumed.newContext);
    }

    @Test
    public void storageRefusingEveryFreshTokenEndsTheUploadWithNull() throws Exception {
        // Answers init with a token, bucket and object, and every other request with 403; port 0
        // takes any free port.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            boolean init = ex.getRequestURI().getPath().equals("/app/vod/upload/init");
            byte[] answer = (init ? "{code:200,ret:{xNosToken:'t',bucket:'b',object:'o'}}" : "{}").getBytes();
            ex.sendResponseHeaders(init ? 200 : 403, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        refusing.start();
        System.setProperty("vcloud.upload.host", "http://127.0.0.1:" + refusing.getAddress().getPort());
        VcloudUpload upload = builder.build(RuntimeEnvironment.getApplication());
        ExecutorService worker = Executors.newSingleThreadExecutor();
        Future<String> url = worker.submit(() -> upload.uploadFile(file(1024), null, new UploadInfo(), new Events()));
        try {
            // The upload must give up and return null within 10 seconds.
            assertNull(url.get(10, TimeUnit.SECONDS));
        } finally {
            // shutdownNow interrupts the worker if it is still waiting, and the server is stopped
            // either way.
            worker.shutdownNow();
            refusing.stop(0);
        }
    }

    /** The ids found, or the failure message. */
    private Object query(VcloudUpload upload, String... names) throws Exception {
        // Holds either the id list or the failure message, whichever callback fires first, waiting
        // up to 5 seconds.
        final CompletableFuture<Object> answer = new CompletableFuture<>();
        upload.uploadQuery(Arrays.asList(names), new QueryCallBack() {
            public void onSuc(List<Integer> ids) {
                answer.complete(ids);
            }

            public void onFail(String msg) {
                answer.complete(msg);
            }
        });
        return answer.get(5, TimeUnit.SECONDS);
    }

    private File file(int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeded with the size, so files of the same size always have the same bytes, and a
        // misplaced chunk shows up in the byte comparison.
        new Random(size).nextBytes(bytes);
        File f = tmp.newFile();
        Files.write(f.toPath(), bytes);
        return f;
    }

    private byte[] stored(UploadInfo info) throws Exception {
        // The server keeps each object at store/bucket/object.
        return Files.readAllBytes(new File(new File(store, info.uploadBucketName), info.uploadObjectName).toPath());
    }
}
