/* Part of the stand-in for the app's own backend (not the real service): users, account, scores and the version check. */
package backend;

import java.util.List;
import java.util.Map;

import backend.Json.Fail;
import backend.Store.Conv;
import backend.Store.Follow;
import backend.Store.Pic;
import backend.Store.User;

final class UserApi extends Api {

	UserApi(Store st) {
		super(st);
	}

	@Override
	Map<String, Object> call(String m, Req r) throws Exception {
		switch (m) {
		case "chuanba_reguser": {
			User u = st.newUser(st.nextUserId());
			u.regsrc = r.s("regsrc");
			return Json.ok("msg", "注册成功", "id", String.valueOf(u.id), "nickname", u.nickname, "userscore", String.valueOf(u.score),
					"userlevel", String.valueOf(Store.level(u.score)), "encryptsign", u.sign);
		}
		case "chuanba_createopenapplog": {
			User u = me(r, "userid");
			long t = Store.now();
			st.opens.add(new long[] { u.id, t });
			st.openTexts.add(r.s("content"));
			if (!Store.day(t).equals(u.lastOpenDay)) {
				u.lastOpenDay = Store.day(t);
				u.score += 1;
			}
			int level = Store.level(u.score);
			return Json.ok("nickname", u.nickname, "userlevel", String.valueOf(level), "userlevelname", Store.levelName(level),
					"encryptsign", u.sign, "dapeipicmaxnum", Store.DAPEI_PER_DAY, "zipaipicmaxnum", Store.ZIPAI_PER_DAY,
					"totalpicmaxnum", Store.PICS_PER_DAY);
		}
		case "chuanba_saveuserinfo":
			return saveUserInfo(r);
		case "chuanba_userlogin": {
			User u = st.userByNick(r.s("nickname").trim());
			if (u == null || u.pswd.isEmpty() || !u.pswd.equals(r.s("pswd")))
				return Json.fail("昵称或密码错误");
			return Json.ok("msg", "登录成功", "userinfo", Json.o("id", String.valueOf(u.id), "nickname", u.nickname, "sex", u.sex,
					"height", String.valueOf(u.height), "weight", String.valueOf(u.weight), "signature", u.signature, "encryptsign",
					u.sign, "userlevel", Store.level(u.score), "iconpic", u.icon));
		}
		case "chuanba_updateuserpswd": {
			User u = me(r, "userid");
			if (r.s("pswd").isEmpty())
				return Json.fail("密码不能为空");
			u.pswd = r.s("pswd");
			return Json.ok("msg", "密码设置成功");
		}
		case "chuanba_uploadicon": {
			User u = me(r, "userid");
			if (r.file == null || r.file.length == 0)
				return Json.fail("没有收到头像");
			String path = "u/" + u.id + "_" + st.next("icon") + ".jpg";
			st.write(path, r.file);
			u.icon = path;
			return Json.ok("smallicon", path);
		}
		case "chuanba_getuserinfo_basic": {
			User u = user(r.i("userid"));
			return Json.ok("userinfo", Json.o("id", String.valueOf(u.id), "nickname", u.nickname, "sex", u.sex, "encryptsign", u.sign));
		}
		case "chuanba_getuserinfo_wode": {
			User u = user(r.i("userid"));
			int total = 0, open = 0, favs = 0;
			for (Pic p : st.pics.values())
				if (p.owner == u.id && p.state == 0) {
					total++;
					if (Store.open(p))
						open++;
				}
			for (Store.Fav f : st.favs)
				if (f.user == u.id && st.pics.containsKey(f.pic) && st.canSee(st.pics.get(f.pic), u.id))
					favs++;
			return Json.ok("userinfo", Json.o("nickname", u.nickname, "signature", u.signature, "userlevel",
					String.valueOf(Store.level(u.score)), "sex", u.sex, "fensinum", String.valueOf(st.fans(u.id)), "guanzhunum",
					String.valueOf(st.following(u.id)), "favoritenum", String.valueOf(favs), "height", String.valueOf(u.height),
					"weight", String.valueOf(u.weight), "totalpicnum", String.valueOf(total), "publicpicnum", String.valueOf(open),
					"zannum", String.valueOf(st.likesReceived(u.id)), "commentnum", String.valueOf(st.commentsReceived(u.id)),
					"userhomebg", u.homebg, "iconpic", u.icon));
		}
		case "chuanba_getuserinfo_userhome": {
			User u = user(r.i("userid"));
			int viewer = r.i("muserid");
			boolean a = st.follows(viewer, u.id), b = st.follows(u.id, viewer);
			String state = a && b ? "3" : a ? "1" : b ? "2" : "0";
			int picnum = 0;
			for (Pic p : st.pics.values())
				if (p.owner == u.id && homeVisible(p, viewer))
					picnum++;
			return Json.ok("userinfo", Json.o("id", String.valueOf(u.id), "nickname", u.nickname, "guanzhustate", state, "userlevel",
					String.valueOf(Store.level(u.score)), "sex", u.sex, "height", String.valueOf(u.height), "weight",
					String.valueOf(u.weight), "mktime", Store.day(u.mktime), "signature", u.signature, "fensinum",
					String.valueOf(st.fans(u.id)), "picnum", String.valueOf(picnum), "meilinum", String.valueOf(st.charm(u.id)),
					"userhomebg", u.homebg, "iconpic", u.icon));
		}
		case "chuanba_getuserinfo_fensiquan": {
			User u = user(r.i("userid"));
			return Json.ok("userinfo", Json.o("id", String.valueOf(u.id), "nickname", u.nickname, "sex", u.sex, "signature",
					u.signature, "iconpic", u.icon, "iconpicbig", u.icon, "userhomebg", u.homebg, "fensinum", st.fans(u.id), "meilinum",
					st.charm(u.id), "height", u.height, "weight", u.weight, "userlevel", Store.level(u.score)));
		}
		case "chuanba_getuserscorelevelinfo": {
			User u = user(r.i("userid"));
			int level = Store.level(u.score), next = Math.min(99, level + 1);
			return Json.ok("scoreinfo", Json.o("userscore", u.score, "userlevel", level, "userlevelname", Store.levelName(level),
					"nextuserscore", Store.levelScore(next), "nextuserlevel", next, "nextuserlevelname", Store.levelName(next)));
		}
		case "chuanba_updateuserpicshowaddressstate": {
			User u = me(r, "userid");
			boolean show = "1".equals(r.s("isshow"));
			u.showAddress = show;
			for (Pic p : st.pics.values())
				if (p.owner == u.id)
					p.showAddr = show;
			return Json.ok();
		}
		case "chuanba_createsuggestion": {
			User u = me(r, "userid");
			if (r.s("content").trim().isEmpty())
				return Json.fail("请写下你的意见再发送");
			st.suggestions.add(new String[] { String.valueOf(u.id), r.s("content"), r.s("address"), Store.time(Store.now()) });
			return Json.ok("msg", "谢谢你的意见");
		}
		case "chuanba_getnewestnotificationtotalcount": {
			User u = user(r.i("userid"));
			int unread = 0;
			for (Conv c : st.convs.values())
				if (c.owner == u.id)
					unread += c.unread;
			return Json.ok("totalcount", String.valueOf(unread), "noviewpicnum", String.valueOf(unseenFollowedPics(u.id)));
		}
		case "chuanba_getlastversion": {
			StringBuilder admins = new StringBuilder();
			for (int id : st.admins)
				admins.append(admins.length() == 0 ? "" : ",").append(id);
			return Json.ok("adminuserid", admins.toString(), "lastfilterwordversion", st.filterVersion, "lasttagversioncode",
					st.tagVersion, "lastversioncode", String.valueOf(st.versionCode), "lastVersionName", st.versionName,
					"updatecontent", st.updateContent, "updatetype", st.updateType, "appimgdomain", r.base + "/img/");
		}
		case "chuanba_getbasetags": {
			List<Object> list = Json.a();
			for (Map.Entry<Integer, String> t : st.tags.entrySet())
				list.add(Json.o("tagid", String.valueOf(t.getKey()), "tagname", t.getValue()));
			return Json.ok("taginfo", Json.o("versioncode", st.tagVersion, "taglist", list));
		}
		case "chuanba_getlastwordfilter":
			return Json.ok("filterword", st.filterWords, "filterwordversion", st.filterVersion);
		default:
			return null;
		}
	}

