/* Part of the stand-in for the app's own backend (not the real service): pictures, their lists, tags, review and discover. */
package backend;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.Json.Fail;
import backend.Store.Activity;
import backend.Store.Comment;
import backend.Store.Fav;
import backend.Store.Pic;
import backend.Store.User;

final class PicApi extends Api {
	static final int PAGE = 20;
	static final String[] WEEK = { "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日" };
	static final String[] TAG_COLORS = { "#e75033", "#3498db", "#9b59b6", "#27ae60", "#f39c12", "#e91e63" };

	PicApi(Store st) {
		super(st);
	}

	@Override
	Map<String, Object> call(String m, Req r) throws Exception {
		switch (m) {
		case "chuanba_uploadimage":
			return upload(r);
		case "chuanba_getimagedetail":
			return detail(r);
		case "chuanba_getimagelistfornewest":
			return Json.ok("imageinfo", waterfallPage(byId(picsWhere(p -> Store.inNewest(p))), st, r.i("lastid"), PAGE));
		case "chuanba_getimagelistforxianguang":
			return Json.ok("imageinfo", waterfallPage(byId(xianguang()), st, r.i("lastid"), PAGE));
		case "chuanba_getimagelistforuser": {
			final User owner = user(r.i("picuserid"));
			final int viewer = r.i("userid");
			return Json.ok("imageinfo",
					waterfallPage(byId(picsWhere(p -> p.owner == owner.id && UserApi.homeVisible(p, viewer, st))), st, r.i("lastid"), PAGE));
		}
		case "chuanba_getimagelistforfensiquan": {
			final User owner = user(r.i("picuserid"));
			if (!st.canEnterCircle(r.i("userid"), owner.id))
				return Json.fail("需要关注圈主才能查看圈内专享照片");
			return Json.ok("imageinfo", waterfallPage(byId(circlePics(owner.id)), st, r.i("lastid"), PAGE));
		}
		case "chuanba_getmyshoucangpiclist": {
			User u = user(r.i("userid"));
			List<int[]> rows = new ArrayList<int[]>();
			for (Fav f : st.favs) {
				Pic p = st.pics.get(f.pic);
				if (f.user == u.id && p != null && p.state == 0 && st.canSee(p, u.id))
					rows.add(0, new int[] { f.id, p.id });
			}
			return Json.ok("imageinfo", waterfallPage(rows, st, r.i("lastid"), PAGE));
		}
		case "chuanba_getimageidforjingchai":
			return idList(featured(), "id", null);
		case "chuanba_getimageidfortag": {
			final int tag = r.i("tagid");
			return idList(picsWhere(p -> Store.open(p) && st.picTags.containsKey(p.id) && st.picTags.get(p.id).containsKey(tag)),
					"picid", null);
		}
		case "chuanba_getimageidforfujin": {
			String pro = r.s("provincename"), city = r.s("cityname"), area = r.s("areaname");
			Map<String, Object> extra = Json.o("cityno", String.valueOf(st.region(pro + "|" + city)), "areano",
					String.valueOf(st.region(pro + "|" + city + "|" + area)));
			return idList(nearby(pro, city), "picid", extra);
		}
		case "chuanba_getimagelistforjingchai":
			return tiles(r.s("ids"));
		case "chuanba_getimagelistfortag":
		case "chuanba_getimagelistforfujin":
			return tiles(r.s("picids"));
		case "chuanba_getimagelistforxianguangtopsize":
			return Json.ok("imageinfo", Json.o("imagelist", strip(xianguang(), 10)));
		case "chuanba_getimagelistforfujintopsize":
			return Json.ok("imageinfo", Json.o("imagelist", strip(nearby(r.s("provincename"), r.s("cityname")), 10)));
		case "chuanba_getguangchangimagelistforfind": {
			List<Object> list = Json.a();
			List<List<Pic>> cats = new ArrayList<List<Pic>>();
			cats.add(featured());
			cats.add(picsWhere(p -> Store.inNewest(p)));
			cats.add(nearby(r.s("provincename"), r.s("cityname")));
			cats.add(xianguang());
			for (int i = 0; i < cats.size(); i++)
				if (!cats.get(i).isEmpty())
					list.add(Json.o("pictype", String.valueOf(i + 1), "smallpic", cats.get(i).get(0).small));
			return Json.ok("imagelist", list);
		}
		case "chuanba_getimagetopforfensiquan": {
			List<Pic> list = circlePics(user(r.i("userid")).id);
			return Json.ok("imageinfo", Json.o("totalcount", list.size(), "imagelist", strip(list, 15)));
		}
		case "chuanba_getwopublishpicinfo":
			return byDay(r);
		case "chuanba_getwaitcheckpic":
			return waitCheck(r);
		case "chuanba_checkpic":
			return check(r);
		case "chuanba_updatepicshowlevel":
			return showLevel(r);
		case "chuanba_gethottags":
			return hotTags();
		case "chuanba_getpictags": {
			List<Object> list = Json.a();
			Map<Integer, Integer> counts = st.picTags.get(pic(r.i("picid")).id);
			if (counts != null)
				for (Map.Entry<Integer, Integer> e : counts.entrySet())
					list.add(Json.o("tagid", String.valueOf(e.getKey()), "tagname", st.tags.get(e.getKey()), "tagcount",
							String.valueOf(e.getValue())));
			return Json.ok("taginfo", Json.o("taglist", list));
		}
		case "chuanba_createpictag":
			return createTags(r);
		case "chuanba_getactivitylistforfind": {
			List<Object> list = Json.a();
			for (Activity a : st.activities.values())
				list.add(Json.o("id", String.valueOf(a.id), "weburl", r.base + "/activity/" + a.id + ".html", "title", a.title,
						"showpic", r.base + "/img/act/" + a.id + ".png"));
			return Json.ok("activitylist", list);
		}
		default:
			return null;
		}
	}

