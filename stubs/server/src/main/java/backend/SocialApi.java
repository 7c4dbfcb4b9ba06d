/* Part of the stand-in for the app's own backend (not the real service): comments, likes, follows, favorites and gifts. */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.Json.Fail;
import backend.Store.Comment;
import backend.Store.Conv;
import backend.Store.Fav;
import backend.Store.Follow;
import backend.Store.FollowLog;
import backend.Store.Gift;
import backend.Store.GiftSend;
import backend.Store.Like;
import backend.Store.Pic;
import backend.Store.PubMsg;
import backend.Store.User;

final class SocialApi extends Api {
	static final int PAGE = 20;

	SocialApi(Store st) {
		super(st);
	}

	@Override
	Map<String, Object> call(String m, Req r) throws Exception {
		switch (m) {
		case "chuanba_getimagecomment":
			return comments(r);
		case "chuanba_savecomment": {
			User u = me(r, "userid");
			Pic p = seen(r.i("picid"), u);
			Comment c = comment(p, u, text(r, "content"), 0, null);
			u.score += 1;
			notify(1, c, p, u, p.owner, null);
			return Json.ok("msg", "评论成功", "commentid", c.id, "mktime", Store.time(c.mktime));
		}
		case "chuanba_addcommenreply": {
			User u = me(r, "userid");
			Comment to = st.comments.get(r.i("commentid"));
			if (to == null || !st.visible(to))
				return Json.fail("这条评论已经不在了");
			Pic p = seen(to.pic, u);
			Comment c = comment(p, u, text(r, "content"), 0, to);
			u.score += 1;
			PubMsg msg = notify(2, c, p, u, to.user, to);
			return Json.ok("msg", "回复成功", "commentid", c.id, "replyid", c.id, "smsidtocommentuserid", Store.idOf(msg), "mktime",
					Store.time(c.mktime));
		}
		case "chuanba_updatecommentshowlevel": {
			User u = me(r, "userid");
			Comment c = st.comments.get(r.i("commentid"));
			if (c == null)
				return Json.fail("这条评论已经不在了");
			Pic p = st.pics.get(c.pic);
			if ((p == null || p.owner != u.id) && !st.admin(u.id))
				return Json.fail("你没有屏蔽这条评论的权限");
			c.hidden = true;
			return Json.ok("msg", "已被举报/屏蔽");
		}
		case "chuanba_updatezannum": {
			User u = me(r, "userid");
			Pic p = seen(r.i("picid"), u);
			if (st.findLike(u.id, p.id) != null)
				return Json.fail("你已经赞过了");
			Like l = new Like();
			l.id = st.next("like");
			l.user = u.id;
			l.pic = p.id;
			l.mktime = Store.now();
			st.likes.add(l);
			if (p.owner != u.id)
				st.touch(p.owner, 0, 3, u.nickname + "赞了你的照片", l.mktime, p.owner, true);
			else
				l.fresh = false;
			return Json.ok("zannum", st.zanNum(p.id));
		}
		case "chuanba_getimagetopzaninfo": {
			List<Like> ls = likesOf(pic(r.i("picid")).id);
			List<Object> list = Json.a();
			for (Like l : ls)
				if (list.size() < 6)
					list.add(Json.o("userid", String.valueOf(l.user), "iconpic", st.users.get(l.user).icon));
			return Json.ok("zaninfo", Json.o("totalnum", ls.size(), "userlist", list));
		}
		case "chuanba_getimagezanuserlist": {
			List<Like> ls = likesOf(pic(r.i("picid")).id);
			int lastid = r.i("lastid"), last = 0;
			List<Object> list = Json.a();
			for (Like l : ls)
				if ((lastid <= 0 || l.id < lastid) && list.size() < PAGE) {
					list.add(liker(l));
					last = l.id;
				}
			return Json.ok("zaninfo", Json.o("totalcount", ls.size(), "lastid", last, "userlist", list));
		}
		case "chuanba_getimagezanuserlistfornewst": {
			List<Object> list = Json.a();
			int top = r.i("topsize");
			for (Like l : likesOf(pic(r.i("picid")).id))
				if (list.size() < top)
					list.add(liker(l));
			return Json.ok("zaninfo", Json.o("totalcount", list.size(), "userlist", list));
		}
		case "chuanba_getnewestzanpiclist":
			return likedPics(r);
		case "chuanba_updatezannotificationisread": {
			User u = me(r, "userid");
			for (Like l : st.likes)
				if (st.pics.get(l.pic).owner == u.id)
					l.fresh = false;
			Conv c = st.conv(u.id, 0, 3);
			if (c != null)
				c.unread = 0;
			return Json.ok();
		}
		case "chuanba_guanzhuadd": {
			User u = me(r, "muserid");
			int[] targets = ids(r.s("suserid"));
			if (targets.length == 0)
				return Json.fail("请选择要关注的衣友");
			for (int t : targets) {
				if (t == u.id || !st.users.containsKey(t)) {
					if (targets.length == 1)
						return Json.fail(t == u.id ? "不能关注自己" : "该用户不存在");
					continue;
				}
				if (!st.follows(u.id, t)) {
					Follow f = new Follow();
					f.id = log(u.id, t, "10");
					f.from = u.id;
					f.to = t;
					f.mktime = Store.now();
					st.follows.add(f);
					st.touch(t, 0, 4, u.nickname + "关注了你", f.mktime, t, true);
				}
			}
			return Json.ok("msg", "关注成功");
		}
		case "chuanba_guanzhudelete": {
			User u = me(r, "muserid");
			unfollow(u.id, r.i("suserid"));
			return Json.ok("msg", "取消关注成功");
		}
		case "chuanba_fensidelete": {
			User u = me(r, "muserid");
			unfollow(r.i("suserid"), u.id);
			return Json.ok("msg", "移除粉丝成功");
		}
		case "chuanba_getmyguanzhulist":
			return relationList(user(r.i("userid")).id, r.i("lastid"), false);
		case "chuanba_getmyfensilist": {
			int uid = user(r.i("userid")).id;
			Conv c = st.conv(uid, 0, 4);
			if (c != null)
				c.unread = 0;
			return relationList(uid, r.i("lastid"), true);
		}
		case "chuanba_getrecommendguanzhuuser":
			return recommend(r);
		case "chuanba_joinfensiquanvalidate": {
			User u = me(r, "userid");
			User owner = user(r.i("targetuserid"));
			return Json.ok("validate", st.canEnterCircle(u.id, owner.id));
		}
		case "chuanba_getsynuserlist":
			return syncFollows(r);
		case "chuanba_addfavorite": {
			User u = me(r, "userid");
			Pic p = seen(r.i("picid"), u);
			if (st.findFav(u.id, p.id) == null) {
				Fav f = new Fav();
				f.id = st.next("fav");
				f.user = u.id;
				f.pic = p.id;
				st.favs.add(f);
			}
			return Json.ok("msg", "收藏成功", "favoritenum", st.favNum(p.id));
		}
		case "chuanba_deletefavorite": {
			User u = me(r, "userid");
			Fav f = st.findFav(u.id, r.i("picid"));
			if (f != null)
				st.favs.remove(f);
			return Json.ok("msg", "好了，取消收藏啦");
		}
		case "chuanba_getscoregiftlist": {
			List<Object> list = Json.a();
			for (Gift g : st.gifts.values())
				list.add(Json.o("id", String.valueOf(g.id), "icon", g.icon, "name", g.name, "price", String.valueOf(g.price), "unit", g.unit,
						"needbothguanzhu", String.valueOf(g.both)));
			return Json.ok("giftinfo", Json.o("giftlist", list));
		}
		case "chuanba_sendscoregift":
			return sendGift(r);
		default:
			return null;
		}
	}