	private Map<String, Object> saveUserInfo(Req r) {
		User u = me(r, "userid");
		int oldLevel = Store.level(u.score);
		if (r.p.containsKey("nickname")) {
			String nick = r.s("nickname").trim();
			if (nick.isEmpty())
				throw new Fail("请输入昵称");
			if (nick.contains("穿吧") || nick.contains("吧主"))
				throw new Fail("昵称不能包含“穿吧”或“吧主”");
			User other = st.userByNick(nick);
			if (other != null && other != u)
				throw new Fail("这个昵称已经有人用了，换一个吧");
			if (!nick.equals(u.nickname) && !u.nickChanged && !nick.matches("衣友\\d+")) {
				u.nickChanged = true;
				u.score += 5;
			}
			u.nickname = nick;
		}
		String sex = r.s("sex");
		if (u.sex.isEmpty() && ("男".equals(sex) || "女".equals(sex)))
			u.sex = sex;
		u.height = Math.max(0, r.i("height"));
		u.weight = Math.max(0, r.i("weight"));
		u.signature = r.s("signature").replace("\n", "").replace("\r", "");
		int level = Store.level(u.score);
		return Json.ok("msg", "保存成功", "userlevel", String.valueOf(level), "userlevelname", Store.levelName(level), "userlevelupdate",
				level > oldLevel);
	}

	/** Pictures of followed users, posted after the follow began, that the user has not opened. */
	private int unseenFollowedPics(int uid) {
		int n = 0;
		for (Follow f : st.follows) {
			if (f.from != uid)
				continue;
			for (Pic p : st.pics.values())
				if (p.owner == f.to && p.mktime >= f.mktime && st.canSee(p, uid) && !st.views.contains(uid + ":" + p.id))
					n++;
		}
		return n;
	}

	/** A picture on a user's home page as the viewer may see it. */
	static boolean homeVisible(Pic p, int viewer, Store st) {
		return p.state == 0 && st.canSee(p, viewer);
	}

	private boolean homeVisible(Pic p, int viewer) {
		return homeVisible(p, viewer, st);
	}
}