	private Map<String, Object> upload(Req r) throws Exception {
		User u = me(r, "userid");
		if (r.file == null || r.file.length == 0)
			return Json.fail("我要的照片不见了！！");
		boolean circle = "fensiquan".equals(r.s("showlevel"));
		String apply = circle ? "" : r.s("applytype");
		if (!apply.equals("dapei") && !apply.equals("zipai"))
			apply = "";
		long t = Store.now();
		String today = Store.day(t);
		int all = 0, same = 0;
		for (Pic p : st.pics.values())
			if (p.owner == u.id && !p.circle && Store.day(p.mktime).equals(today)) {
				all++;
				if (!apply.isEmpty() && apply.equals(p.applytype))
					same++;
			}
		if (!circle && all >= Store.PICS_PER_DAY)
			return Json.fail("你今天已经发布了" + all + "张照片，明天再发吧～");
		if (apply.equals("dapei") && same >= Store.DAPEI_PER_DAY)
			return Json.fail("今天已经申请完" + Store.DAPEI_PER_DAY + "张搭配秀");
		if (apply.equals("zipai") && same >= Store.ZIPAI_PER_DAY)
			return Json.fail("今天已经申请完" + Store.ZIPAI_PER_DAY + "张自拍秀");
		Pic p = new Pic();
		p.id = st.next("pic");
		String ext = r.fileName.toLowerCase().matches(".*\\.(png|gif|jpeg)$") ? r.fileName.substring(r.fileName.lastIndexOf('.'))
				: ".jpg";
		p.small = "p/" + p.id + "_s" + ext;
		p.big = "p/" + p.id + "_b" + ext;
		st.write(p.small, r.file);
		st.write(p.big, r.file);
		int[] wh = Store.size(r.file);
		p.width = wh[0] > 0 ? wh[0] : 300;
		p.height = wh[1] > 0 ? wh[1] : 400;
		p.owner = u.id;
		p.desc = r.s("desc");
		p.pictype = "1".equals(r.s("pictype")) ? "1" : "2";
		p.province = r.s("provincename");
		p.city = r.s("cityname");
		p.area = r.s("areaname");
		p.address = r.s("address");
		p.showAddr = r.p.containsKey("showaddress") ? "1".equals(r.s("showaddress")) : u.showAddress;
		p.applytype = apply;
		p.circle = circle;
		p.status = circle ? "userhome" : "pending";
		p.mktime = t;
		st.pics.put(p.id, p);
		u.score += 2;
		return Json.ok("msg", "发布成功", "picid", String.valueOf(p.id));
	}

