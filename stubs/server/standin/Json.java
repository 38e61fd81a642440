// Part of the Ixsano server stand-in (stubs/server): writes maps, lists, texts, numbers and booleans as JSON.
package standin;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class Json {

	private Json() {
	}

	/** Leaves out map entries whose value is null: the app reads a JSON null as the text "null". */
	public static String write(Object value) {
		StringBuilder out = new StringBuilder();
		write(value, out);
		return out.toString();
	}

	private static void write(Object value, StringBuilder out) {
		if (value instanceof Map) {
			out.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				if (e.getValue() == null) continue;
				if (!first) out.append(',');
				first = false;
				text(e.getKey().toString(), out);
				out.append(':');
				write(e.getValue(), out);
			}
			out.append('}');
		} else if (value instanceof List) {
			out.append('[');
			for (Iterator<?> it = ((List<?>) value).iterator(); it.hasNext();) {
				write(it.next(), out);
				if (it.hasNext()) out.append(',');
			}
			out.append(']');
		} else if (value instanceof Number || value instanceof Boolean) {
			out.append(value);
		} else {
			text(String.valueOf(value), out);
		}
	}

	private static void text(String s, StringBuilder out) {
		out.append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') out.append('\\').append(c);
			else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
			else out.append(c);
		}
		out.append('"');
	}
}
