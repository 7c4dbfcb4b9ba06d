/*
 * Finds banned words in text with a prefix table built from a comma-separated word list, keeping
 * the built-in keys when no list is stored. The constructor loads the list through
 * WordFilterConfig and rebuilds the static first (each word's first character) and map (each
 * proper prefix to the characters that may follow it). findWord walks forward from each start
 * found in first until a prefix has no continuation, and returns it.
 */
package com.tallanex.chuanba.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * 
 * 用于词语过滤，该算法本意为DFA算法，属于有限状态自动机的一种实现。
 * 
 */
public class WordFilterUtil {

	private Context mContext;

	public WordFilterUtil(Context context) {
		mContext = context;

		// 获取过滤词
		String strFilterWord = new WordFilterConfig(mContext).getFilterWord();
		if (!strFilterWord.equals("")) {
			// Lower-cased with the same locale as findWord so case never blocks a match;
			// split(",") does not trim, so spaces stay part of a word.
			keys = strFilterWord.toLowerCase(Locale.CHINA).split(",");
		}
		// init rebuilds the static first and map from keys, so entries from earlier constructions
		// go.
		init();
	}

	/**
	 * 构造初始化Map数据结构
	 */
	private void init() {
		first.clear();
		map.clear();
		// E.g. "fuck" adds "f" to first and maps "f" to [u], "fu" to [c], "fuc" to [k]; "fk" then
		// extends the "f" list to [u, k].
		for (String k : keys) {
			int length = k.length();
			if (length == 1) {
				if (!first.contains(k))
					first.add(k);
			}
			for (int i = 1; i < length; i++) {
				String key = k.substring(0, i);
				String value = k.substring(i, i + 1);
				if (i == 1) {
					if (!first.contains(key))
						first.add(key);
				}
				if (map.containsKey(key)) {
					if (!map.get(key).contains(value))
						map.get(key).add(value);
				} else {
					ArrayList<String> temp = new ArrayList<String>();
					temp.add(value);
					map.put(key, temp);
				}
			}
		}
	}

	/**
	 * 查找字符串中是否存在违禁词汇
	 * 
	 * @param content
	 *            要判断的字符串
	 * @return 返回找到的第一个违禁词汇，如果不存在返回null
	 */
	public String findWord(String content) {
		content = content.toLowerCase(Locale.CHINA);
		int length = content.length();
		for (int i = 0; i < length; i++) {
			String f = content.substring(i, i + 1);
			if (first.contains(f)) {
				// 单字情况
				if (i == length - 1) {
					ArrayList<String> temps = map.get(f);
					if (temps == null) {
						return f;
					} else {
						return null;
					}
				} else {
					for (int j = i + 1; j < length; j++) {
						f = content.substring(i, j);
						String g = content.substring(j, j + 1);
						ArrayList<String> temps = map.get(f);
						if (temps == null) {
							return f;
						} else {
							// For "xsb", i=1 gives prefix "s" with continuation [b]; "b" is the
							// last character, and "sb" has no map entry, so "sb" is returned.
							if (temps.contains(g)) {
								if (j == length - 1) {
									// 到达末尾时只有完整的词才算命中
									String word = content.substring(i, j + 1);
									if (map.get(word) == null) {
										return word;
									}
								}
								continue;
							} else {
								break;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * 过滤词汇
	 */
	static String[] keys = { "傻逼", "sb", "逼样", "二逼", "fuck", "我日", "我操", "操你",
			"干你", "插你", "已撸", "奶子", "咪咪", "乳房", "乳头", "奶头", "乳沟", "乳罩", "胸罩",
			"骚", "约炮", "打炮", "嫖", "娼", "妓", "做鸡", "卖淫", "狗屎", "脱光", "淫荡", "淫贱",
			"艹", "鸡巴", "机吧", "fk", };

	/**
	 * 用于控制词语以第几个字开头
	 */
	static ArrayList<String> first = new ArrayList<String>();

	/**
	 * 用于控制词语中每个字的递进关系
	 */
	static HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();

}