	/** The picture, when the user may see it. */
	private Pic seen(int picId, User u) {
		Pic p = pic(picId);
		if (!st.canSee(p, u.id) || p.state != 0)
			throw new Fail("没有权限查看这张照片");
		return p;
	}

	private Comment comment(Pic p, User u, String content, int type, Comment to) {
		Comment c = new Comment();
		c.id = st.next("comment");
		c.pic = p.id;
		c.user = u.id;
		c.content = content;
		c.cmttype = type;
		c.mktime = Store.now();
		if (to != null) {
			c.root = to.root == 0 ? to.id : to.root;
			c.parent = to.id;
			c.replyTo = to.user;
		}
		st.comments.put(c.id, c);
		return c;
	}

	private PubMsg notify(int type, Comment c, Pic p, User from, int to, Comment parent) {
		PubMsg msg = st.pubMsg(type, c.id, from.id, to, p.owner, c.content);
		if (msg != null) {
			msg.pic = p.id;
			msg.picurl = p.small;
			if (parent != null) {
				msg.parentId = parent.id;
				msg.parentUser = parent.user;
				msg.parentNick = nick(st.users.get(parent.user));
				msg.parentContent = parent.content;
			}
		}
		return msg;
	}

	private Map<String, Object> comments(Req r) {
		Pic p = pic(r.i("picid"));
		List<Comment> tops = new ArrayList<Comment>();
		for (Comment c : st.comments.values())
			if (c.pic == p.id && c.root == 0 && !c.hidden)
				tops.add(0, c);
		int lastid = r.i("lastid"), last = 0;
		List<Object> list = Json.a();
		for (Comment c : tops) {
			if ((lastid > 0 && c.id >= lastid) || list.size() >= 10)
				continue;
			List<Object> replies = Json.a();
			for (Comment x : st.comments.values())
				if (x.root == c.id && !x.hidden) {
					User a = st.users.get(x.user);
					replies.add(Json.o("replyid", x.id, "content", x.content, "mktime", Store.time(x.mktime), "userid",
							String.valueOf(x.user), "nickname", nick(a), "iconpic", a.icon, "replyuserid", String.valueOf(x.replyTo),
							"replynickname", nick(st.users.get(x.replyTo))));
				}
			User a = st.users.get(c.user);
			list.add(Json.o("id", c.id, "cmttype", c.cmttype, "content", c.content, "mktime", Store.time(c.mktime), "userid",
					String.valueOf(c.user), "nickname", nick(a), "iconpic", a.icon, "replylist", replies));
			last = c.id;
		}
		return Json.ok("commentinfo", Json.o("totalnum", tops.size(), "lastid", last, "commentlist", list));
	}