	private Map<String, Object> detail(Req r) {
		Pic p = pic(r.i("picid"));
		int viewer = r.i("userid");
		if (!st.canSee(p, viewer))
			return Json.fail(p.state == 1 ? "照片已被屏蔽" : "没有权限查看这张照片");
		User owner = st.users.get(p.owner), v = st.users.get(viewer);
		p.views++;
		if (v != null)
			st.views.add(v.id + ":" + p.id);
		return Json.ok("imageinfo",
				Json.o("picid", p.id, "bigpic", p.big, "smallpic", p.small, "description", p.desc, "viewnum", p.views, "zannum",
						st.zanNum(p.id), "commentnum", st.commentNum(p.id), "favoritenum", st.favNum(p.id), "pictype", p.pictype,
						"showlevel", st.showLevel(p), "mktime", Store.time(p.mktime), "address", p.showAddr ? p.address : ""),
				"userinfo",
				Json.o("id", String.valueOf(p.owner), "nickname", nick(owner), "iconpic", owner == null ? "" : owner.icon, "sex",
						owner == null ? "" : owner.sex, "haszan", v != null && st.findLike(v.id, p.id) != null ? "1" : "0", "hasfavorite",
						v != null && st.findFav(v.id, p.id) != null ? "1" : "0"),
				"viewuserinfo", Json.o("score", v == null ? 0 : v.score, "bothguanzhu", String.valueOf(v != null && st.mutual(v.id, p.owner))));
	}

	private List<Pic> xianguang() {
		return picsWhere(p -> Store.open(p) && "xianguang".equals(p.status));
	}

	private List<Pic> featured() {
		return picsWhere(p -> Store.open(p) && "public".equals(p.status));
	}

	private List<Pic> circlePics(final int owner) {
		return picsWhere(p -> p.owner == owner && p.circle && p.state == 0);
	}

	/** Newest pictures of the same city (or province; everywhere when no place is known). */
	private List<Pic> nearby(final String pro, final String city) {
		return picsWhere(p -> Store.inNewest(p) && (!city.isEmpty() ? city.equals(p.city) && (pro.isEmpty() || pro.equals(p.province))
				: pro.isEmpty() || pro.equals(p.province)));
	}

	private static Map<String, Object> idList(List<Pic> pics, String key, Map<String, Object> extra) {
		List<Object> list = Json.a();
		for (Pic p : pics)
			list.add(Json.o(key, p.id));
		Map<String, Object> info = Json.o("totalcount", pics.size(), "imageidlist", list);
		if (extra != null)
			info.putAll(extra);
		return Json.ok("imageinfo", info);
	}

	private Map<String, Object> tiles(String csv) {
		List<Object> list = Json.a();
		for (int id : ids(csv)) {
			Pic p = st.pics.get(id);
			if (p != null && Store.open(p))
				list.add(tile(p));
		}
		return Json.ok("imageinfo", Json.o("totalcount", list.size(), "imagelist", list));
	}

	private static List<Object> strip(List<Pic> pics, int max) {
		List<Object> list = Json.a();
		for (Pic p : pics)
			if (list.size() < max)
				list.add(Json.o("picid", String.valueOf(p.id), "smallpic", p.small));
		return list;
	}

	private Map<String, Object> byDay(Req r) {
		User u = user(r.i("userid"));
		String after = r.s("lastmkdate");
		Map<String, List<Pic>> days = new LinkedHashMap<String, List<Pic>>();
		for (Pic p : picsWhere(p -> p.owner == u.id && p.state == 0)) {
			String d = Store.day(p.mktime);
			if (!days.containsKey(d))
				days.put(d, new ArrayList<Pic>());
			days.get(d).add(p);
		}
		List<Object> list = Json.a();
		String last = "";
		for (Map.Entry<String, List<Pic>> e : days.entrySet()) {
			if (!after.isEmpty() && e.getKey().compareTo(after) >= 0)
				continue;
			if (list.size() >= 5)
				break;
			ZonedDateTime z = Instant.ofEpochMilli(e.getValue().get(0).mktime).atZone(Store.ZONE);
			List<Object> pics = Json.a();
			for (Pic p : e.getValue())
				pics.add(Json.o("smallpic", p.small, "picid", String.valueOf(p.id), "zannum", st.zanNum(p.id), "commentnum",
						st.commentNum(p.id)));
			list.add(Json.o("day", String.format("%02d", z.getDayOfMonth()), "month", z.getMonthValue() + "月", "dayofweek",
					WEEK[z.getDayOfWeek().getValue() - 1], "year", String.valueOf(z.getYear()), "piclist", pics));
			last = e.getKey();
		}
		return Json.ok("dateinfo", Json.o("totalcount", String.valueOf(days.size()), "lastmkdate", last, "datelist", list));
	}

