/* Part of the stand-in for the app's own backend (not the real service): the conversation list, public and private messages. */
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import backend.Store.Conv;
import backend.Store.PrivMsg;
import backend.Store.PubMsg;
import backend.Store.User;

final class MsgApi extends Api {
	static final int PAGE = 20;

	MsgApi(Store st) {
		super(st);
	}

	@Override
	Map<String, Object> call(String m, Req r) throws Exception {
		switch (m) {
		case "chuanba_getsynnotificationlist":
			return convList(r);
		case "chuanba_getsynnotificationdetailpublic": {
			User u = me(r, "userid");
			int to = r.i("touserid"), lastid = r.i("lastid");
			List<Object> list = Json.a();
			for (PubMsg x : st.pubMsgs)
				if (x.id > lastid && list.size() < PAGE && ((x.mk == u.id && x.recv == to) || (x.mk == to && x.recv == u.id)))
					list.add(Json.o("id", x.id, "msgid", x.msgid, "msgtype", String.valueOf(x.type), "msgcontent", x.content, "mktime",
							Store.time(x.mktime), "isread", x.read, "mkuserid", String.valueOf(x.mk), "receiveuserid",
							String.valueOf(x.recv), "picid", x.pic, "picurl", x.picurl, "rootuserid", String.valueOf(x.root), "parentid",
							x.parentId, "parentuserid", x.parentUser == 0 ? "" : String.valueOf(x.parentUser), "parentnickname",
							x.parentNick, "parentcontent", x.parentContent));
			return Json.ok("smsinfo", Json.o("pagesize", PAGE, "smslist", list));
		}
		case "chuanba_updatesynnotificationdetailpublicread": {
			User u = me(r, "userid");
			int to = r.i("touserid"), lastid = r.i("lastid"), left = 0;
			for (PubMsg x : st.pubMsgs)
				if (x.mk == to && x.recv == u.id) {
					if (lastid <= 0 || x.id <= lastid)
						x.read = true;
					if (!x.read)
						left++;
				}
			setUnread(u.id, to, 1, left);
			return Json.ok();
		}
		case "chuanba_getsynnotificationdetailprivate": {
			User u = me(r, "userid");
			int to = r.i("touserid"), lastid = r.i("lastid");
			List<Object> list = Json.a();
			for (PrivMsg x : st.privMsgs.values())
				if (x.id > lastid && list.size() < PAGE && ((x.from == u.id && x.to == to) || (x.from == to && x.to == u.id)))
					list.add(Json.o("id", x.id, "msgid", x.id, "msgtype", "1", "msgcontent", x.content, "mktime", Store.time(x.mktime),
							"isread", x.read, "mkuserid", String.valueOf(x.from), "receiveuserid", String.valueOf(x.to)));
			return Json.ok("smsinfo", Json.o("pagesize", PAGE, "smslist", list));
		}
		case "chuanba_updatesynnotificationdetailprivateread": {
			User u = me(r, "userid");
			int to = r.i("touserid"), lastid = r.i("lastid");
			for (PrivMsg x : st.privMsgs.values())
				if (x.from == to && x.to == u.id && (lastid <= 0 || x.id <= lastid))
					x.read = true;
			setUnread(u.id, to, 5, unreadPrivate(to, u.id));
			return Json.ok();
		}
		case "chuanba_addprivatemessage": {
			User u = me(r, "fromuserid");
			User to = user(r.i("touserid"));
			if (to.id == u.id)
				return Json.fail("不能给自己发私信");
			if (!st.mutual(u.id, to.id) && !Store.staff(u.id) && !Store.staff(to.id))
				return Json.fail("需要相互关注才能发私信");
			PrivMsg x = new PrivMsg();
			x.id = st.next("privmsg");
			x.from = u.id;
			x.to = to.id;
			x.content = text(r, "msgcontent");
			x.mktime = Store.now();
			st.privMsgs.put(x.id, x);
			st.touch(to.id, u.id, 5, x.content, x.mktime, to.id, true);
			st.touch(u.id, to.id, 5, x.content, x.mktime, to.id, false);
			return Json.ok("msg", "发送成功", "msgid", x.id, "mktime", Store.time(x.mktime));
		}
		case "chuanba_updateprivatemessageisread": {
			PrivMsg x = st.privMsgs.get(r.i("msgid"));
			if (x == null)
				return Json.fail("私信不存在");
			x.read = true;
			setUnread(x.to, x.from, 5, unreadPrivate(x.from, x.to));
			return Json.ok();
		}
		default:
			return null;
		}
	}

	private int unreadPrivate(int from, int to) {
		int n = 0;
		for (PrivMsg x : st.privMsgs.values())
			if (x.from == from && x.to == to && !x.read)
				n++;
		return n;
	}

	private void setUnread(int owner, int partner, int type, int n) {
		Conv c = st.conv(owner, partner, type);
		if (c != null)
			c.unread = n;
	}

	/**
	 * Rows after lastid in ascending id order; the first call of a screen (pageindex "1", lastid 0) gets the newest page in
	 * descending order, and history (syntype "2") the rows before lastid, descending.
	 */
	private Map<String, Object> convList(Req r) {
		User u = me(r, "userid");
		int lastid = r.i("lastid");
		List<Conv> mine = new ArrayList<Conv>();
		for (Conv c : st.convs.values())
			if (c.owner == u.id)
				mine.add(c);
		mine.sort((a, b) -> a.id - b.id);
		List<Conv> rows = new ArrayList<Conv>();
		if ("2".equals(r.s("syntype")) || (lastid <= 0 && "1".equals(r.s("pageindex")))) {
			Collections.reverse(mine);
			for (Conv c : mine)
				if ((lastid <= 0 ? !"2".equals(r.s("syntype")) : c.id < lastid) && rows.size() < PAGE)
					rows.add(c);
		} else {
			for (Conv c : mine)
				if (c.id > lastid && rows.size() < PAGE)
					rows.add(c);
		}
		List<Object> list = Json.a();
		for (Conv c : rows) {
			User p = st.users.get(c.partner);
			String name = c.type == 3 ? "赞" : c.type == 4 ? "新粉丝" : nick(p);
			list.add(Json.o("id", c.id, "userid", String.valueOf(c.partner), "usernickname", name, "usersex", p == null ? "" : p.sex,
					"usericon", p == null ? "" : p.icon, "msgtype", String.valueOf(c.type), "lastmsgcontent", c.last, "lastmsgtime",
					Store.time(c.time), "noreadnum", String.valueOf(c.unread), "ReceiveUserId", String.valueOf(c.recv)));
		}
		return Json.ok("smsinfo", Json.o("pagesize", PAGE, "smslist", list));
	}
}