	/** Likes of a picture, newest first. */
	private List<Like> likesOf(int pic) {
		List<Like> out = new ArrayList<Like>();
		for (Like l : st.likes)
			if (l.pic == pic)
				out.add(0, l);
		return out;
	}

	private Map<String, Object> liker(Like l) {
		User u = st.users.get(l.user);
		return Json.o("userid", String.valueOf(u.id), "sex", u.sex, "nickname", u.nickname, "signature", u.signature, "iconpic", u.icon,
				"usericon", u.icon, "mktime", Store.time(l.mktime));
	}

	private Map<String, Object> likedPics(Req r) {
		User u = user(r.i("userid"));
		// picture id -> id of its newest like (the row cursor)
		final Map<Integer, Integer> newest = new LinkedHashMap<Integer, Integer>();
		for (Like l : st.likes) {
			Pic p = st.pics.get(l.pic);
			if (p.owner == u.id && p.state == 0)
				newest.put(p.id, l.id);
		}
		List<Integer> order = new ArrayList<Integer>(newest.keySet());
		order.sort((a, b) -> newest.get(b) - newest.get(a));
		int lastid = r.i("lastid"), last = 0;
		List<Object> list = Json.a();
		for (int picId : order) {
			int rowId = newest.get(picId);
			if ((lastid > 0 && rowId >= lastid) || list.size() >= 10)
				continue;
			List<Like> ls = likesOf(picId);
			int fresh = 0;
			List<Object> zan = Json.a();
			for (Like l : ls) {
				if (l.fresh)
					fresh++;
				if (zan.size() < 10)
					zan.add(liker(l));
			}
			list.add(Json.o("id", rowId, "picid", picId, "newzannum", fresh, "totalzannum", ls.size(), "picurl", st.pics.get(picId).small,
					"zanlist", zan));
			last = rowId;
		}
		return Json.ok("picinfo", Json.o("totalcount", order.size(), "lastid", last, "piclist", list));
	}

	private int log(int from, int to, String type) {
		FollowLog l = new FollowLog();
		l.id = st.next("flog");
		l.from = from;
		l.to = to;
		l.type = type;
		st.followLog.add(l);
		return l.id;
	}

	private void unfollow(int from, int to) {
		Follow f = st.findFollow(from, to);
		if (f == null)
			throw new Fail("没有这个关注关系");
		st.follows.remove(f);
		log(from, to, "20");
	}

