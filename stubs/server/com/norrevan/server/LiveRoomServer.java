// Replacement for the live-room server (create a room, room info by id or pull URL), served by ShopServer under /live/.
package com.norrevan.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Answers {"code":200,"msg":"","ret":{room}} or another code with the reason. A room starts idle
 * (status 0); its owner pushes to pushUrl (with its key), the audience pulls rtmpPullUrl.
 */
class LiveRoomServer implements HttpHandler {
    private final ShopServer shop;
    private final Map<Long, Map<String, Object>> rooms = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(10001);
    private final HttpHandler create, info;

    LiveRoomServer(ShopServer shop) {
        this.shop = shop;
        create = shop.handler(this::create);
        info = shop.handler(this::info);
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

    void setStatus(long roomid, int status) {
        rooms.get(roomid).put("status", status);
    }

    private Object create(Map<String, String> p) {
        ShopServer.User user = shop.user(p.get("token"));
        if (user == null) {
            return answer(401, "请先登录", null);
        }
        String stream = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> room = new LinkedHashMap<>();
        room.put("roomid", nextId.getAndIncrement());
        room.put("owner", user.userid);
        room.put("rtmpPullUrl", "rtmp://127.0.0.1/live/" + stream);
        room.put("pushUrl", "rtmp://127.0.0.1/live/" + stream + "?key=" + UUID.randomUUID().toString().replace("-", ""));
        room.put("status", 0);
        rooms.put((Long) room.get("roomid"), room);
        return answer(200, "", room);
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
