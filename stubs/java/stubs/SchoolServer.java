/*
 * Stand-in for the school's server, which can't be had here: a small HTTP server on this machine
 * (127.0.0.1, the port of the app's base_url) that answers every endpoint the app posts to, in the
 * same XML (<neo><code>..</code>...</neo>, "00" = success), on state of its own: users, their
 * devices and phones, messages and profiles, loaded from stubs/data/school.txt and changed by the
 * requests. It also serves the attachments (file_url), profile photos (profile_url) and the page
 * for sending an alert (sendPage). There is no SMS here: a phone check code is printed.
 * Start it alone with: java -cp target/test-classes stubs.SchoolServer
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SchoolServer {
    public static final int PORT = 18586;
    /** The key of the app's login cipher (Commons.encrypt), which this server reverses. */
    private static final byte[] KEY = "velverio-mms-key".getBytes(StandardCharsets.UTF_8);
    private static final int PAGE = 20;

    public static class User {
        public String key, login, password, name, type, phone, tel, email, part, infoFlag, comment, photo, mac,
                deviceId = "", version = "";
        public boolean active;
    }

    public static class Message {
        public int id;
        public String to, from, title, text, datetime, file, important, read;
    }

    public int version;
    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<Message> messages = new ArrayList<>();
    /** Phone check codes waiting for their confirm, by user key: {phone, code}. */
    public final Map<String, String[]> authCodes = new HashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private int nextId = 1;
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        start(PORT);
        System.out.println("school server stand-in on http://127.0.0.1:" + PORT + "/mms/");
    }

    public static SchoolServer start(int port) throws IOException {
        SchoolServer server = new SchoolServer();
        server.load();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/mms/", server::handle);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    private void load() throws IOException {
        try (InputStream in = SchoolServer.class.getResourceAsStream("/school.txt")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String[] f = line.split("\\|", -1);
                if (f[0].equals("version")) {
                    version = Integer.parseInt(f[1].trim());
                } else if (f[0].equals("user")) {
                    User u = new User();
                    u.key = "u" + (users.size() + 1);
                    u.login = f[1]; u.password = f[2]; u.name = f[3]; u.type = f[4]; u.phone = f[5]; u.tel = f[6];
                    u.email = f[7]; u.part = f[8]; u.infoFlag = f[9]; u.comment = f[10]; u.photo = f[11];
                    u.mac = f[12]; u.active = f[13].trim().equals("Y");
                    users.put(u.login, u);
                } else if (f[0].equals("message")) {
                    addMessage(f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8].trim());
                }
            }
        }
    }

    public Message addMessage(String to, String from, String title, String text, String datetime, String file,
                              String important, String read) {
        Message m = new Message();
        m.id = nextId++;
        m.to = to; m.from = from; m.title = title; m.text = text; m.datetime = datetime; m.file = file;
        m.important = important; m.read = read;
        messages.add(m);
        return m;
    }

    public static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The login id inside the app's cipher text, or "" when it is not one. */
    static String decrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private User byKey(String key) {
        for (User u : users.values()) if (u.key.equals(key)) return u;
        return null;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring("/mms/".length());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (path.startsWith("files/")) {
                InputStream in = SchoolServer.class.getResourceAsStream("/" + path);
                send(ex, in == null ? 404 : 200, "image/png", in == null ? new byte[0] : in.readAllBytes());
            } else if (path.startsWith("profile/")) {
                byte[] photo = photos.get(path.substring("profile/".length()));
                send(ex, photo == null ? 404 : 200, "image/jpeg", photo == null ? new byte[0] : photo);
            } else if (path.equals("talk_profile/image")) {
                Map<String, byte[]> parts = multipart(body, type);
                User u = byKey(new String(parts.getOrDefault("usr_id", new byte[0]), StandardCharsets.UTF_8));
                String reply = "fail";
                if (u != null && parts.containsKey("uploaded_file")) {
                    u.photo = u.login + ".jpg";
                    photos.put(u.photo, parts.get("uploaded_file"));
                    reply = "succ";
                }
                send(ex, 200, "text/plain; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("send")) {
                Map<String, String> p = form(ex.getRequestURI().getRawQuery());
                p.putAll(form(new String(body, StandardCharsets.UTF_8)));
                sendPage(ex, path, p);
            } else {
                String xml = answer(path, form(new String(body, StandardCharsets.UTF_8)));
                send(ex, xml == null ? 404 : 200, "text/xml; charset=UTF-8",
                        (xml == null ? "" : xml).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        }
    }

    /** The XML reply of an endpoint, or null for an unknown one. */
    String answer(String path, Map<String, String> p) throws Exception {
        if (path.equals("login")) {
            User u = users.get(decrypt(p.getOrDefault("usr_id", "")));
            if (p.getOrDefault("usr_id", "").isEmpty() || p.getOrDefault("usr_pw", "").isEmpty()) return xml("02");
            if (u == null) return xml("01");
            if (!u.password.equals(decrypt(p.get("usr_pw")))) return xml("03");
            return xml("00", "usr_name", u.name, "usr_type", u.type, "return_key", u.key);
        }
        User u = byKey(p.getOrDefault("usr_id", ""));
        if (u == null) return xml("01");
        switch (path) {
            case "update_device_info": {
                String phone = p.getOrDefault("phone", ""), mac = p.getOrDefault("mac_address", "");
                if (phone.isEmpty() || !p.getOrDefault("version", "").matches("\\d+")) return xml("02");
                if (!u.active) return xml("05");
                if (Integer.parseInt(p.get("version")) < version) return xml("03");
                if (!u.phone.isEmpty() && !u.phone.equals(phone)) return xml("06");
                if (!u.mac.isEmpty() && !u.mac.equals(mac) && !"Y".equals(p.get("mac_address_flag"))) return xml("04");
                u.phone = phone;
                u.mac = mac;
                u.version = p.get("version");
                if (p.containsKey("device_id")) u.deviceId = p.get("device_id");
                return xml("00", "NOTICE_FG", "N");
            }
            case "mobile_auth": {
                String phone = p.getOrDefault("usr_phone", "");
                if (phone.isEmpty()) return xml("02");
                if ("auth".equals(p.get("flag"))) {
                    String code = String.format("%04d", new Random().nextInt(10000));
                    authCodes.put(u.key, new String[]{phone, code});
                    System.out.println("mobile_auth: code for " + phone + " is " + code);
                    return xml("00");
                }
                String[] sent = authCodes.get(u.key);
                if (sent == null) return xml("04");
                if (!sent[0].equals(phone) || !sent[1].equals(p.get("confirm_auth_token"))) return xml("05");
                authCodes.remove(u.key);
                u.phone = phone;
                return xml("00");
            }
            case "slidemenu_info":
                return xml("00", "ALRIM_COUNT", String.valueOf(inbox(u, m -> m.read.equals("N")).size()), "TALK_COUNT", "0");
            case "alrim_mbox/new":
                return items(inbox(u, m -> m.read.equals("N")), p, false);
            case "alrim_mbox/important":
                return items(inbox(u, m -> m.important.equals("Y")), p, false);
            case "alrim_mbox/history":
                return items(inbox(u, m -> name(m.from).equals(p.get("name"))), p, false);
            case "alrim_mbox/search": {
                String term = p.getOrDefault("search", "");
                return items(inbox(u, m -> m.title.contains(term) || m.text.contains(term)), p, false);
            }
            case "alrim_mbox/sender": {
                Map<String, Message> newest = new LinkedHashMap<>();
                for (Message m : inbox(u, m -> true)) newest.putIfAbsent(m.from, m);
                return items(new ArrayList<>(newest.values()), p, true);
            }
            case "alrim_mview/newmsg_read_all":
                for (Message m : inbox(u, m -> true)) m.read = "Y";
                return xml("00");
            case "alrim_mview/inbox_delete_all":
                messages.removeAll(inbox(u, m -> true));
                return xml("00");
            case "alrim_mview/sender_delete_all":
                messages.removeAll(inbox(u, m -> name(m.from).equals(p.get("sender_name"))));
                return xml("00");
            case "alrim_mview/important":
            case "alrim_mview/delete":
            case "alrim_mview/read": {
                List<Message> found = inbox(u, m -> String.valueOf(m.id).equals(p.get("message_id")));
                if (found.isEmpty()) return xml("01");
                Message m = found.get(0);
                if (path.endsWith("important")) m.important = "Y".equals(p.get("important_type")) ? "N" : "Y";
                else if (path.endsWith("delete")) messages.remove(m);
                else m.read = "Y";
                return xml("00");
            }
            case "talk_profile/select": {
                User who = users.get(decrypt(p.getOrDefault("profile_usr_id", "")));
                if (who == null) return xml("01");
                return xml("00", "NAME", who.name, "TEL", who.tel, "EMAIL", who.email, "PHONE", who.phone,
                        "PART_NAME", who.part, "FILENAME", who.photo, "COMMENT", who.comment,
                        "INFO_FLAG", who.infoFlag, "INSTALL_FG", who.deviceId.isEmpty() ? "N" : "Y");
            }
            case "talk_profile/update":
                u.infoFlag = p.getOrDefault("usr_info_flag", u.infoFlag);
                u.comment = p.getOrDefault("usr_comment", u.comment);
                return xml("00");
            case "talk_profile/delete":
                photos.remove(u.photo);
                u.photo = "no-image";
                return xml("00");
            default:
                return null;
        }
    }

    private String name(String login) {
        User u = users.get(login);
        return u == null ? login : u.name;
    }

    /** The user's messages that pass the test, newest first. */
    private List<Message> inbox(User u, Predicate<Message> test) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages) if (m.to.equals(u.login) && test.test(m)) list.add(0, m);
        list.sort((a, b) -> b.datetime.compareTo(a.datetime));
        return list;
    }

    /** A page of 20 items from the offset; a sender list also counts each sender's messages. */
    private String items(List<Message> list, Map<String, String> p, boolean senders) throws Exception {
        int offset = p.getOrDefault("offset", "0").matches("\\d+") ? Integer.parseInt(p.get("offset")) : 0;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><neo><code>00</code>");
        for (Message m : list.subList(Math.min(offset, list.size()), Math.min(offset + PAGE, list.size()))) {
            User from = users.get(m.from);
            sb.append("<item>").append(tags("ID", String.valueOf(m.id), "SEQ_ID", String.valueOf(m.id),
                    "TITLE", m.title, "MESSAGE", m.text, "DATE", m.datetime.substring(0, 10), "DATETIME", m.datetime,
                    "SENDER_NAME", name(m.from), "SENDER_ID", encrypt(m.from), "FILE_FLAG", m.file,
                    "QUESTION", "N", "PHONE", from == null ? "" : from.phone, "IMPORTANT", m.important));
            if (senders) {
                int count = 0;
                for (Message n : messages) if (n.to.equals(m.to) && n.from.equals(m.from)) count++;
                sb.append(tags("COUNT", String.valueOf(count)));
            }
            sb.append("</item>");
        }
        return sb.append("</neo>").toString();
    }

    private static String xml(String code, String... fields) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><neo><code>" + code + "</code>" + tags(fields) + "</neo>";
    }

    private static String tags(String... fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            sb.append('<').append(fields[i]).append('>').append(escape(fields[i + 1])).append("</").append(fields[i]).append('>');
        }
        return sb.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** sendPage: the form for a signed-in sender, the sending itself, and the page that says it is sent. */
    private void sendPage(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        if (path.equals("send_ok")) {
            html(ex, 200, "<p>알림을 보냈습니다.</p>");
            return;
        }
        User sender = users.get(decrypt(p.getOrDefault("login_id", "")));
        if (sender == null || !sender.password.equals(decrypt(p.getOrDefault("login_pw", "")))
                || sender.type.equals("06") || sender.type.equals("A")) {
            html(ex, 403, "<p>보낼 수 없는 사용자입니다.</p>");
            return;
        }
        if (path.equals("send") && p.containsKey("title")) {
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            for (User to : users.values()) {
                if (p.getOrDefault("to", "").equals("all") || to.login.equals(p.get("to"))) {
                    addMessage(to.login, sender.login, p.get("title"), p.getOrDefault("text", ""), now, "N", "N", "N");
                }
            }
            ex.getResponseHeaders().add("Location", "send_ok");
            send(ex, 303, "text/plain", new byte[0]);
            return;
        }
        StringBuilder options = new StringBuilder("<option value=\"all\">전체</option>");
        for (User to : users.values()) {
            options.append("<option value=\"").append(escape(to.login)).append("\">").append(escape(to.name)).append("</option>");
        }
        html(ex, 200, "<form method=\"post\" action=\"send\">"
                + "<input type=\"hidden\" name=\"login_id\" value=\"" + escape(p.get("login_id")) + "\">"
                + "<input type=\"hidden\" name=\"login_pw\" value=\"" + escape(p.get("login_pw")) + "\">"
                + "<p>제목 <input name=\"title\"></p><p>내용 <textarea name=\"text\"></textarea></p>"
                + "<p>받는 사람 <select name=\"to\">" + options + "</select></p>"
                + "<p><button type=\"submit\">보내기</button></p></form>");
    }

    private static void html(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "text/html; charset=UTF-8",
                ("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body>" + body + "</body></html>")
                        .getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    /** The parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> multipart(byte[] body, String type) {
        Map<String, byte[]> parts = new HashMap<>();
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n"), name = part.indexOf("name=\"");
            if (head < 0 || name < 0 || name > head) continue;
            String field = part.substring(name + 6, part.indexOf('"', name + 6));
            String content = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
            parts.put(field, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }
}