	private Map<String, Object> relationList(int uid, int lastid, boolean fans) {
		List<Follow> rows = new ArrayList<Follow>();
		for (Follow f : st.follows)
			if (fans ? f.to == uid : f.from == uid)
				rows.add(0, f);
		List<Object> list = Json.a();
		int last = 0;
		for (Follow f : rows) {
			if ((lastid > 0 && f.id >= lastid) || list.size() >= PAGE)
				continue;
			User o = st.users.get(fans ? f.from : f.to);
			list.add(Json.o("id", f.id, "userid", String.valueOf(o.id), "nickname", o.nickname, "sex", o.sex, "signature", o.signature,
					"iconpic", o.icon, "bothguanzhu", String.valueOf(st.mutual(uid, o.id))));
			last = f.id;
		}
		return Json.ok("userinfo", Json.o("totalcount", rows.size(), "lastid", last, "userlist", list));
	}

	private Map<String, Object> recommend(Req r) {
		final User u = me(r, "userid");
		List<User> others = new ArrayList<User>();
		for (User o : st.users.values())
			if (o.id != u.id && !st.follows(u.id, o.id))
				others.add(o);
		final Map<Integer, int[]> rank = new LinkedHashMap<Integer, int[]>();
		for (User o : others)
			rank.put(o.id, new int[] { st.fans(o.id), st.charm(o.id) });
		others.sort((a, b) -> {
			int[] x = rank.get(a.id), y = rank.get(b.id);
			return x[0] != y[0] ? y[0] - x[0] : x[1] != y[1] ? y[1] - x[1] : a.id - b.id;
		});
		List<Object> list = Json.a();
		for (User o : others) {
			if (list.size() >= 10)
				break;
			int level = Store.level(o.score);
			list.add(Json.o("userid", String.valueOf(o.id), "nickname", o.nickname, "iconpic", o.icon, "sex", o.sex, "userlevel",
					String.valueOf(level), "userlevelname", Store.levelName(level), "signature", o.signature, "fensinum",
					String.valueOf(st.fans(o.id)), "zannum", String.valueOf(st.likesReceived(o.id))));
		}
		return Json.ok("userinfo", Json.o("userlist", list));
	}

	/** Full sync (synflag 1): the current follows after the cursor. Update (2): the latest change per user after it; a page each. */
	private Map<String, Object> syncFollows(Req r) {
		User u = me(r, "userid");
		int lastid = r.i("lastid");
		List<Object> list = Json.a();
		if ("2".equals(r.s("synflag"))) {
			Map<Integer, FollowLog> latest = new LinkedHashMap<Integer, FollowLog>();
			for (FollowLog l : st.followLog)
				if (l.from == u.id && l.id > lastid) {
					latest.remove(l.to);
					latest.put(l.to, l);
				}
			List<FollowLog> rows = new ArrayList<FollowLog>(latest.values());
			for (FollowLog l : rows.subList(0, Math.min(PAGE, rows.size())))
				list.add(syncRow(l.id, l.to, l.type));
		} else {
			for (Follow f : st.follows)
				if (f.from == u.id && f.id > lastid && list.size() < PAGE)
					list.add(syncRow(f.id, f.to, "10"));
		}
		return Json.ok("userinfo", Json.o("pagesize", PAGE, "userlist", list));
	}

	private Map<String, Object> syncRow(int id, int uid, String type) {
		User o = st.users.get(uid);
		return Json.o("id", id, "userid", String.valueOf(uid), "usernickname", o.nickname, "usersex", o.sex, "usericon", o.icon, "syntype",
				type);
	}

	private Map<String, Object> sendGift(Req r) {
		User u = me(r, "userid");
		Pic p = seen(r.i("picid"), u);
		Gift g = st.gifts.get(r.i("giftid"));
		if (g == null)
			return Json.fail("没有这个礼物");
		int qty = Math.max(1, r.i("giftqty")), cost = qty * g.price;
		if (p.owner == u.id)
			return Json.fail("不能给自己送礼物哦～");
		User owner = user(p.owner);
		if (g.both && !st.mutual(u.id, owner.id))
			return Json.fail(g.name + "是亲密礼物，只有相互关注的好友才能赠送哦～");
		if (u.score < cost)
			return Json.fail("积分不够了～");
		u.score -= cost;
		owner.score += cost;
		owner.giftCharm += cost;
		GiftSend s = new GiftSend();
		s.from = u.id;
		s.to = owner.id;
		s.pic = p.id;
		s.points = cost;
		s.mktime = Store.now();
		st.giftSends.add(s);
		Comment c = comment(p, u, "给你送了礼物：" + qty + g.unit + g.name + "]][[" + g.icon, 255, null);
		notify(9, c, p, u, owner.id, null);
		return Json.ok("msg", "礼物已送出", "userscore", u.score, "userlevel", Store.level(u.score));
	}

}
