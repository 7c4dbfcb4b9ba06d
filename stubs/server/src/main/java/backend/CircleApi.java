/* Part of the stand-in for the app's own backend (not the real service): fan circles with their notices, guestbook and hot list. */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.Json.Fail;
import backend.Store.Like;
import backend.Store.Pic;
import backend.Store.Post;
import backend.Store.PubMsg;
import backend.Store.Reply;
import backend.Store.User;

final class CircleApi extends Api {

	CircleApi(Store st) {
		super(st);
	}

	@Override
	Map<String, Object> call(String m, Req r) throws Exception {
		switch (m) {
		case "chuanba_getfensinoticelist": {
			User owner = user(r.i("userid"));
			List<Object> list = Json.a();
			for (Post n : posts(st.notices, owner.id))
				list.add(Json.o("id", n.id, "content", n.content, "mktime", Store.time(n.mktime), "replynum", replies(st.noticeReplies, n.id)
						.size(), "replylist", replies(st.noticeReplies, n.id)));
			return Json.ok("noticeinfo", Json.o("totalcount", list.size(), "noticemaxnum", Store.NOTICE_MAX, "noticelist", list));
		}
		case "chuanba_createfensinotice": {
			User u = me(r, "mkuserid");
			User owner = user(r.i("userid"));
			if (u.id != owner.id)
				return Json.fail("只有圈主才能发布公告");
			if (posts(st.notices, owner.id).size() >= Store.NOTICE_MAX)
				return Json.fail("公告数量已达最大限制，请先删除现有公告后在发布！");
			Post n = post(st.notices, "notice", owner.id, u.id, text(r, "content"));
			return Json.ok("msg", "发布成功", "noticeid", n.id);
		}
		case "chuanba_updatefensinoticeshowlevel": {
			User u = me(r, "userid");
			Post n = st.notices.get(r.i("noticeid"));
			if (n == null || n.hidden)
				return Json.fail("公告不存在");
			manage(u, n.owner);
			n.hidden = true;
			return Json.ok("msg", "删除成功");
		}
		case "chuanba_createnoticereply": {
			User u = me(r, "userid");
			Post n = st.notices.get(r.i("noticeid"));
			if (n == null || n.hidden)
				return Json.fail("公告不存在");
			return reply(st.noticeReplies, "noticereply", 6, n, null, u, text(r, "content"), "smsidtonoticereplyuserid");
		}
		case "chuanba_replynoticereply": {
			User u = me(r, "userid");
			Reply to = st.noticeReplies.get(r.i("replyid"));
			if (to == null || to.hidden || !st.notices.containsKey(to.post))
				return Json.fail("这条回复已经不在了");
			return reply(st.noticeReplies, "noticereply", 6, st.notices.get(to.post), to, u, text(r, "content"),
					"smsidtonoticereplyuserid");
		}
		case "chuanba_updatefensinoticereplyshowlevel":
			return hideReply(st.noticeReplies, st.notices, r);
		case "chuanba_getfensiliuyanlist": {
			User owner = user(r.i("userid"));
			int lastid = r.i("lastid"), last = 0;
			List<Object> list = Json.a();
			for (Post p : posts(st.liuyans, owner.id)) {
				if ((lastid > 0 && p.id >= lastid) || list.size() >= 10)
					continue;
				User a = st.users.get(p.author);
				list.add(Json.o("id", p.id, "content", p.content, "mkuserid", String.valueOf(p.author), "mkusernickname", nick(a),
						"mkusericon", a.icon, "mktime", Store.time(p.mktime), "replylist", replies(st.liuyanReplies, p.id)));
				last = p.id;
			}
			return Json.ok("liuyaninfo", Json.o("totalcount", list.size(), "lastid", last, "liuyanlist", list));
		}
		case "chuanba_createfensiliuyan": {
			User u = me(r, "mkuserid");
			User owner = user(r.i("userid"));
			enter(u, owner.id);
			Post p = post(st.liuyans, "liuyan", owner.id, u.id, text(r, "content"));
			PubMsg msg = st.pubMsg(7, p.id, u.id, owner.id, owner.id, p.content);
			return Json.ok("msg", "留言成功", "liuyanid", p.id, "smsidtoliuyanuserid", Store.idOf(msg), "mktime", Store.time(p.mktime));
		}
		case "chuanba_createliuyanreply": {
			User u = me(r, "userid");
			Post p = st.liuyans.get(r.i("liuyanid"));
			if (p == null || p.hidden)
				return Json.fail("这条留言已经不在了");
			return reply(st.liuyanReplies, "liuyanreply", 8, p, null, u, text(r, "content"), "smsidtoliuyanuserid");
		}
		case "chuanba_replyliuyanreply": {
			User u = me(r, "userid");
			Reply to = st.liuyanReplies.get(r.i("replyid"));
			if (to == null || to.hidden || !st.liuyans.containsKey(to.post))
				return Json.fail("这条回复已经不在了");
			return reply(st.liuyanReplies, "liuyanreply", 8, st.liuyans.get(to.post), to, u, text(r, "content"), "smsidtoreplyuserid");
		}
		case "chuanba_updatefensiliuyanshowlevel": {
			User u = me(r, "userid");
			Post p = st.liuyans.get(r.i("liuyanid"));
			if (p == null || p.hidden)
				return Json.fail("这条留言已经不在了");
			manage(u, p.owner);
			p.hidden = true;
			return Json.ok("msg", "删除成功");
		}
		case "chuanba_updatefensiliuyanreplyshowlevel":
			return hideReply(st.liuyanReplies, st.liuyans, r);
		case "chuanba_gethotfensiquanlistbyzannum": {
			List<int[]> hot = hot();
			int lastid = r.i("lastid"), last = 0;
			List<Object> list = Json.a();
			for (int i = 0; i < hot.size(); i++) {
				if (i + 1 <= lastid || list.size() >= 20)
					continue;
				User o = st.users.get(hot.get(i)[0]);
				list.add(Json.o("id", i + 1, "userid", String.valueOf(o.id), "nickname", o.nickname, "sex", o.sex, "signature", o.signature,
						"iconpic", o.icon, "zannum", String.valueOf(hot.get(i)[1])));
				last = i + 1;
			}
			Map<String, Object> res = Json.ok("userinfo", Json.o("totalcount", hot.size(), "lastid", last, "userlist", list));
			if (list.isEmpty())
				res.put("msg", lastid > 0 ? "已全部加载" : "还没有热门粉丝圈，快去上传圈内专享照片吧");
			return res;
		}
		case "chuanba_gethotfensiquanlistbyzannumtopsize":
		case "chuanba_gethotfensiquanlisttopsize": {
			List<Object> list = Json.a();
			for (int[] h : hot())
				if (list.size() < 10)
					list.add(Json.o("userid", String.valueOf(h[0]), "iconpic", st.users.get(h[0]).icon));
			return Json.ok("userinfo", Json.o("userlist", list));
		}
		default:
			return null;
		}
	}

