// Part of the Ixsano server stand-in (stubs/server): nearby lists, the geocoder (issue: find what is near).
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.IxsanoServer.Answer;
import standin.IxsanoServer.Request;

final class ExploreCalls {

	private ExploreCalls() {
	}

	static void register(IxsanoServer server) {
		server.route("/app/Explore", r -> explore(server, r));
		server.route("/app/ConvertAddr", r -> convertAddr(server, r));
	}

	/**
	 * A page (cp, from 1) of the tour stops, tours or custom tours (sp) that hold every search word, nearest
	 * first. Points of interest (type=POI) have no table here, so their list is empty.
	 */
	private static Answer explore(IxsanoServer server, Request r) {
		String sp = r.get("sp");
		String table = "POI".equals(r.get("type")) ? "pois"
				: "TourStops".equals(sp) ? "stops" : "Tours".equals(sp) ? "tours" : "CustomTours".equals(sp) ? "customtours" : null;
		if (table == null) return Answer.text("Problem");
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> row : server.data.table(table))
			if (matches(row, r.get("search"))) rows.add(row);
		rows.sort(Comparator.comparingDouble(row -> IxsanoServer.milesTo(r, row)));
		String name = table.equals("pois") ? "NearbyPointsOfInterest" : table.equals("stops") ? "NearbyTourStops"
				: table.equals("tours") ? "NearbyTours" : "NearbyCustomTours";
		return Answer.json(Map.of(name, server.page(r, table, rows)));
	}

	/** Whether each word of the search is in the row's title, author, description or tags. */
	private static boolean matches(Map<String, String> row, String search) {
		if (search == null || search.isBlank()) return true;
		String text = String.join(" ", row.getOrDefault("title", ""), row.getOrDefault("author", ""),
				row.getOrDefault("descr", ""), row.getOrDefault("tags", "")).toLowerCase(Locale.ROOT);
		for (String word : search.toLowerCase(Locale.ROOT).trim().split("\\s+"))
			if (!text.contains(word)) return false;
		return true;
	}

	/** Lat and Lng of a known address (any case); for an unknown one, an answer without them. */
	private static Answer convertAddr(IxsanoServer server, Request r) {
		String address = r.get("addr") == null ? "" : r.get("addr").trim();
		for (Map<String, String> row : server.data.table("addresses"))
			if (row.get("address").equalsIgnoreCase(address)) {
				Map<String, Object> json = new LinkedHashMap<>();
				json.put("Lat", Double.parseDouble(row.get("lat")));
				json.put("Lng", Double.parseDouble(row.get("lng")));
				return Answer.json(json);
			}
		return Answer.json(Map.of("Error", "Address not found"));
	}
}
