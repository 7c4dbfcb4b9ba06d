/* Part of the stand-in for the app's own backend (not the real service): rankings and the user search. */
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Store.Comment;
import backend.Store.GiftSend;
import backend.Store.Like;
import backend.Store.Pic;
import backend.Store.User;

final class RankApi extends Api {
	static final int PAGE = 20;
	static final long DAY_MS = 24L * 3600 * 1000;
	static final String[] BOARDS = { "", "chuanba_getmeiliuserbang", "chuanba_getmonthnewuserbang", "chuanba_getmeiliweekuserbang",
			"chuanba_getactiveuserbang", "chuanba_getfensiuserbang", "chuanba_getqinheliuserbang", "chuanba_getleveluserbang" };

	RankApi(Store st) {
		super(st);
	}

	@Override
	Map<String, Object> call(String m, Req r) throws Exception {
		if (m.equals("chuanba_getpaihangbangcategoryinfo") || m.equals("chuanba_getpaihangbangcategoryinfoforfind")) {
			List<Object> boards = Json.a();
			for (int type = 1; type < BOARDS.length; type++) {
				List<Object> users = Json.a();
				for (int[] row : board(type))
					if (users.size() < 5)
						users.add(Json.o("userid", String.valueOf(row[0]), "iconpic", st.users.get(row[0]).icon));
				boards.add(Json.o("phtype", String.valueOf(type), "userlist", users));
			}
			return Json.ok("paihangbanglist", boards);
		}
		for (int type = 1; type < BOARDS.length; type++)
			if (BOARDS[type].equals(m))
				return boardPage(type, r.i("lastid"));
		if (m.equals("chuanba_getsearchresultforfind"))
			return search(r);
		return null;
	}

	private Map<String, Object> boardPage(int type, int lastid) {
		List<int[]> rows = board(type);
		List<Object> list = Json.a();
		int last = 0;
		for (int i = Math.max(0, lastid); i < rows.size() && list.size() < PAGE; i++) {
			User u = st.users.get(rows.get(i)[0]);
			list.add(Json.o("id", i + 1, "userid", String.valueOf(u.id), "nickname", u.nickname, "sex", u.sex, "signature", u.signature,
					"iconpic", u.icon, "userlevel", String.valueOf(Store.level(u.score)), "phtype", String.valueOf(type), "score",
					String.valueOf(rows.get(i)[1])));
			last = i + 1;
		}
		return Json.ok("userinfo", Json.o("totalcount", String.valueOf(rows.size()), "lastid", String.valueOf(last), "userlist", list));
	}

	/**
	 * One board as {user id, score}, best first (ties by user id): 1 charm, 2 charm of users who joined in the last 30 days, 3
	 * charm from photos of the last 7 days, 4 app opens in the last 7 days, 5 fans, 6 replies under comments on one's photos,
	 * 7 level. Users with a zero score are left out, except on the level board.
	 */
	private List<int[]> board(int type) {
		long now = Store.now();
		Map<Integer, Integer> score = new HashMap<Integer, Integer>();
		for (User u : st.users.values()) {
			if (type == 1 || (type == 2 && u.mktime >= now - 30 * DAY_MS))
				score.put(u.id, st.charm(u.id));
			else if (type == 5)
				score.put(u.id, st.fans(u.id));
			else if (type == 7)
				score.put(u.id, Store.level(u.score));
			else if (type != 2)
				score.put(u.id, 0);
		}
		if (type == 3) {
			for (Like l : st.likes) {
				Pic p = st.pics.get(l.pic);
				if (p.state == 0 && p.mktime >= now - 7 * DAY_MS)
					add(score, p.owner, 1);
			}
			for (GiftSend g : st.giftSends)
				if (st.pics.get(g.pic).mktime >= now - 7 * DAY_MS)
					add(score, g.to, g.points);
		} else if (type == 4) {
			for (long[] o : st.opens)
				if (o[1] >= now - 7 * DAY_MS)
					add(score, (int) o[0], 1);
		} else if (type == 6) {
			for (Comment c : st.comments.values()) {
				Pic p = st.pics.get(c.pic);
				if (c.root != 0 && st.visible(c) && p.state == 0)
					add(score, p.owner, 1);
			}
		}
		List<int[]> rows = new ArrayList<int[]>();
		for (Map.Entry<Integer, Integer> e : score.entrySet())
			if (type == 7 || e.getValue() > 0)
				rows.add(new int[] { e.getKey(), e.getValue() });
		if (type == 7)
			rows.sort((a, b) -> a[1] != b[1] ? b[1] - a[1]
					: st.users.get(a[0]).score != st.users.get(b[0]).score ? st.users.get(b[0]).score - st.users.get(a[0]).score : a[0] - b[0]);
		else
			rows.sort((a, b) -> a[1] != b[1] ? b[1] - a[1] : a[0] - b[0]);
		return rows;
	}

	private static void add(Map<Integer, Integer> score, int uid, int n) {
		if (score.containsKey(uid))
			score.put(uid, score.get(uid) + n);
	}

	/** Users whose nickname contains the keyword, by id; lastid is the last user id shown ("" first). */
	private Map<String, Object> search(Req r) {
		String key = r.s("nickname").trim().toLowerCase();
		int lastid = r.i("lastid");
		List<User> found = new ArrayList<User>();
		for (User u : st.users.values())
			if (!key.isEmpty() && u.nickname.toLowerCase().contains(key))
				found.add(u);
		found.sort((a, b) -> a.id - b.id);
		List<Object> list = Json.a();
		String last = "";
		for (User u : found)
			if (u.id > lastid && list.size() < PAGE) {
				list.add(Json.o("userid", String.valueOf(u.id), "nickname", u.nickname, "iconpic", u.icon, "sex", u.sex, "signature",
						u.signature, "fensinum", String.valueOf(st.fans(u.id)), "zannum", String.valueOf(st.likesReceived(u.id))));
				last = String.valueOf(u.id);
			}
		Map<String, Object> res = Json.ok("userinfo", Json.o("totalcount", String.valueOf(found.size()), "lastid", last, "userlist", list));
		if (key.isEmpty())
			res.put("msg", "不打算写点什么再搜索!");
		return res;
	}
}
