// Stand-in for the app's ask service (the real server cannot be had here): serves the act/op JSON API of API.md, uploaded and placeholder files and agreement.html from an in-memory store with seed data.
package com.priralor.cementask.askservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class AskService {
    static final int PAGE = 10;
    static final Charset L1 = StandardCharsets.ISO_8859_1, U8 = StandardCharsets.UTF_8;
    static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\""), FILE = Pattern.compile("filename=\"([^\"]*)\"");

    static class U { int uid, credit; boolean expert; String name, company = "", intro = "", phone, wx; List<Integer> cats = new ArrayList<>(); Set<Integer> follows = new LinkedHashSet<>(); }
    static class Q { int id, n, uid, cid, reward, views, expertid; boolean hidden, priv, solved; String title, desc; long t; }
    static class A { int id, n, qid, uid, views; Integer voiceTime; boolean adopted, append; String content, voiceUrl; long t; }
    static class Art { int id, n, uid, views; String title, content; long t; }
    static class C { int id, aid, uid; String content; long t; }
    static class M { int id, uid, type, docid, status = 1; String title, content; long t; }
    static class Err extends RuntimeException { int code; Err(int code, String msg) { super(msg); this.code = code; } }

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Random rnd = new Random();
    private HttpServer server;
    private ExecutorService exec;
    private String base;
    private final String[] catNames = {"水泥", "混凝土", "建材", "施工", "其他"};
    private final Map<Integer, U> users = new LinkedHashMap<>();
    private final List<Q> qs = new ArrayList<>();
    private final List<A> as = new ArrayList<>();
    private final List<Art> arts = new ArrayList<>();
    private final List<C> cs = new ArrayList<>();
    private final List<M> ms = new ArrayList<>();
    private final List<String[]> feedback = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>(), pages = new HashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private int seq, msgId, fileId;
    private long now = System.currentTimeMillis();
    // the request being handled (handle() is synchronized)
    private Map<String, String> p, fileNames;
    private Map<String, byte[]> parts;
    private Map<String, Object> ex;
    private U me;
    private String sid, setCookie;

    public static AskService start() {
        final AskService s = new AskService();
        try {
            s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            s.exec = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "askservice"); t.setDaemon(true); return t; });
            s.server.setExecutor(s.exec);
            s.server.createContext("/ask", s::handle);
            s.base = "http://127.0.0.1:" + s.server.getAddress().getPort() + "/ask";
            s.seed();
            Thread t = new Thread(() -> s.server.start()); // the dispatcher thread inherits daemon from its starter
            t.setDaemon(true);
            t.start();
            t.join();
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
        return s;
    }

    public String baseUrl() { return base; }

    public synchronized String lastCode(String phone) { return codes.get(phone); }

    public void stop() { server.stop(0); exec.shutdownNow(); }

    public static void main(String[] args) throws InterruptedException {
        System.out.println(start().baseUrl());
        Thread.currentThread().join();
    }

    // ---- seed data
    private void seed() {
        for (int i = 1; i <= catNames.length; i++) files.put("cat" + i + ".png", png(0x3366cc + i * 0x202010));
        files.put("banner1.png", png(0xcc6633));
        files.put("banner2.png", png(0x33aa66));
        files.put("anon.png", png(0x999999));
        pages.put("agreement.html", html("用户协议", "欢迎使用水泥问答。使用本应用即表示您同意：提问和回答内容须真实、合法；积分只用于悬赏与奖励；我们仅为提供服务使用您的手机号。"));
        pages.put("notice.html", html("平台公告", "专家在线答疑：水泥、混凝土、建材、施工问题，欢迎提问。"));
        expert("王工", 860, "华建水泥集团", "从事水泥生产与质量控制二十年。", 1, 2);
        expert("李教授", 640, "建筑工程学院", "研究混凝土材料与结构耐久性。", 2, 4);
        expert("张总工", 520, "城建第三工程公司", "负责大型项目施工技术管理。", 3, 4);
        expert("陈工", 300, "新型建材研究所", "关注新型胶凝材料与环保建材。", 1, 5);
        newUser("小刘"); newUser("赵师傅").credit = 80; newUser("孙女士");
        for (U u : users.values()) u.phone = "1390000000" + u.uid; // seed users sign in by phone too
        users.get(5).follows.addAll(Arrays.asList(1, 2));
        now -= 30L * 3600000;
        Q q1 = question(5, "水泥凝结时间过长是什么原因？", "新进的一批P.O 42.5水泥，初凝时间明显变长，施工现场很着急。", 1, 0, false, 0);
        Q q2 = question(6, "C30混凝土配合比怎么设计？", "用普通硅酸盐水泥和中砂，想做C30泵送混凝土，请给个参考配合比。", 2, 20, false, 0);
        Q q3 = question(7, "冬季施工混凝土如何防冻？", "北方工地，夜间气温零下十度左右，白天零上两三度。现在还有一段楼板和几根柱子需要浇筑，"
                + "想知道外加剂怎么选、保温怎么做、拆模时间怎么定，以及养护期间需要重点检查哪些指标，防止出现冻害和强度不足。", 4, 0, false, 0);
        question(5, "加气砖墙面开裂怎么处理？", "新砌的加气混凝土砌块墙抹灰后出现细裂缝。", 3, 0, true, 0);
        question(6, "水泥储存多久会失效？", "仓库里有一批放了四个月的袋装水泥。", 5, 0, false, 0);
        answer(q1, 1, "可能是石膏掺量偏高或者气温低，建议复检凝结时间并检查外加剂是否过量。", false);
        answer(q1, 4, "也要看是否用了缓凝型减水剂，和水泥的适应性要先做试验。", false);
        answer(q2, 2, "参考：水泥360，砂780，石1050，水185，减水剂按说明掺量，先试配再调整。", false);
        answer(q3, 3, "选用防冻剂加早强剂，浇筑后覆盖保温，同条件试块达到临界强度前不得受冻。", false);
        Art a1 = article(1, "水泥进场检验要点", "水泥进场要查出厂合格证、复检安定性、凝结时间和强度，不同批次不得混用。");
        Art a2 = article(2, "混凝土裂缝的常见成因", "塑性收缩、温度应力、干缩和荷载都会引起裂缝，养护是关键。");
        comment(a1, 5, "很实用，谢谢王工！");
        comment(a1, 6, "安定性不合格的水泥怎么处理？");
        comment(a2, 7, "养护要保湿多少天？");
        now = 0;
    }

    private static String html(String title, String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
    }

    private static byte[] png(int rgb) {
        BufferedImage im = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++) im.setRGB(i % 8, i / 8, rgb & 0xffffff);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try { ImageIO.write(im, "png", o); } catch (IOException e) { throw new RuntimeException(e); }
        return o.toByteArray();
    }

    private long time() { return now == 0 ? System.currentTimeMillis() : (now += 3600000); }

    private U newUser(String name) {
        U u = new U();
        u.uid = users.size() + 1;
        u.name = name;
        u.credit = 100;
        users.put(u.uid, u);
        files.put("avatar" + u.uid + ".png", png(0x5588aa + u.uid * 0x112233));
        return u;
    }

    private void expert(String name, int credit, String company, String intro, Integer... cats) {
        U u = newUser(name);
        u.expert = true; u.credit = credit; u.company = company; u.intro = intro;
        u.cats.addAll(Arrays.asList(cats));
    }

    private Q question(int uid, String title, String desc, int cid, int reward, boolean hidden, int expertid) {
        Q q = new Q();
        q.id = qs.size() + 1; q.n = ++seq; q.t = time(); q.uid = uid; q.title = title; q.desc = desc; q.cid = cid;
        q.reward = reward; q.hidden = hidden; q.expertid = expertid; q.priv = expertid > 0;
        qs.add(q);
        return q;
    }

    private A answer(Q q, int uid, String content, boolean append) {
        A a = new A();
        a.id = as.size() + 1; a.n = ++seq; a.t = time(); a.qid = q.id; a.uid = uid; a.content = content; a.append = append;
        as.add(a);
        return a;
    }

    private Art article(int uid, String title, String content) {
        Art a = new Art();
        a.id = arts.size() + 1; a.n = ++seq; a.t = time(); a.uid = uid; a.title = title; a.content = content;
        arts.add(a);
        return a;
    }

    private C comment(Art a, int uid, String content) {
        C c = new C();
        c.id = cs.size() + 1; c.t = time(); c.aid = a.id; c.uid = uid; c.content = content;
        cs.add(c);
        return c;
    }

    private void message(int uid, int type, int docid, String title, String content) {
        M m = new M();
        m.id = ++msgId; m.t = time(); m.uid = uid; m.type = type; m.docid = docid; m.title = title; m.content = content;
        ms.add(m);
    }

    // ---- HTTP
    private synchronized void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath().substring(4), type = "application/json; charset=utf-8";
        byte[] out;
        if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
            out = files.get(path.substring(7));
            type = path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") || path.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        } else if (path.startsWith("/") && pages.containsKey(path.substring(1))) {
            out = pages.get(path.substring(1)).getBytes(U8);
            type = "text/html; charset=utf-8";
        } else if (path.equals("/api/") || path.equals("/api")) {
            out = gson.toJson(api(x)).getBytes(U8);
            x.getResponseHeaders().add("Cache-Control", "no-store");
            if (setCookie != null) x.getResponseHeaders().add("Set-Cookie", setCookie);
        } else {
            out = "not found".getBytes(U8);
            x.sendResponseHeaders(404, out.length);
            x.getResponseBody().write(out);
            x.close();
            return;
        }
        x.getResponseHeaders().add("Content-Type", type);
        x.sendResponseHeaders(200, out.length);
        OutputStream o = x.getResponseBody();
        o.write(out);
        o.close();
    }

    private Map<String, Object> api(HttpExchange x) throws IOException {
        p = new HashMap<>(); parts = new HashMap<>(); fileNames = new HashMap<>(); ex = new LinkedHashMap<>(); setCookie = null;
        form(x.getRequestURI().getRawQuery());
        byte[] in = readAll(x.getRequestBody());
        String ct = x.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.startsWith("multipart/")) multipart(in, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""));
        else if (in.length > 0) form(new String(in, U8));
        sid = null;
        String cookie = x.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) for (String c : cookie.split(";\\s*")) if (c.startsWith("sid=")) sid = c.substring(4);
        me = sid == null || !sessions.containsKey(sid) ? null : users.get(sessions.get(sid));
        Map<String, Object> r;
        try {
            r = m("code", 200, "msg", "ok", "data", call(s("act") + "/" + s("op")));
        } catch (Err e) {
            r = m("code", e.code, "msg", e.getMessage());
        } catch (RuntimeException e) {
            r = m("code", 400, "msg", "参数错误：" + e);
        }
        r.putAll(ex);
        return r;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
        return o.toByteArray();
    }

    private void form(String s) throws IOException {
        if (s == null) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    private void multipart(byte[] in, String boundary) {
        for (String part : new String(in, L1).split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), body = part.substring(h + 4);
            if (body.endsWith("\r\n")) body = body.substring(0, body.length() - 2);
            Matcher n = NAME.matcher(head), f = FILE.matcher(head);
            if (!n.find()) continue;
            if (f.find()) { parts.put(n.group(1), body.getBytes(L1)); fileNames.put(n.group(1), f.group(1)); }
            else p.put(n.group(1), new String(body.getBytes(L1), U8));
        }
    }

    private String s(String k) { String v = p.get(k); return v == null ? "" : v; }

    private int i(String k) { String v = s(k).trim(); return v.isEmpty() ? 0 : Integer.parseInt(v); }

    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    private U need() {
        if (me == null) throw new Err(401, "请先登录");
        return me;
    }

    private U user(int uid) {
        U u = users.get(uid);
        if (u == null) throw new Err(404, "用户不存在");
        return u;
    }

    private Q q(int id) {
        if (id < 1 || id > qs.size()) throw new Err(404, "问题不存在");
        return qs.get(id - 1);
    }

    private String store(String part) {
        byte[] b = parts.get(part);
        if (b == null) throw new Err(400, "没有上传文件");
        String fn = fileNames.get(part), name = "up" + (++fileId) + (fn.lastIndexOf('.') >= 0 ? fn.substring(fn.lastIndexOf('.')) : "");
        files.put(name, b);
        return base + "/files/" + name;
    }

    private List<Object> page(List<?> all) {
        int from = (Math.max(1, i("page")) - 1) * PAGE;
        ex.put("hasmore", String.valueOf(from + PAGE < all.size()));
        return new ArrayList<Object>(all.subList(Math.min(from, all.size()), Math.min(from + PAGE, all.size())));
    }

    private static <T> List<T> newest(List<T> l) { List<T> r = new ArrayList<>(l); Collections.reverse(r); return r; }

    private Set<Integer> ids(String s) {
        Set<Integer> r = new LinkedHashSet<>();
        for (String v : s.split(",")) if (!v.trim().isEmpty()) r.add(Integer.parseInt(v.trim()));
        return r;
    }

    // ---- the calls
    private Object call(String k) {
        List<Object> l = new ArrayList<>();
        switch (k) {
            case "login/captcha": {
                String code = String.format("%06d", rnd.nextInt(1000000));
                codes.put(s("phone"), code);
                System.out.println("AskService SMS to " + s("phone") + ": code " + code);
                return "验证码已发送";
            }
            case "login/login": {
                String phone = s("phone");
                if (phone.isEmpty() || !s("code").equals(codes.get(phone))) throw new Err(400, "验证码错误");
                for (U u : users.values()) if (phone.equals(u.phone)) return signIn(u, "phone");
                U u = newUser("用户" + phone.substring(Math.max(0, phone.length() - 4)));
                u.phone = phone;
                return signIn(u, "phone");
            }
            case "login/wxlogin": {
                if (s("code").isEmpty()) throw new Err(400, "微信登录失败");
                for (U u : users.values()) if (s("code").equals(u.wx)) return signIn(u, "wechat");
                U u = newUser("微信用户" + (users.size() + 1));
                u.wx = s("code");
                return signIn(u, "wechat");
            }
            case "login/logout":
                if (sid != null) sessions.remove(sid);
                setCookie = "sid=; Path=/; Max-Age=0";
                return null;
            case "feed/ads":
                return Arrays.asList(m("image", base + "/files/banner1.png", "url", base + "/agreement.html"),
                        m("image", base + "/files/banner2.png", "url", base + "/notice.html"));
            case "feed/recommend": {
                List<Object[]> rows = new ArrayList<>();
                for (Q q : qs) if (!q.priv) rows.add(new Object[]{q.n, feed(q.n, q.title, q.desc, "question", q.id, q.cid, answers(q.id, false).size(), q.views, q.hidden ? 0 : q.uid)});
                for (A a : as) { Q q = q(a.qid); if (!q.priv) rows.add(new Object[]{a.n, feed(a.n, q.title, a.content, "answer", a.id, q.cid, 0, a.views, a.uid)}); }
                for (Art a : arts) rows.add(new Object[]{a.n, feed(a.n, a.title, a.content, "article", a.id, 0, comments(a.id).size(), a.views, a.uid)});
                rows.sort((a, b) -> (Integer) b[0] - (Integer) a[0]);
                int off = Math.max(0, i("offset"));
                ex.put("hasmore", String.valueOf(off + PAGE < rows.size()));
                for (Object[] r : rows.subList(Math.min(off, rows.size()), Math.min(off + PAGE, rows.size()))) l.add(r[1]);
                return l;
            }
            case "question/category":
            case "expert/category":
                for (int c = 1; c <= catNames.length; c++) l.add(m("id", c, "name", catNames[c - 1], "image", base + "/files/cat" + c + ".png"));
                return l;
            case "question/list": {
                String cid = s("cid");
                for (Q q : newest(qs)) if (!q.priv && (cid.equals("newest") || (cid.equals("reward") ? q.reward > 0 : String.valueOf(q.cid).equals(cid)))) l.add(question(q));
                return page(l);
            }
            case "question/detail": {
                Q q = q(i("id"));
                q.views++;
                return question(q);
            }
            case "question/answerlist":
                for (A a : answers(q(i("qid")).id, true)) l.add(listed(a));
                return page(l);
            case "question/solve":
                need();
                q(i("qid")).solved = true;
                return null;
            case "upload/upImage":
            case "question/upImage":
                return store("file");
            case "question/search":
                for (Q q : newest(qs)) if (!q.priv && !s("keyword").isEmpty() && (q.title.contains(s("keyword")) || q.desc.contains(s("keyword")))) l.add(question(q));
                return page(l);
            case "question/save": {
                need();
                int reward = Math.max(0, i("reward")), expertid = i("expertid"), cid = i("cid");
                if (reward > me.credit) throw new Err(400, "积分不足，当前积分" + me.credit);
                boolean priv = "private".equals(s("qtype")) && expertid > 0;
                if (priv) user(expertid);
                if (cid == 0 && priv && !users.get(expertid).cats.isEmpty()) cid = users.get(expertid).cats.get(0);
                me.credit -= reward;
                Q q = question(me.uid, s("title"), s("description"), cid, reward, "1".equals(s("hidden")), priv ? expertid : 0);
                for (int uid : ids(s("invite"))) if (users.containsKey(uid)) message(uid, 1, q.id, "邀请回答", (q.hidden ? "有用户" : me.name) + "邀请您回答：" + q.title);
                if (priv) message(expertid, 4, q.id, "新的咨询", me.name + "向您提问：" + q.title);
                return q.id;
            }
            case "answer/detail": {
                A a = a(i("id"));
                a.views++;
                return answer(a);
            }
            case "answer/adopt": {
                need();
                Q q = q(i("qid"));
                A a = a(i("aid"));
                if (q.uid != me.uid) throw new Err(403, "只有提问者可以采纳");
                if (q.solved) throw new Err(400, "问题已解决");
                a.adopted = true;
                q.solved = true;
                user(a.uid).credit += q.reward;
                message(a.uid, 3, q.id, "回答被采纳", "您在“" + q.title + "”的回答被采纳" + (q.reward > 0 ? "，获得" + q.reward + "积分" : ""));
                return null;
            }
            case "answer/save": {
                need();
                Q q = q(i("qid"));
                A a = answer(q, me.uid, "", q.priv && q.uid == me.uid);
                if ("voice".equals(s("type"))) { a.voiceUrl = store("file"); a.voiceTime = i("voicetime"); }
                else a.content = s("content");
                if (me.uid != q.uid) message(q.uid, q.priv ? 4 : 2, q.id, "新的回答", me.name + "回答了您的问题：" + q.title);
                else if (q.priv) message(q.expertid, 4, q.id, "新的追问", me.name + "追问了：" + q.title);
                return a.id;
            }
            case "article/detail": {
                Art a = art(i("id"));
                a.views++;
                return article(a);
            }
            case "article/getComments":
                for (C c : newest(comments(art(i("id")).id))) l.add(comment(c));
                return page(l);
            case "article/postComment":
                need();
                return comment(comment(art(i("id")), me.uid, s("content")));
            case "expert/top": {
                List<U> e = experts();
                e.sort((a, b) -> b.credit - a.credit);
                for (U u : e.subList(0, Math.min(10, e.size()))) l.add(user(u));
                return l;
            }
            case "expert/list":
                if (s("cid").equals("following")) for (int uid : need().follows) l.add(user(users.get(uid)));
                else for (U u : experts()) if (u.cats.contains(i("cid"))) l.add(user(u));
                return page(l);
            case "expert/search":
                for (U u : experts()) if (!s("keyword").isEmpty() && (u.name + "\n" + u.company + "\n" + cats(u)).contains(s("keyword"))) l.add(user(u));
                return page(l);
            case "expert/questionlist":
                for (Q q : newest(qs)) if (q.priv && q.expertid == i("expertid")) l.add(question(q));
                ex.put("total", String.valueOf(l.size()));
                return page(l);
            case "user/userinfo":
                return user(i("uid") == 0 ? need() : user(i("uid")));
            case "user/credit":
                return need().credit;
            case "user/questions": {
                int uid = i("uid") == 0 ? need().uid : i("uid");
                boolean own = me != null && me.uid == uid;
                for (Q q : newest(qs)) if (q.uid == uid && q.priv == "private".equals(s("type")) && (own || !q.hidden)) l.add(question(q));
                return page(l);
            }
            case "user/answers": {
                int uid = i("uid") == 0 ? need().uid : i("uid");
                for (A a : newest(as)) if (a.uid == uid && !a.append) l.add(listed(a));
                return page(l);
            }
            case "user/followings":
                for (int uid : (i("uid") == 0 ? need() : user(i("uid"))).follows) l.add(user(users.get(uid)));
                return page(l);
            case "user/checkFollowed":
                return need().follows.contains(i("uid")) ? 1 : 0;
            case "user/follow": {
                U u = user(i("uid"));
                if (u.uid == need().uid) throw new Err(400, "不能关注自己");
                if (me.follows.add(u.uid)) message(u.uid, 0, me.uid, "新的关注", me.name + "关注了您");
                return null;
            }
            case "user/unfollow":
                need().follows.remove(i("uid"));
                return null;
            case "user/checkLogin":
                need();
                return null;
            case "user/category":
                for (int c : need().cats) l.add(m("uid", me.uid, "cid", c, "categoryname", catNames[c - 1]));
                return l;
            case "user/modifyUsername":
                need().name = s("username");
                return null;
            case "user/modifyCompany":
                need().company = s("company");
                return null;
            case "user/modifyIntro":
                need().intro = s("introduction");
                return null;
            case "user/modifyAvatar":
                need();
                if (!parts.containsKey("image")) throw new Err(400, "没有上传图片");
                files.put("avatar" + me.uid + ".png", parts.get("image"));
                return null;
            case "user/modifyCategory": {
                need().cats.clear();
                for (int c : ids(s("cid"))) if (c >= 1 && c <= catNames.length) me.cats.add(c);
                return null;
            }
            case "message/list":
                need();
                for (M m : newest(ms)) if (m.uid == me.uid) {
                    l.add(m("id", m.id, "title", m.title, "content", m.content, "type", m.type, "docid", m.docid, "time", fmt(m.t), "status", m.status));
                    m.status = 2;
                }
                return l;
            case "message/unread": {
                int n = 0;
                need();
                for (M m : ms) if (m.uid == me.uid && m.status == 1) n++;
                return n;
            }
            case "message/delete":
                need();
                ms.removeIf(m -> m.id == i("id") && m.uid == me.uid);
                return null;
            case "feedback/save":
                feedback.add(new String[]{s("content"), s("contact"), me == null ? "0" : String.valueOf(me.uid)});
                System.out.println("AskService feedback: " + s("content") + " / " + s("contact"));
                return null;
            default:
                throw new Err(404, "未知接口：" + k);
        }
    }

    private Map<String, Object> signIn(U u, String how) {
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, u.uid);
        setCookie = "sid=" + id + "; Path=/; Max-Age=2592000";
        return m("sid", id, "uid", u.uid, "auth", how);
    }

    private A a(int id) {
        if (id < 1 || id > as.size()) throw new Err(404, "回答不存在");
        return as.get(id - 1);
    }

    private Art art(int id) {
        if (id < 1 || id > arts.size()) throw new Err(404, "文章不存在");
        return arts.get(id - 1);
    }

    private List<A> answers(int qid, boolean withAppends) {
        List<A> r = new ArrayList<>();
        for (A a : as) if (a.qid == qid && (withAppends || !a.append)) r.add(a);
        return r;
    }

    private List<C> comments(int aid) {
        List<C> r = new ArrayList<>();
        for (C c : cs) if (c.aid == aid) r.add(c);
        return r;
    }

    private List<U> experts() {
        List<U> r = new ArrayList<>();
        for (U u : users.values()) if (u.expert) r.add(u);
        return r;
    }

    private String cats(U u) {
        StringBuilder b = new StringBuilder();
        for (int c : u.cats) b.append(b.length() > 0 ? "、" : "").append(catNames[c - 1]);
        return b.toString();
    }

    private static String fmt(long t) { return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(t)); }

    private static String excerpt(String text) {
        String s = text == null ? "" : text.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").trim();
        return s.length() > 50 ? s.substring(0, 50) + "..." : s;
    }

    private String cat(int cid) { return cid >= 1 && cid <= catNames.length ? catNames[cid - 1] : ""; }

    // ---- JSON shapes
    private Map<String, Object> author(int uid) {
        if (uid == 0 || !users.containsKey(uid)) return m("uid", 0, "name", "匿名用户", "avatar", base + "/files/anon.png", "isFollowed", false);
        return m("uid", uid, "name", users.get(uid).name, "avatar", base + "/files/avatar" + uid + ".png", "isFollowed", me != null && me.follows.contains(uid));
    }

    private Map<String, Object> user(U u) {
        int questions = 0, answers = 0, followers = 0, asks = 0;
        for (Q q : qs) { if (q.uid == u.uid) questions++; if (q.priv && q.expertid == u.uid) asks++; }
        for (A a : as) if (a.uid == u.uid && !a.append) answers++;
        for (U o : users.values()) if (o.follows.contains(u.uid)) followers++;
        return m("uid", u.uid, "username", u.name, "avatar", base + "/files/avatar" + u.uid + ".png", "credit", u.credit,
                "questions", questions, "answers", answers, "attentions", u.follows.size(), "followers", followers, "asks", asks,
                "category", cats(u), "company", u.company, "introduction", u.intro, "is_expert", u.expert);
    }

    private Map<String, Object> question(Q q) {
        return m("id", q.id, "title", q.title, "excerpt", excerpt(q.desc), "description", q.desc, "reward", q.reward,
                "category", cat(q.cid), "time", fmt(q.t), "answers", answers(q.id, false).size(), "views", q.views,
                "askuid", q.uid, "solved", q.solved, "author", author(q.priv ? q.expertid : q.hidden ? 0 : q.uid));
    }

    private Map<String, Object> answer(A a) {
        return m("id", a.id, "qid", a.qid, "title", q(a.qid).title, "content", a.content, "time", fmt(a.t), "views", a.views,
                "is_adopted", a.adopted, "author", author(a.uid), "voice_time", a.voiceTime, "voice_url", a.voiceUrl, "append", a.append);
    }

    /** An answer in a list: the lists show content in a TextView, so it goes as plain text. */
    private Map<String, Object> listed(A a) {
        Map<String, Object> r = answer(a);
        r.put("content", plain(a.content));
        return r;
    }

    /** Tags dropped, line breaks kept, entities decoded. */
    private static String plain(String html) {
        if (html == null) return null;
        Matcher m = Pattern.compile("&#(x?)([0-9a-fA-F]+);").matcher(html.replaceAll("(?i)<br\\s*/?>|</p>", "\n")
                .replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\""));
        StringBuffer b = new StringBuffer();
        while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(new String(Character.toChars(Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16)))));
        return m.appendTail(b).toString().replace("&amp;", "&").trim();
    }

    private Map<String, Object> article(Art a) {
        return m("id", a.id, "title", a.title, "content", a.content, "time", fmt(a.t), "comments", comments(a.id).size(),
                "views", a.views, "author", author(a.uid));
    }

    private Map<String, Object> comment(C c) {
        return m("id", c.id, "content", c.content, "time", fmt(c.t), "comments", 0, "author", users.get(c.uid).name,
                "authorid", c.uid, "avatar", base + "/files/avatar" + c.uid + ".png");
    }

    private Map<String, Object> feed(int id, String title, String text, String type, int docId, int cid, int comments, int views, int uid) {
        Matcher img = Pattern.compile("<img[^>]*src=\"([^\"]*)\"").matcher(text == null ? "" : text);
        return m("id", id, "title", title, "excerpt", excerpt(text), "type", type, "doc_id", docId, "image", img.find() ? img.group(1) : null,
                "category", type.equals("article") ? "文章" : cat(cid), "comments", comments, "views", views, "author", author(uid));
    }
}