	private Map<String, Object> waitCheck(Req r) {
		User u = me(r, "userid");
		if (!st.admin(u.id))
			return Json.fail("你没有审核照片的权限");
		String apply = "userhome".equals(r.s("applytype")) ? "" : r.s("applytype");
		List<Object> list = Json.a();
		for (Pic p : st.pics.values()) {
			if (p.state != 0 || p.circle || !"pending".equals(p.status) || !apply.equals(p.applytype) || list.size() >= 30)
				continue;
			User o = st.users.get(p.owner);
			list.add(Json.o("picid", p.id, "userid", String.valueOf(p.owner), "nickname", nick(o), "iconpic", o == null ? "" : o.icon,
					"smallpic", p.small, "description", p.desc, "mktime", Store.time(p.mktime)));
		}
		return Json.ok("imageinfo", Json.o("totalcount", list.size(), "imagelist", list));
	}

	private Map<String, Object> check(Req r) {
		User u = me(r, "userid");
		if (!st.admin(u.id))
			return Json.fail("你没有审核照片的权限");
		Pic p = pic(r.i("picid"));
		String to = r.s("showtype");
		boolean allowed = "private".equals(to) || "userhome".equals(to)
				|| ("xianguang".equals(to) && !p.applytype.isEmpty()) || ("public".equals(to) && "dapei".equals(p.applytype));
		if (!allowed || p.circle)
			return Json.fail("这张照片不能转到该专区");
		p.status = to;
		return Json.ok();
	}

	private Map<String, Object> showLevel(Req r) {
		User u = me(r, "userid");
		Pic p = pic(r.i("picid"));
		if ("用户删除".equals(r.s("cause"))) {
			if (p.owner != u.id && !st.admin(u.id))
				return Json.fail("只能删除自己的照片");
			p.state = 2;
		} else {
			if (p.circle ? !Store.staff(u.id) : !st.admin(u.id))
				return Json.fail("你没有隐藏照片的权限");
			p.state = 1;
		}
		p.cause = r.s("cause");
		return Json.ok();
	}

	private Map<String, Object> hotTags() {
		final Map<Integer, Integer> totals = new LinkedHashMap<Integer, Integer>();
		for (Map.Entry<Integer, Map<Integer, Integer>> e : st.picTags.entrySet()) {
			Pic p = st.pics.get(e.getKey());
			if (p == null || !Store.open(p))
				continue;
			for (Map.Entry<Integer, Integer> t : e.getValue().entrySet())
				totals.put(t.getKey(), (totals.containsKey(t.getKey()) ? totals.get(t.getKey()) : 0) + t.getValue());
		}
		List<Integer> order = new ArrayList<Integer>(totals.keySet());
		order.sort((a, b) -> totals.get(b) - totals.get(a) != 0 ? totals.get(b) - totals.get(a) : a - b);
		List<Object> list = Json.a();
		for (int i = 0; i < order.size() && i < 20; i++) {
			int id = order.get(i);
			list.add(Json.o("tagid", String.valueOf(id), "tagname", st.tags.get(id), "fontsize",
					String.valueOf(14 + Math.min(10, totals.get(id))), "fontcolor", TAG_COLORS[id % TAG_COLORS.length]));
		}
		return Json.ok("taglist", list);
	}

	private Map<String, Object> createTags(Req r) {
		User u = me(r, "userid");
		Pic p = pic(r.i("picid"));
		if (!st.canSee(p, u.id))
			return Json.fail("没有权限查看这张照片");
		List<String> names = new ArrayList<String>();
		for (String item : r.s("tags").split("#")) {
			if (item.trim().isEmpty() || names.size() >= 3)
				continue;
			String[] parts = item.split("\\$", 2);
			int id = 0;
			try {
				id = Integer.parseInt(parts[0].trim());
			} catch (NumberFormatException e) {
				// named by text only
			}
			String name = parts.length > 1 ? parts[1].trim() : "";
			if (!st.tags.containsKey(id)) {
				id = 0;
				for (Map.Entry<Integer, String> t : st.tags.entrySet())
					if (t.getValue().equals(name))
						id = t.getKey();
				if (id == 0)
					continue;
			}
			Map<Integer, Integer> counts = st.picTags.get(p.id);
			if (counts == null)
				st.picTags.put(p.id, counts = new LinkedHashMap<Integer, Integer>());
			counts.put(id, (counts.containsKey(id) ? counts.get(id) : 0) + 1);
			names.add(st.tags.get(id));
		}
		if (names.isEmpty())
			throw new Fail("请选择标签！");
		Comment c = new Comment();
		c.id = st.next("comment");
		c.pic = p.id;
		c.user = u.id;
		c.content = "给你加了标签：" + String.join("，", names);
		c.mktime = Store.now();
		st.comments.put(c.id, c);
		return Json.ok();
	}
}
