/*
 * Stand-in for the app's sync server (not the real one). One Jetty 12 server on 127.0.0.1 serves
 * the HTTP API the app calls and the WebSocket at /smsSocket/<token> (SyncSocket), on one port,
 * with all state in memory (SyncStore). Sign-in is a plain stand-in: the users are given at start.
 *
 *   java com.telnovex.stub.StubServer PORT USER:PASSWORD [USER:PASSWORD ...] [--release VERSION:PATH:NOTES]
 *
 * Tests start it in-process with StubServer.start(0, Map.of("alice", "secret")).
 */
package com.telnovex.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.telnovex.stub.Json.obj;
import static com.telnovex.stub.Json.str;

public final class StubServer {
    private static final String UPDATE_CODE = "寻法同步版本";
    private static final Pattern DOWNLOAD = Pattern.compile("/deviceSyncFile/([^/]+)/download");
    private static final Pattern ENTRY = Pattern.compile("/lawyer/api/workbench/entries/(\\d+)(/content)?");

    private final Server server;
    private final SyncStore store;
    private int port;

    private StubServer(Server server, SyncStore store) {
        this.server = server;
        this.store = store;
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static StubServer start(int port, Map<String, String> users) throws Exception {
        QueuedThreadPool threads = new QueuedThreadPool();
        threads.setName("stub-server");
        threads.setDaemon(true);
        Server server = new Server(threads);
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        SyncStore store = new SyncStore(users);
        StubServer stub = new StubServer(server, store);
        WebSocketUpgradeHandler sockets = WebSocketUpgradeHandler.from(server, container -> {
            container.setIdleTimeout(Duration.ofMinutes(10));
            container.setMaxTextMessageSize(32L << 20);
            container.addMapping("/smsSocket/*", (request, response, callback) -> new SyncSocket(store,
                    decode(request.getHttpURI().getPath().substring("/smsSocket/".length()))));
        });
        sockets.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) {
                stub.serve(request, response, callback);
                return true;
            }
        });
        server.setHandler(sockets);
        server.start();
        stub.port = connector.getLocalPort();
        return stub;
    }

    public int port() { return port; }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() throws Exception { server.stop(); }

    /** The Android release that /selParams reports; a null version means none. */
    public void setRelease(String version, String path, String notes) { store.setRelease(version, path, notes); }

    /** The next n uploads are answered with HTTP 500 (after their body is read). */
    public void failNextUploads(int n) { store.failNextUploads(n); }

    public static void main(String[] args) throws Exception {
        Map<String, String> users = new LinkedHashMap<>();
        String[] release = null;
        for (int i = 1; i < args.length; i++) {
            if ("--release".equals(args[i]) && i + 1 < args.length) {
                release = parseRelease(args[++i]);
            } else if (args[i].indexOf(':') > 0) {
                users.put(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
            } else {
                users.clear();
                break;
            }
        }
        if (args.length < 2 || users.isEmpty() || !args[0].matches("\\d+")) {
            System.err.println("usage: StubServer PORT USER:PASSWORD [USER:PASSWORD ...] [--release VERSION:PATH:NOTES]");
            System.exit(2);
        }
        StubServer stub = start(Integer.parseInt(args[0]), users);
        if (release != null) stub.setRelease(release[0], release[1], release[2]);
        System.out.println("stub server listening on " + stub.baseUrl());
        stub.server.join();
    }

    /** VERSION:PATH:NOTES, where PATH may itself be an http(s):// address. */
    static String[] parseRelease(String value) {
        String[] parts = value.split(":", -1);
        int next = 1;
        String path = parts.length > next ? parts[next++] : "";
        if ((path.equals("http") || path.equals("https")) && parts.length > next) path += ":" + parts[next++];
        String notes = String.join(":", Arrays.copyOfRange(parts, Math.min(next, parts.length), parts.length));
        return new String[] {parts[0], path, notes};
    }

    // ---- HTTP ----------------------------------------------------------------------------

    @SuppressWarnings("serial")
    private static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void serve(Request request, Response response, Callback callback) {
        Exchange x = new Exchange(request, response, callback);
        try {
            route(x);
        } catch (HttpError e) {
            if (x.path.startsWith("/entries") || List.of("/roadAcciCalc", "/workInjuryCalc", "/degreeDisability", "/browserLogin").contains(x.path)) {
                x.reply(e.status, "text/html; charset=UTF-8", page("无法打开", "<p>" + esc(e.getMessage()) + "</p>"));
            } else {
                x.reply(e.status, "application/json; charset=UTF-8", obj("code", "0", "msg", e.getMessage()).toString());
            }
        } catch (IllegalArgumentException e) {
            x.fail(e.getMessage());
        } catch (Exception e) {
            x.reply(500, "application/json; charset=UTF-8", obj("code", "0", "msg", "服务器错误：" + e).toString());
        }
    }

    private void route(Exchange x) throws Exception {
        String path = x.path;
        Matcher download = DOWNLOAD.matcher(path), entry = ENTRY.matcher(path);
        switch (path) {
            case "/" -> x.reply(200, "text/plain; charset=UTF-8", "telnovex stub sync server\n");
            case "/doLogin" -> {
                Map<String, String> form = x.post().form();
                String token = store.login(form.getOrDefault("userna", ""), form.getOrDefault("passwd", ""));
                if (token == null) x.fail("用户名或密码错误");
                else x.ok(obj("token", token, "userna", form.get("userna")));
            }
            case "/loginCheck" -> {
                String user = store.userOf(x.post().form().get("token"));
                if (user == null) x.fail("请重新登录");
                else x.ok(obj("userna", user));
            }
            case "/signOut" -> {
                x.post().account();
                store.signOut(x.cookie());
                x.ok(null);
            }
            case "/browserLoginTicket" -> {
                x.post().account();
                String target = x.form().getOrDefault("target", "");
                if (!target.startsWith("/") || target.startsWith("//")) throw new IllegalArgumentException("目标页面无效");
                x.ok(store.ticket(x.cookie(), target));
            }
            case "/browserLogin" -> {
                String[] ticket = store.useTicket(x.query.getOrDefault("ticket", ""));
                if (ticket == null) throw new HttpError(401, "登录链接已失效，请重新打开");
                x.redirect(302, ticket[1], "telnovex=" + ticket[0] + "; Path=/; HttpOnly");
            }
            case "/entries" -> entriesPage(x);
            case "/roadAcciCalc", "/workInjuryCalc", "/degreeDisability" -> {
                x.account();
                x.reply(200, "text/html; charset=UTF-8", toolPage(path));
            }
            case "/selParams" -> {
                String[] release = store.release();
                JsonArray list = new JsonArray();
                if (release != null && UPDATE_CODE.equals(x.query.get("code"))) {
                    list.add(obj("key1", "Android", "val1", release[0], "val3", release[1],
                            "val4", release[2], "val5", release[3]));
                }
                x.reply(200, "application/json; charset=UTF-8", list.toString());
            }
            case "/stub/mail" -> {
                JsonObject mail = x.post().json();
                if (!store.hasUser(str(mail, "username"))) throw new IllegalArgumentException("用户不存在");
                x.ok(obj("recordId", store.addMail(store.account(str(mail, "username")), mail).recordId));
            }
            case "/deviceSyncDevice/register" -> {
                SyncStore.Account a = x.post().account();
                JsonObject body = x.json();
                if (str(body, "deviceId").isEmpty()) throw new IllegalArgumentException("缺少设备 ID");
                SyncStore.Device d = store.registerDevice(a, str(body, "deviceId"), str(body, "deviceType"),
                        str(body, "defaultName"), str(body, "alias"), Json.bool(body, "aliasChanged", false), true);
                x.ok(obj("deviceId", d.id, "alias", d.alias));
            }
            case "/deviceSyncDevice/list" -> x.ok(store.deviceList(x.get().account()));
            case "/deviceSyncFile/upload" -> upload(x);
            case "/deviceSyncRecords/clear" -> {
                store.clearRecords(x.post().account());
                x.ok(null);
            }
            case "/deviceSyncBackup/records" -> x.ok(store.records(x.get().account(), x.query));
            case "/deviceSyncBackup/restoreTasks" -> {
                SyncStore.Account a = x.account();
                if ("GET".equals(x.method)) {
                    x.ok(store.restoreTasks(a, x.query.getOrDefault("deviceId", ""), false));
                } else {
                    JsonObject body = x.post().json();
                    JsonObject task = store.addRestoreTask(a, str(body, "targetDeviceId"), Json.arr(body, "recordIds"));
                    if (task == null) throw new IllegalArgumentException("没有可恢复的联系人记录或目标设备");
                    x.ok(task);
                }
            }
            case "/deviceSyncBackup/restoreTasks/claim" -> {
                SyncStore.Account a = x.post().account();
                x.ok(store.restoreTasks(a, str(x.json(), "deviceId"), true));
            }
            case "/deviceSyncBackup/restoreTasks/report" -> {
                SyncStore.Account a = x.post().account();
                JsonObject task = store.reportRestoreTask(a, x.json());
                if (task == null) throw new IllegalArgumentException("恢复任务不存在");
                x.ok(task);
            }
            case "/lawyer/api/workbench/device-calendar/tasks" ->
                    x.ok(store.calendarTasks(x.get().account(), number(x.query.get("after"))));
            case "/lawyer/api/workbench/entries" -> {
                SyncStore.Account a = x.post().account();
                x.ok(store.createEntry(a, x.query.getOrDefault("createRequestId", ""), x.json()));
            }
            case "/lawyer/api/workbench/entries/reminders" ->
                    x.ok(store.reminders(x.get().account(), x.query.get("zone")));
            default -> {
                if (download.matches()) {
                    SyncStore.StoredFile file = store.file(x.get().account(), download.group(1));
                    if (file == null) throw new HttpError(404, "文件不存在");
                    x.response.getHeaders().put("Content-Disposition", "attachment; filename*=UTF-8''"
                            + URLEncoder.encode(str(file.data, "fileName"), StandardCharsets.UTF_8).replace("+", "%20"));
                    x.reply(200, str(file.data, "mimeType"), file.bytes);
                } else if (entry.matches() && entry.group(2) != null) {
                    SyncStore.Account a = x.post().account();
                    x.ok(obj("version", store.updateEntry(a, Long.parseLong(entry.group(1)), x.json())));
                } else if (entry.matches() && "DELETE".equals(x.method)) {
                    store.deleteEntry(x.account(), Long.parseLong(entry.group(1)), number(x.query.get("version")));
                    x.ok(null);
                } else {
                    throw new HttpError(404, "没有这个地址：" + path);
                }
            }
        }
    }

    /** The multipart upload FileWorker sends: text parts and one "file" part. */
    private void upload(Exchange x) throws Exception {
        SyncStore.Account a = x.post().account();
        byte[] body = x.body();
        if (store.takeUploadFailure()) {
            x.reply(500, "application/json; charset=UTF-8", obj("code", "0", "msg", "上传暂时失败（模拟）").toString());
            return;
        }
        String type = x.header(HttpHeader.CONTENT_TYPE);
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!type.startsWith("multipart/form-data") || !boundary.find()) throw new HttpError(400, "需要 multipart/form-data");
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        String fileName = "", mime = "application/octet-stream";
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (at >= 0) {
            int start = at + delimiter.length - 2;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = headerEnd < 0 ? -1 : indexOf(body, delimiter, headerEnd + 4);
            if (end < 0) throw new HttpError(400, "multipart 内容不完整");
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, end);
            String name = headerParam(headers, "name");
            if ("file".equals(name)) {
                file = content;
                fileName = headerParam(headers, "filename");
                Matcher partType = Pattern.compile("(?im)^content-type:\\s*(\\S+)").matcher(headers);
                if (partType.find()) mime = partType.group(1);
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            at = end + 2;
        }
        if (file == null) throw new HttpError(400, "缺少文件");
        x.ok(store.addFile(a, fields, fileName.isEmpty() ? "file" : fileName, mime, file));
    }

    private static String headerParam(String headers, String name) {
        Matcher m = Pattern.compile("(?i)[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static long number(String value) {
        try {
            return value == null || value.isEmpty() ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("参数不是数字：" + value);
        }
    }

    // ---- pages ---------------------------------------------------------------------------

    /**
     * The user's entries, filtered by `filter` (all, task, note, schedule = timed tasks by due
     * time; new_task / new_note open the form for that type), with a form to add one and a
     * delete button per entry. A POST from the page adds or deletes and redirects back. If the
     * app gives the page a TelnovexCalendar interface, the phone's own events are listed too.
     */
    private void entriesPage(Exchange x) throws Exception {
        SyncStore.Account a = x.account();
        if ("POST".equals(x.method)) {
            Map<String, String> form = x.form();
            if ("delete".equals(form.get("action"))) {
                store.deleteEntry(a, number(form.get("id")), number(form.get("version")));
            } else {
                store.createEntry(a, "", obj("type", form.getOrDefault("type", "task"),
                        "title", form.getOrDefault("title", ""), "body", form.getOrDefault("body", ""),
                        "dueDate", form.getOrDefault("due", ""), "allDay", false, "zone", "",
                        "repeatRule", form.getOrDefault("repeat", "none")));
            }
            x.redirect(303, "/entries?filter=" + URLEncoder.encode(form.getOrDefault("filter", ""), StandardCharsets.UTF_8), null);
            return;
        }
        String filter = x.query.getOrDefault("filter", "").toLowerCase();
        String kind = filter.contains("note") ? "note" : filter.contains("task") || filter.contains("schedule") ? "task" : "";
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject e : store.entries(a)) {
            if (!kind.isEmpty() && !kind.equals(str(e, "type"))) continue;
            if (filter.contains("schedule") && str(e, "due").isEmpty()) continue;
            list.add(e);
        }
        if (filter.contains("schedule")) list.sort(Comparator.comparing(e -> str(e, "due")));
        else list.sort(Comparator.comparing((JsonObject e) -> Json.num(e, "id", 0)).reversed());
        StringBuilder html = new StringBuilder("<p>");
        for (String[] f : new String[][] {{"", "全部"}, {"task", "待办"}, {"note", "笔记"}, {"schedule", "日程"}}) {
            html.append("<a href=\"/entries?filter=").append(f[0]).append("\">").append(f[1]).append("</a> ");
        }
        html.append("</p><ul id=\"entries\">");
        for (JsonObject e : list) {
            boolean marked = str(e, "id").equals(x.query.get("task"));
            html.append("<li").append(marked ? " class=\"marked\"" : "").append(" data-id=\"").append(str(e, "id")).append("\">")
                    .append("note".equals(str(e, "type")) ? "【笔记】" : "【待办】").append(esc(str(e, "title")));
            if (!str(e, "due").isEmpty()) html.append(" · ").append(esc(str(e, "due").replace('T', ' ')));
            if (!"none".equals(str(e, "repeat_rule"))) html.append(" · 重复：").append(esc(str(e, "repeat_rule")));
            if (!str(e, "body").isEmpty()) html.append("<br><small>").append(esc(str(e, "body"))).append("</small>");
            html.append("<form method=\"post\" action=\"/entries\" style=\"display:inline\">")
                    .append(hidden("action", "delete")).append(hidden("id", str(e, "id")))
                    .append(hidden("version", str(e, "version"))).append(hidden("filter", filter))
                    .append(" <button>删除</button></form></li>");
        }
        if (list.isEmpty()) html.append("<li>暂无条目</li>");
        String type = filter.contains("note") ? "note" : "task";
        html.append("</ul><h2>新建</h2><form method=\"post\" action=\"/entries\" id=\"add\">")
                .append(hidden("action", "create")).append(hidden("filter", filter))
                .append("<select name=\"type\"><option value=\"task\"").append("task".equals(type) ? " selected" : "")
                .append(">待办</option><option value=\"note\"").append("note".equals(type) ? " selected" : "")
                .append(">笔记</option></select><br><input name=\"title\" placeholder=\"标题\"")
                .append(filter.startsWith("new") ? " autofocus" : "").append("><br>")
                .append("<textarea name=\"body\" placeholder=\"内容\"></textarea><br>")
                .append("<input type=\"datetime-local\" name=\"due\"> <select name=\"repeat\">")
                .append("<option value=\"none\">不重复</option><option value=\"daily\">每天</option>")
                .append("<option value=\"weekly\">每周</option><option value=\"monthly\">每月</option>")
                .append("<option value=\"yearly\">每年</option></select><br><button>保存</button></form>")
                .append("<h2>手机日程</h2><ul id=\"phone-events\"><li>（无）</li></ul><script>")
                .append("function onPhoneEvents(list){var ul=document.getElementById('phone-events');ul.innerHTML='';")
                .append("(list||[]).forEach(function(e){var li=document.createElement('li');")
                .append("li.textContent=e.day+' '+(e.time||'全天')+' '+e.title;ul.appendChild(li);});}")
                .append("if(window.TelnovexCalendar)TelnovexCalendar.request('onPhoneEvents');</script>");
        x.reply(200, "text/html; charset=UTF-8", page("我的条目", html.toString()));
    }

    private static String toolPage(String path) {
        switch (path) {
            case "/roadAcciCalc":
                return page("交通事故赔偿计算", "<p>医疗费 <input id=\"m\" type=\"number\" value=\"0\"></p>"
                        + "<p>误工天数 <input id=\"d\" type=\"number\" value=\"0\"> × 日收入 <input id=\"w\" type=\"number\" value=\"0\"></p>"
                        + "<p>护理费 <input id=\"n\" type=\"number\" value=\"0\"></p><button onclick=\"r.textContent="
                        + "(+m.value)+(+d.value)*(+w.value)+(+n.value)\">计算</button><p>合计：<b id=\"r\">0</b> 元</p>");
            case "/workInjuryCalc":
                return page("工伤赔偿计算", "<p>本人月工资 <input id=\"w\" type=\"number\" value=\"0\"></p>"
                        + "<p>伤残等级 <select id=\"g\">" + gradeOptions() + "</select> "
                        + "<a href=\"/degreeDisability\">等级对照</a></p><button onclick=\"r.textContent="
                        + "(+w.value)*(+g.value)\">计算</button><p>一次性伤残补助金：<b id=\"r\">0</b> 元</p>");
            default:
                StringBuilder rows = new StringBuilder("<table><tr><th>等级</th><th>一次性伤残补助金</th></tr>");
                for (int grade = 1; grade <= 10; grade++) {
                    rows.append("<tr><td>").append(grade).append(" 级</td><td>").append(MONTHS[grade - 1]).append(" 个月工资</td></tr>");
                }
                return page("伤残等级对照", rows + "</table>");
        }
    }

    private static final int[] MONTHS = {27, 25, 23, 21, 18, 16, 13, 11, 9, 7};

    private static String gradeOptions() {
        StringBuilder options = new StringBuilder();
        for (int grade = 1; grade <= 10; grade++) {
            options.append("<option value=\"").append(MONTHS[grade - 1]).append("\">").append(grade).append(" 级</option>");
        }
        return options.toString();
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width, initial-scale=1\"><title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:16px}.marked{background:#fff3c4}</style></head>"
                + "<body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\">";
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- one request ---------------------------------------------------------------------

    private final class Exchange {
        final Request request;
        final Response response;
        final Callback callback;
        final String method, path;
        final Map<String, String> query;
        private byte[] body;

        Exchange(Request request, Response response, Callback callback) {
            this.request = request;
            this.response = response;
            this.callback = callback;
            method = request.getMethod();
            path = Request.getPathInContext(request);
            query = parseForm(request.getHttpURI().getQuery());
        }

        Exchange post() {
            if (!"POST".equals(method)) throw new HttpError(405, "需要 POST");
            return this;
        }

        Exchange get() {
            if (!"GET".equals(method)) throw new HttpError(405, "需要 GET");
            return this;
        }

        String header(HttpHeader name) {
            String value = request.getHeaders().get(name);
            return value == null ? "" : value;
        }

        String cookie() {
            for (String header : request.getHeaders().getValuesList(HttpHeader.COOKIE)) {
                for (String part : header.split(";")) {
                    String[] pair = part.trim().split("=", 2);
                    if (pair.length == 2 && "telnovex".equals(pair[0])) return pair[1];
                }
            }
            return "";
        }

        /** The account of the token cookie; HTTP 401 without a valid one. */
        SyncStore.Account account() {
            String user = store.userOf(cookie());
            if (user == null) throw new HttpError(401, "请先登录");
            return store.account(user);
        }

        byte[] body() throws Exception {
            if (body == null) body = Content.Source.asInputStream(request).readAllBytes();
            return body;
        }

        JsonObject json() throws Exception { return Json.parse(new String(body(), StandardCharsets.UTF_8)); }

        Map<String, String> form() throws Exception { return parseForm(new String(body(), StandardCharsets.UTF_8)); }

        void ok(Object data) {
            JsonObject reply = obj("code", "1", "msg", "ok");
            reply.add("data", Json.of(data));
            reply(200, "application/json; charset=UTF-8", reply.toString());
        }

        void fail(String message) {
            reply(200, "application/json; charset=UTF-8", obj("code", "0", "msg", message).toString());
        }

        void redirect(int status, String location, String cookie) {
            if (cookie != null) response.getHeaders().put(HttpHeader.SET_COOKIE, cookie);
            response.getHeaders().put(HttpHeader.LOCATION, location);
            reply(status, "text/plain; charset=UTF-8", "");
        }

        void reply(int status, String type, String text) {
            reply(status, type, text.getBytes(StandardCharsets.UTF_8));
        }

        void reply(int status, String type, byte[] bytes) {
            response.setStatus(status);
            response.getHeaders().put(HttpHeader.CONTENT_TYPE, type);
            response.getHeaders().put(HttpHeader.CONTENT_LENGTH, bytes.length);
            response.write(true, ByteBuffer.wrap(bytes), callback);
        }
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty()) return values;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) values.put(decode(pair), "");
            else values.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return values;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
