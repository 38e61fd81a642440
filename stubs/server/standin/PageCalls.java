// Part of the Ixsano server stand-in (stubs/server): tour, tour stop and custom tour pages: ratings, favourites, flags, share pages.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.IxsanoServer.Answer;
import standin.IxsanoServer.Request;

final class PageCalls {

	private static final String FLAGS = "graphicV|have|TOUV|sexExp|mature|commercial";

	private PageCalls() {
	}

	static void register(IxsanoServer server) {
		server.route("/app/ContentPageInfo", r -> page(server, r));
		server.route("/app/Rate", r -> rate(server, r));
		server.route("/app/AddFave", r -> fave(server, r));
		server.route("/app/Flag", r -> flag(server, r));
		server.route("/tour", r -> share(server, "tours", r.get("tid")));
		server.route("/tourstop", r -> share(server, "stops", r.get("tsid")));
		server.route("/customtour", r -> share(server, "customtours", r.get("ctid")));
	}

	/** The page's table and row: a stop (tsid) before a tour (tid) before a custom tour (ctid); null when none is found. */
	private static String[] which(Request r) {
		if (r.getInt("tsid", -1) > 0) return new String[] { "stops", "ts", r.get("tsid").trim() };
		if (r.getInt("tid", -1) > 0) return new String[] { "tours", "t", r.get("tid").trim() };
		if (r.getInt("ctid", -1) > 0) return new String[] { "customtours", "ct", r.get("ctid").trim() };
		return null;
	}

	private static Map<String, String> row(IxsanoServer server, String[] which) {
		return which == null ? null : server.data.find(which[0], "id", which[2]);
	}

	private static Answer page(IxsanoServer server, Request r) {
		String[] which = which(r);
		Map<String, String> row = row(server, which);
		if (row == null) return Answer.text("");
		Map<String, Object> json = server.item(r, which[0], row);
		// pages name the format as "Audio", "Video" or "Mixed"
		String format = row.get("format");
		json.put("Format", format.substring(0, 1).toUpperCase(Locale.ROOT) + format.substring(1));
		for (String[] key : new String[][] { { "Descr", "descr" }, { "Tags", "tags" }, { "Street", "street" },
				{ "City", "city" }, { "State", "state" }, { "Country", "country" } })
			if (row.get(key[1]) != null) json.put(key[0], row.get(key[1]));
		Map<String, String> account = server.account(r);
		json.put("AlreadyRated", account != null && rating(server, account, which) != null);
		if (row.get("stops") != null) {
			List<Object> stops = new ArrayList<>();
			// a stop that its owner removed is left out
			for (String id : row.get("stops").split(",")) {
				Map<String, String> stop = server.data.find("stops", "id", id);
				if (stop != null) stops.add(server.item(r, "stops", stop));
			}
			json.put("Results", stops);
		}
		return Answer.json(json);
	}

	private static Map<String, String> rating(IxsanoServer server, Map<String, String> account, String[] which) {
		for (Map<String, String> rating : server.data.all("ratings", "nickname", account.get("nickname")))
			if (rating.get("type").equals(which[1]) && rating.get("id").equals(which[2])) return rating;
		return null;
	}

	/** Stores one rating (0 to 5) an account gives an item, a later one replacing it, and answers the new average. */
	private static Answer rate(IxsanoServer server, Request r) {
		String[] which = which(r);
		Map<String, String> row = row(server, which), account = server.account(r);
		int value = r.getInt("rating", -1);
		if (row == null || account == null || value < 0 || value > 5) return Answer.text("");
		Map<String, String> rating = rating(server, account, which);
		double sum = Double.parseDouble(row.get("ratingsum")) + value;
		int count = Integer.parseInt(row.get("numratings"));
		if (rating == null) {
			server.data.add("ratings", "nickname", account.get("nickname"), "type", which[1], "id", which[2], "rating", "" + value);
			count++;
		} else {
			sum -= Integer.parseInt(rating.get("rating"));
			rating.put("rating", "" + value);
		}
		row.put("ratingsum", "" + sum);
		row.put("numratings", "" + count);
		return Answer.text(String.format(Locale.ROOT, "AvgRating:%.1f;NumRating:%d", sum / count, count));
	}

	private static Answer fave(IxsanoServer server, Request r) {
		String[] which = which(r);
		Map<String, String> account = server.account(r);
		if (row(server, which) == null || account == null) return Answer.text("Problem");
		boolean found = false;
		for (Map<String, String> fave : server.data.all("favorites", "nickname", account.get("nickname")))
			found |= fave.get("type").equals(which[1]) && fave.get("id").equals(which[2]);
		if (!found) server.data.add("favorites", "nickname", account.get("nickname"), "type", which[1], "id", which[2]);
		return Answer.text("FavesOK");
	}

	/** Records a flag; a stop's page takes "FlagOK" for it, a tour's or custom tour's page "OK". */
	private static Answer flag(IxsanoServer server, Request r) {
		String[] which = which(r);
		Map<String, String> account = server.account(r);
		String code = r.get("flag");
		if (row(server, which) == null || account == null || code == null || !code.matches(FLAGS)) return Answer.text("Problem");
		server.data.add("flags", "nickname", account.get("nickname"), "type", which[1], "id", which[2], "flag", code);
		return Answer.text(which[1].equals("ts") ? "FlagOK" : "OK");
	}

	/** The page a shared link names: the item's title, author, description and, for a tour, its stops. */
	private static Answer share(IxsanoServer server, String table, String id) {
		Map<String, String> row = server.data.find(table, "id", id);
		if (row == null) return Answer.NOT_FOUND;
		StringBuilder html = new StringBuilder("<html><head><title>").append(row.get("title")).append("</title></head><body><h1>")
				.append(row.get("title")).append("</h1><p>by ").append(row.get("author")).append("</p><p>")
				.append(row.get("descr")).append("</p>");
		if (row.get("stops") != null) {
			html.append("<ol>");
			for (String stop : row.get("stops").split(","))
				html.append("<li>").append(server.data.find("stops", "id", stop).get("title")).append("</li>");
			html.append("</ol>");
		}
		html.append("</body></html>");
		return new Answer(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
	}
}
