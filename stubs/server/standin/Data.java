// Part of the Ixsano server stand-in (stubs/server): its state, tables of rows seeded from data.txt.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tables of rows, each row a map from column name to text. In data.txt a line "[name]" starts a table,
 * the next line names its columns, separated by "|", and each further line is a row; "#" starts a comment.
 */
public class Data {

	private final Map<String, List<Map<String, String>>> tables = new ConcurrentHashMap<>();

	static Data load(Path file) throws IOException {
		Data data = new Data();
		List<Map<String, String>> rows = null;
		String[] columns = null;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			if (line.startsWith("[")) {
				rows = data.table(line.substring(1, line.indexOf(']')));
				columns = null;
			} else if (columns == null) {
				columns = line.split("\\|", -1);
			} else {
				String[] values = line.split("\\|", -1);
				Map<String, String> row = new ConcurrentHashMap<>();
				for (int i = 0; i < columns.length && i < values.length; i++)
					if (!values[i].isEmpty()) row.put(columns[i], values[i]);
				rows.add(row);
			}
		}
		return data;
	}

	/** The rows of a table, made empty when it has none. */
	public List<Map<String, String>> table(String name) {
		return tables.computeIfAbsent(name, n -> new CopyOnWriteArrayList<>());
	}

	/** The first row of a table whose column holds the value, or null. */
	public Map<String, String> find(String table, String column, String value) {
		for (Map<String, String> row : table(table))
			if (value != null && value.equals(row.get(column))) return row;
		return null;
	}

	/** All rows of a table whose column holds the value. */
	public List<Map<String, String>> all(String table, String column, String value) {
		List<Map<String, String>> found = new ArrayList<>();
		for (Map<String, String> row : table(table))
			if (value != null && value.equals(row.get(column))) found.add(row);
		return found;
	}

	/** Adds a row made of column and value pairs, and returns it. */
	public Map<String, String> add(String table, String... pairs) {
		Map<String, String> row = new ConcurrentHashMap<>();
		for (int i = 0; i + 1 < pairs.length; i += 2)
			if (pairs[i + 1] != null) row.put(pairs[i], pairs[i + 1]);
		table(table).add(row);
		return row;
	}

	/** One more than the largest id of a table. */
	public int nextId(String table) {
		int max = 0;
		for (Map<String, String> row : table(table))
			max = Math.max(max, Integer.parseInt(row.get("id")));
		return max + 1;
	}
}
