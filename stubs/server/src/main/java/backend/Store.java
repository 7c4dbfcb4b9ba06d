/* Part of the stand-in for the app's own backend (not the real service): the in-memory data and the rules the handlers share. */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Store {

	static final class User {
		int id, height, weight, score, giftCharm;
		String nickname, pswd = "", sex = "", signature = "", icon = "", homebg = "", regsrc = "", sign;
		long mktime;
		boolean nickChanged, showAddress = true;
		String lastOpenDay = "";
	}

	static final class Pic {
		int id, owner, width, height, views;
		String small, big, desc, pictype, province, city, area, address, applytype, cause = "";
		/** "pending" (not reviewed yet), "public" (搭配秀), "xianguang" (自拍秀), "userhome", "private". */
		String status;
		/** Fan-circle-only photo. */
		boolean circle, showAddr;
		/** 0 shown, 1 hidden by a moderator, 2 deleted by the owner. */
		int state;
		long mktime;
	}

	/** A comment (root 0) or a reply (root = the top-level comment); both share one id space. */
	static final class Comment {
		int id, pic, user, root, parent, replyTo, cmttype;
		String content;
		long mktime;
		boolean hidden;
	}

	static final class Like {
		int id, user, pic;
		long mktime;
		boolean fresh = true;
	}

	static final class Follow {
		int id, from, to;
		long mktime;
	}

	static final class FollowLog {
		int id, from, to;
		String type;
	}

	static final class Fav {
		int id, user, pic;
	}

	static final class Gift {
		int id, price;
		String name, unit, icon;
		boolean both;
	}

	static final class GiftSend {
		int from, to, pic, points;
		long mktime;
	}

	/** A fan-circle notice or guestbook entry. */
	static final class Post {
		int id, owner, author;
		String content;
		long mktime;
		boolean hidden;
	}

	/** A reply under a notice or a guestbook entry; parentReply 0 = a direct reply. */
	static final class Reply {
		int id, post, parentReply, author, parentUser;
		String content;
		long mktime;
		boolean hidden;
	}

	/** One public message ("消息") between two users. */
	static final class PubMsg {
		int id, msgid, type, mk, recv, pic, root, parentId, parentUser;
		String content, picurl = "", parentNick = "", parentContent = "";
		long mktime;
		boolean read;
	}

	static final class PrivMsg {
		int id, from, to;
		String content;
		long mktime;
		boolean read;
	}

	/** A row of a user's conversation list; its id grows on every change (the sync cursor). */
	static final class Conv {
		int id, owner, partner, type, recv, unread;
		String last = "";
		long time;
	}

	static final class Activity {
		int id;
		String title, text;
	}

	static final ZoneId ZONE = ZoneId.systemDefault();
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZONE);
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZONE);
	static final String[] LEVEL_BANDS = { "见习衣友", "时尚新秀", "搭配达人", "潮流先锋", "潮流先锋", "时尚名人", "时尚名人", "穿衣大师",
			"穿衣大师", "穿衣大师" };
	static final int DAPEI_PER_DAY = 3, ZIPAI_PER_DAY = 3, PICS_PER_DAY = 20, NOTICE_MAX = 2;

	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<Integer, Pic> pics = new LinkedHashMap<Integer, Pic>();
	final Map<Integer, Comment> comments = new LinkedHashMap<Integer, Comment>();
	final List<Like> likes = new ArrayList<Like>();
	final List<Follow> follows = new ArrayList<Follow>();
	final List<FollowLog> followLog = new ArrayList<FollowLog>();
	final List<Fav> favs = new ArrayList<Fav>();
	final Map<Integer, String> tags = new LinkedHashMap<Integer, String>();
	/** picture id -> (tag id -> count). */
	final Map<Integer, Map<Integer, Integer>> picTags = new HashMap<Integer, Map<Integer, Integer>>();
	final Map<Integer, Gift> gifts = new LinkedHashMap<Integer, Gift>();
	final List<GiftSend> giftSends = new ArrayList<GiftSend>();
	final Map<Integer, Post> notices = new LinkedHashMap<Integer, Post>();
	final Map<Integer, Post> liuyans = new LinkedHashMap<Integer, Post>();
	final Map<Integer, Reply> noticeReplies = new LinkedHashMap<Integer, Reply>();
	final Map<Integer, Reply> liuyanReplies = new LinkedHashMap<Integer, Reply>();
	final List<PubMsg> pubMsgs = new ArrayList<PubMsg>();
	final Map<Integer, PrivMsg> privMsgs = new LinkedHashMap<Integer, PrivMsg>();
	final Map<String, Conv> convs = new LinkedHashMap<String, Conv>();
	/** Open-log rows: user id and time. */
	final List<long[]> opens = new ArrayList<long[]>();
	final List<String> openTexts = new ArrayList<String>();
	final List<String[]> suggestions = new ArrayList<String[]>();
	final Map<Integer, Activity> activities = new LinkedHashMap<Integer, Activity>();
	final Map<String, Integer> regions = new HashMap<String, Integer>();
	final Set<Integer> admins = new LinkedHashSet<Integer>();
	/** "user:pic" pairs of pictures a user has opened. */
	final Set<String> views = new HashSet<String>();
	String filterWords = "fuck,shit,傻逼,操你妈", filterVersion = "2", tagVersion = "1";
	int versionCode = 1;
	String versionName = "1.0", updateType = "2", updateContent = "";

	final Path dir;
	private final Map<String, Integer> seq = new HashMap<String, Integer>();

	Store() throws IOException {
		dir = Files.createTempDirectory("chuanba-backend");
		String[] tagNames = { "韩风", "甜美", "街头", "复古", "简约", "日系", "欧美", "学院", "职场", "森女", "运动", "休闲", "优雅", "混搭", "民族",
				"朋克" };
		for (String t : tagNames)
			tags.put(next("tag"), t);
		Object[][] giftRows = { { "玫瑰", "朵", 5, false }, { "巧克力", "块", 10, false }, { "香水", "瓶", 30, false },
				{ "拥抱", "个", 20, true }, { "钻戒", "枚", 100, true } };
		int[] colors = { 0xe75033, 0x8b4513, 0x9b59b6, 0xf39c12, 0x3498db };
		for (int i = 0; i < giftRows.length; i++) {
			Gift g = new Gift();
			g.id = next("gift");
			g.name = (String) giftRows[i][0];
			g.unit = (String) giftRows[i][1];
			g.price = (Integer) giftRows[i][2];
			g.both = (Boolean) giftRows[i][3];
			g.icon = "gift/" + g.id + ".png";
			write(g.icon, png(48, 48, colors[i]));
			gifts.put(g.id, g);
		}
		String[][] acts = { { "春季搭配大赛", "晒出你的春季搭配，点赞最多的衣友获得积分奖励。" }, { "自拍秀达人招募", "申请自拍秀，通过审核即可登上自拍秀专区。" } };
		int[] actColors = { 0x2e86c1, 0x28b463 };
		for (int i = 0; i < acts.length; i++) {
			Activity a = new Activity();
			a.id = next("activity");
			a.title = acts[i][0];
			a.text = acts[i][1];
			write("act/" + a.id + ".png", png(320, 100, actColors[i]));
			activities.put(a.id, a);
		}
	}

	int next(String kind) {
		Integer v = seq.get(kind);
		int n = v == null ? 1 : v + 1;
		seq.put(kind, n);
		return n;
	}

	static long now() {
		return Instant.now().toEpochMilli();
	}

	static String time(long ms) {
		return TIME.format(Instant.ofEpochMilli(ms));
	}

	static String day(long ms) {
		return DAY.format(Instant.ofEpochMilli(ms));
	}

	// ---- users, levels, relations ----

	User newUser(int id) {
		User u = new User();
		u.id = id;
		u.nickname = "衣友" + id;
		u.sign = UUID.randomUUID().toString().replace("-", "");
		u.mktime = now();
		users.put(id, u);
		return u;
	}

	int nextUserId() {
		int max = 15;
		for (int id : users.keySet())
			max = Math.max(max, id);
		return max + 1;
	}

	User userByNick(String nick) {
		for (User u : users.values())
			if (u.nickname.equals(nick))
				return u;
		return null;
	}

	static boolean staff(int id) {
		return id >= 1 && id <= 15;
	}

	boolean admin(int id) {
		return staff(id) || admins.contains(id);
	}

	/** Score needed for a level: 5 * level^2 (levels 0..99). */
	static int levelScore(int level) {
		return 5 * level * level;
	}

	static int level(int score) {
		int l = 0;
		while (l < 99 && levelScore(l + 1) <= score)
			l++;
		return l;
	}

	static String levelName(int level) {
		return LEVEL_BANDS[Math.min(9, Math.max(0, level) / 10)];
	}

	boolean follows(int from, int to) {
		return findFollow(from, to) != null;
	}

	Follow findFollow(int from, int to) {
		for (Follow f : follows)
			if (f.from == from && f.to == to)
				return f;
		return null;
	}

	boolean mutual(int a, int b) {
		return follows(a, b) && follows(b, a);
	}

	int fans(int uid) {
		int n = 0;
		for (Follow f : follows)
			if (f.to == uid)
				n++;
		return n;
	}

	int following(int uid) {
		int n = 0;
		for (Follow f : follows)
			if (f.from == uid)
				n++;
		return n;
	}

	boolean canEnterCircle(int viewer, int owner) {
		return viewer == owner || staff(viewer) || staff(owner) || follows(viewer, owner);
	}

	/** Likes on the user's pictures plus the points of gifts received. */
	int charm(int uid) {
		int n = 0;
		for (Like l : likes) {
			Pic p = pics.get(l.pic);
			if (p != null && p.owner == uid && p.state == 0)
				n++;
		}
		User u = users.get(uid);
		return n + (u == null ? 0 : u.giftCharm);
	}

	int likesReceived(int uid) {
		int n = 0;
		for (Like l : likes) {
			Pic p = pics.get(l.pic);
			if (p != null && p.owner == uid && p.state == 0)
				n++;
		}
		return n;
	}

	int commentsReceived(int uid) {
		int n = 0;
		for (Comment c : comments.values()) {
			Pic p = pics.get(c.pic);
			if (visible(c) && p != null && p.owner == uid && p.state == 0 && c.user != uid)
				n++;
		}
		return n;
	}

	// ---- pictures ----

	/** Seen by anyone: not hidden or deleted, not circle-only, not private. */
	static boolean open(Pic p) {
		return p.state == 0 && !p.circle && !"private".equals(p.status);
	}

	/** In the newest / nearby lists: open, and not moved to the personal page only. */
	static boolean inNewest(Pic p) {
		return open(p) && !"userhome".equals(p.status);
	}

	boolean canSee(Pic p, int viewer) {
		if (p.state == 2)
			return false;
		if (p.state == 1)
			return admin(viewer);
		if (p.owner == viewer || admin(viewer))
			return true;
		if ("private".equals(p.status))
			return false;
		return !p.circle || canEnterCircle(viewer, p.owner);
	}

	int showLevel(Pic p) {
		if (p.circle)
			return 4;
		String[] order = { "pending", "public", "xianguang", "userhome" };
		for (int i = 0; i < order.length; i++)
			if (order[i].equals(p.status))
				return i;
		return 5;
	}

	int zanNum(int pic) {
		int n = 0;
		for (Like l : likes)
			if (l.pic == pic)
				n++;
		return n;
	}

	Like findLike(int user, int pic) {
		for (Like l : likes)
			if (l.user == user && l.pic == pic)
				return l;
		return null;
	}

	/** Not hidden, and not under a hidden top-level comment. */
	boolean visible(Comment c) {
		Comment root = c.root == 0 ? null : comments.get(c.root);
		return !c.hidden && (root == null || !root.hidden);
	}

	int commentNum(int pic) {
		int n = 0;
		for (Comment c : comments.values())
			if (c.pic == pic && visible(c))
				n++;
		return n;
	}

	Fav findFav(int user, int pic) {
		for (Fav f : favs)
			if (f.user == user && f.pic == pic)
				return f;
		return null;
	}

	int favNum(int pic) {
		int n = 0;
		for (Fav f : favs)
			if (f.pic == pic)
				n++;
		return n;
	}

	int region(String key) {
		Integer code = regions.get(key);
		if (code == null) {
			code = regions.size() + 1;
			regions.put(key, code);
		}
		return code;
	}

	// ---- messages ----

	/** Touches the owner's conversation row with a partner: a fresh (larger) id, last text and time. */
	Conv touch(int owner, int partner, int type, String text, long when, int recv, boolean unread) {
		String key = owner + ":" + partner + ":" + type;
		Conv c = convs.remove(key);
		if (c == null) {
			c = new Conv();
			c.owner = owner;
			c.partner = partner;
			c.type = type;
		}
		c.id = next("conv");
		c.last = text;
		c.time = when;
		c.recv = recv;
		if (unread)
			c.unread++;
		convs.put(key, c);
		return c;
	}

	Conv conv(int owner, int partner, int type) {
		return convs.get(owner + ":" + partner + ":" + type);
	}

	/** Stores a public message from mk to recv and updates both conversation rows; returns its id (0 if to oneself). */
	PubMsg pubMsg(int type, int msgid, int mk, int recv, int root, String content) {
		if (mk == recv || !users.containsKey(recv))
			return null;
		PubMsg m = new PubMsg();
		m.id = next("pubmsg");
		m.type = type;
		m.msgid = msgid;
		m.mk = mk;
		m.recv = recv;
		m.root = root;
		m.content = content;
		m.mktime = now();
		pubMsgs.add(m);
		String text = content.contains("]][[") ? content.substring(0, content.indexOf("]][[")) : content;
		touch(recv, mk, 1, text, m.mktime, recv, true);
		touch(mk, recv, 1, text, m.mktime, recv, false);
		return m;
	}

	static int idOf(PubMsg m) {
		return m == null ? 0 : m.id;
	}

	// ---- files ----

	void write(String rel, byte[] data) throws IOException {
		Path f = dir.resolve(rel);
		Files.createDirectories(f.getParent());
		Files.write(f, data);
	}

	/** Reads a file below the image folder, or null. */
	byte[] read(String rel) {
		try {
			Path f = dir.resolve(rel).normalize();
			if (!f.startsWith(dir) || !Files.isRegularFile(f))
				return null;
			return Files.readAllBytes(f);
		} catch (Exception e) {
			return null;
		}
	}

	/** Width and height of a JPEG or PNG, or {0, 0}. */
	static int[] size(byte[] b) {
		if (b.length > 24 && (b[0] & 0xff) == 0x89 && b[1] == 'P')
			return new int[] { int32(b, 16), int32(b, 20) };
		int i = 2;
		while (b.length > 1 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && i + 9 < b.length) {
			if ((b[i] & 0xff) != 0xff) {
				i++;
				continue;
			}
			int marker = b[i + 1] & 0xff;
			if (marker == 0xff) {
				i++;
				continue;
			}
			int len = ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
			if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc)
				return new int[] { ((b[i + 7] & 0xff) << 8) | (b[i + 8] & 0xff), ((b[i + 5] & 0xff) << 8) | (b[i + 6] & 0xff) };
			i += 2 + len;
		}
		return new int[] { 0, 0 };
	}

	private static int int32(byte[] b, int o) {
		return ((b[o] & 0xff) << 24) | ((b[o + 1] & 0xff) << 16) | ((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff);
	}

	/** A solid-colour PNG. */
	static byte[] png(int w, int h, int rgb) {
		try {
			byte[] raw = new byte[h * (1 + 3 * w)];
			for (int y = 0, k = 0; y < h; y++) {
				raw[k++] = 0;
				for (int x = 0; x < w; x++) {
					raw[k++] = (byte) (rgb >> 16);
					raw[k++] = (byte) (rgb >> 8);
					raw[k++] = (byte) rgb;
				}
			}
			Deflater d = new Deflater();
			d.setInput(raw);
			d.finish();
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			while (!d.finished())
				z.write(buf, 0, d.deflate(buf));
			d.end();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
			byte[] ihdr = { (byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w, (byte) (h >> 24), (byte) (h >> 16),
					(byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 };
			chunk(out, "IHDR", ihdr);
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		int n = data.length;
		out.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
		byte[] t = type.getBytes("US-ASCII");
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		out.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}
}
