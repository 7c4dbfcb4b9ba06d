/* Part of the stand-in for the app's own backend (not the real service): what the method handlers share. */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Json.Fail;
import backend.Store.Pic;
import backend.Store.User;

abstract class Api {
	final Store st;

	Api(Store st) {
		this.st = st;
	}

	/** Answers a method of this domain, or null when the method is not one of them. */
	abstract Map<String, Object> call(String method, Req r) throws Exception;

	/** The acting user named by the field; a sign, when sent, must be that user's. */
	User me(Req r, String key) {
		User u = st.users.get(r.i(key));
		if (u == null)
			throw new Fail("用户不存在，请重新打开穿衣应用");
		String sign = r.s("sign");
		if (!sign.isEmpty() && !sign.equals(u.sign))
			throw new Fail("身份验证失败，请重新登录");
		return u;
	}

	User user(int id) {
		User u = st.users.get(id);
		if (u == null)
			throw new Fail("该用户不存在");
		return u;
	}

	Pic pic(int id) {
		Pic p = st.pics.get(id);
		if (p == null || p.state == 2)
			throw new Fail("照片不存在或已被删除");
		return p;
	}

	static String text(Req r, String key) {
		String s = r.s(key).trim();
		if (s.isEmpty())
			throw new Fail("不打算写点什么？");
		return r.s(key);
	}

	static String nick(User u) {
		return u == null ? "" : u.nickname;
	}

	/** A waterfall tile. */
	static Map<String, Object> tile(Pic p) {
		return Json.o("picid", p.id, "smallpic", p.small, "picwidth", p.width, "picheight", p.height, "pictype", p.pictype);
	}

	/** The common waterfall page: the list is ordered by cursor, largest first; rows strictly after lastid. */
	static Map<String, Object> waterfallPage(List<int[]> cursorAndPic, Store st, int lastid, int size) {
		List<Object> list = Json.a();
		int last = 0;
		for (int[] cp : cursorAndPic) {
			if (lastid > 0 && cp[0] >= lastid)
				continue;
			if (list.size() >= size)
				break;
			list.add(tile(st.pics.get(cp[1])));
			last = cp[0];
		}
		return Json.o("totalcount", cursorAndPic.size(), "lastid", last, "imagelist", list);
	}

	/** Pairs of (cursor, picture id) where the picture id is its own cursor. */
	static List<int[]> byId(List<Pic> pics) {
		List<int[]> out = new ArrayList<int[]>();
		for (Pic p : pics)
			out.add(new int[] { p.id, p.id });
		return out;
	}

	/** Newest first. */
	List<Pic> picsWhere(java.util.function.Predicate<Pic> keep) {
		List<Pic> out = new ArrayList<Pic>();
		for (Pic p : st.pics.values())
			if (keep.test(p))
				out.add(0, p);
		return out;
	}

	static int[] ids(String csv) {
		List<Integer> out = new ArrayList<Integer>();
		for (String s : csv.split("[,$#\\s]+"))
			try {
				out.add(Integer.parseInt(s.trim()));
			} catch (NumberFormatException e) {
				// skipped
			}
		int[] a = new int[out.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = out.get(i);
		return a;
	}
}
