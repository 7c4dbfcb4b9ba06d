/* Part of the stand-in for the app's own backend (not the real service): a small JSON writer and the answer helpers. */
package backend;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

	/** Thrown by a handler to answer with a non-"0" code and a readable message. */
	static final class Fail extends RuntimeException {
		Fail(String msg) {
			super(msg);
		}
	}

	private Json() {
	}

	static Map<String, Object> o(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static List<Object> a() {
		return new ArrayList<Object>();
	}

	static Map<String, Object> ok(Object... kv) {
		Map<String, Object> m = o("code", "0", "msg", "操作成功");
		m.putAll(o(kv));
		return m;
	}

	static Map<String, Object> fail(String msg, Object... kv) {
		Map<String, Object> m = o("code", "1", "msg", msg);
		m.putAll(o(kv));
		return m;
	}

	/** Writes ASCII only (other characters as \\u escapes), and never a JSON null. */
	static String write(Object v) {
		StringBuilder sb = new StringBuilder();
		write(sb, v);
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(StringBuilder sb, Object v) {
		if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				str(sb, e.getKey());
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof Collection) {
			sb.append('[');
			boolean first = true;
			for (Object x : (Collection<Object>) v) {
				if (!first)
					sb.append(',');
				first = false;
				write(sb, x);
			}
			sb.append(']');
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else {
			str(sb, v == null ? "" : v.toString());
		}
	}

	private static void str(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c == '\n')
				sb.append("\\n");
			else if (c == '\r')
				sb.append("\\r");
			else if (c == '\t')
				sb.append("\\t");
			else if (c < 0x20 || c > 0x7e)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		sb.append('"');
	}
}
