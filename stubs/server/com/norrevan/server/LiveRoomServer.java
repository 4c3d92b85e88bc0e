// Replacement for the live-room server (create a room, room info by id or pull URL, receiving each room's push with Debian's ffmpeg), served by ShopServer under /live/.
package com.norrevan.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Answers {"code":200,"msg":"","ret":{room}} or another code with the reason. A room starts idle
 * (status 0); its owner pushes to pushUrl (with its key), the audience pulls rtmpPullUrl, which
 * names the same port and stream. Each room's port takes one push: ffmpeg then listens on a port
 * of its own, the push is relayed to it, and it stores the stream in the room's file; the room is
 * live (status 1) from the push's first media until the push ends.
 */
class LiveRoomServer implements HttpHandler {
    private final ShopServer shop;
    private final Map<Long, Map<String, Object>> rooms = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(10001);
    private final HttpHandler create, info;
    private final File streams;
    private final List<Closeable> started = new CopyOnWriteArrayList<>();

    LiveRoomServer(ShopServer shop) throws IOException {
        this.shop = shop;
        create = shop.handler(this::create);
        info = shop.handler(this::info);
        streams = Files.createTempDirectory("live-rooms").toFile();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/live/room/create")) {
            create.handle(ex);
        } else if (path.equals("/live/room/info")) {
            info.handle(ex);
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
        }
    }

    File stream(long roomid) {
        return new File(streams, roomid + ".flv");
    }

    /** Ends every push and ffmpeg that this server started. */
    void stop() {
        for (Closeable c : started) {
            try {
                c.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private Object create(Map<String, String> p) throws IOException {
        ShopServer.User user = shop.user(p.get("token"));
        if (user == null) {
            return answer(401, "请先登录", null);
        }
        String stream = UUID.randomUUID().toString().replace("-", "");
        ServerSocket port = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        started.add(port);
        String url = "rtmp://127.0.0.1:" + port.getLocalPort() + "/live/" + stream;
        Map<String, Object> room = new LinkedHashMap<>();
        room.put("roomid", nextId.getAndIncrement());
        room.put("owner", user.userid);
        room.put("rtmpPullUrl", url);
        room.put("pushUrl", url + "?key=" + UUID.randomUUID().toString().replace("-", ""));
        room.put("status", 0);
        rooms.put((Long) room.get("roomid"), room);
        daemon(() -> receive(room, port, stream));
        return answer(200, "", room);
    }

    /** Takes the room's one push, relays it to an ffmpeg listening on its own port and follows its progress to its end. */
    private void receive(Map<String, Object> room, ServerSocket port, String stream) {
        try (Socket push = port.accept(); ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            started.add(push);
            int inner = free.getLocalPort();
            free.close();
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-hide_banner", "-loglevel", "error", "-nostdin",
                    "-progress", "pipe:1", "-probesize", "32", "-analyzeduration", "0", "-listen", "1", "-i", "rtmp://127.0.0.1:" + inner + "/live/" + stream,
                    "-c", "copy", "-f", "flv", "-y", stream((Long) room.get("roomid")).getPath())
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            started.add(ffmpeg::destroy);
            Socket listener = null;
            for (int tries = 0; listener == null && ffmpeg.isAlive() && tries < 100; tries++) {
                try {
                    listener = new Socket(InetAddress.getLoopbackAddress(), inner);
                } catch (IOException e) {
                    Thread.sleep(50);
                }
            }
            if (listener == null) {
                ffmpeg.destroy();
                return;
            }
            started.add(listener);
            Socket to = listener;
            daemon(() -> relay(push, to));
            daemon(() -> relay(to, push));
            BufferedReader progress = new BufferedReader(new InputStreamReader(ffmpeg.getInputStream()));
            for (String line; (line = progress.readLine()) != null; ) {
                if (line.startsWith("out_time_us=") && !line.endsWith("N/A") && Long.parseLong(line.substring(12)) > 0) {
                    room.put("status", 1);
                }
            }
            room.put("status", 0);
        } catch (IOException | InterruptedException e) {
            // the server stopped
        }
    }

    private static void relay(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // one side closed
        }
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run, "live-room");
        thread.setDaemon(true);
        thread.start();
    }

    /** By "roomid" or by "pullUrl"; the push URL stays with the owner. */
    private Object info(Map<String, String> p) {
        for (Map<String, Object> room : rooms.values()) {
            if (String.valueOf(room.get("roomid")).equals(p.get("roomid")) || room.get("rtmpPullUrl").equals(p.get("pullUrl"))) {
                Map<String, Object> ret = new LinkedHashMap<>(room);
                ret.remove("pushUrl");
                return answer(200, "", ret);
            }
        }
        return answer(404, "房间不存在", null);
    }

    private Map<String, Object> answer(int code, String msg, Object ret) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", code);
        r.put("msg", msg);
        if (ret != null) {
            r.put("ret", ret);
        }
        return r;
    }
}