	/** Visible posts of a circle, newest first. */
	private List<Post> posts(Map<Integer, Post> all, int owner) {
		List<Post> out = new ArrayList<Post>();
		for (Post p : all.values())
			if (p.owner == owner && !p.hidden)
				out.add(0, p);
		return out;
	}

	private Post post(Map<Integer, Post> all, String kind, int owner, int author, String content) {
		Post p = new Post();
		p.id = st.next(kind);
		p.owner = owner;
		p.author = author;
		p.content = content;
		p.mktime = Store.now();
		all.put(p.id, p);
		return p;
	}

	/** Visible replies under a post, oldest first, in the shape both reply lists use. */
	private List<Object> replies(Map<Integer, Reply> all, int post) {
		List<Object> list = Json.a();
		for (Reply x : all.values())
			if (x.post == post && !x.hidden) {
				User a = st.users.get(x.author);
				list.add(Json.o("id", x.id, "content", x.content, "parentuserid", x.parentReply == 0 ? "" : String.valueOf(x.parentUser),
						"parentnickname", x.parentReply == 0 ? "" : nick(st.users.get(x.parentUser)), "mkuserid", String.valueOf(x.author),
						"mkusernickname", nick(a), "mkusericon", a.icon, "mktime", Store.time(x.mktime)));
			}
		return list;
	}

	private Map<String, Object> reply(Map<Integer, Reply> all, String kind, int type, Post p, Reply to, User u, String content,
			String smsKey) {
		enter(u, p.owner);
		Reply x = new Reply();
		x.id = st.next(kind);
		x.post = p.id;
		x.author = u.id;
		x.parentReply = to == null ? 0 : to.id;
		x.parentUser = to == null ? p.author : to.author;
		x.content = content;
		x.mktime = Store.now();
		all.put(x.id, x);
		PubMsg msg = st.pubMsg(type, x.id, u.id, x.parentUser, p.owner, content);
		if (msg != null) {
			msg.parentId = to == null ? p.id : to.id;
			msg.parentUser = x.parentUser;
			msg.parentNick = nick(st.users.get(x.parentUser));
			msg.parentContent = to == null ? p.content : to.content;
		}
		String parentUser = to == null ? "" : String.valueOf(to.author);
		return Json.ok("msg", "回复成功", "replyid", x.id, "parentuserid", parentUser, "parentnickname",
				to == null ? "" : nick(st.users.get(to.author)), smsKey, Store.idOf(msg), "mktime", Store.time(x.mktime));
	}

	private Map<String, Object> hideReply(Map<Integer, Reply> all, Map<Integer, Post> posts, Req r) {
		User u = me(r, "userid");
		Reply x = all.get(r.i("replyid"));
		if (x == null || x.hidden || !posts.containsKey(x.post))
			return Json.fail("这条回复已经不在了");
		manage(u, posts.get(x.post).owner);
		x.hidden = true;
		return Json.ok("msg", "删除成功");
	}

	/** Only the circle owner, staff and admins may delete in a circle. */
	private void manage(User u, int owner) {
		if (u.id != owner && !st.admin(u.id))
			throw new Fail("只有圈主才能删除");
	}

	private void enter(User u, int owner) {
		if (!st.canEnterCircle(u.id, owner))
			throw new Fail("需要关注圈主才能进入粉丝圈");
	}

	/** Circle owners with visible circle-only photos, by likes on those photos (then id): {owner, likes}. */
	private List<int[]> hot() {
		final Map<Integer, Integer> zan = new LinkedHashMap<Integer, Integer>();
		for (Pic p : st.pics.values())
			if (p.circle && p.state == 0 && !zan.containsKey(p.owner))
				zan.put(p.owner, 0);
		for (Like l : st.likes) {
			Pic p = st.pics.get(l.pic);
			if (p.circle && p.state == 0)
				zan.put(p.owner, zan.get(p.owner) + 1);
		}
		List<int[]> out = new ArrayList<int[]>();
		for (Map.Entry<Integer, Integer> e : zan.entrySet())
			out.add(new int[] { e.getKey(), e.getValue() });
		out.sort((a, b) -> a[1] != b[1] ? b[1] - a[1] : a[0] - b[0]);
		return out;
	}
}
