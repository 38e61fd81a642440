// Part of the Ixsano server stand-in (stubs/server): log in, new accounts, own lists and favourites, removals, the web pages.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.IxsanoServer.Answer;
import standin.IxsanoServer.Request;

final class AccountCalls {

	private AccountCalls() {
	}

	static void register(IxsanoServer server) {
		server.route("/app/Login", r -> login(server, r));
		server.route("/app/NewAccount", r -> newAccount(server.data, r));
		server.route("/app/MyTourStops", r -> list(server, r, "stops", "owner", null));
		server.route("/app/MyCustomTours", r -> list(server, r, "customtours", "owner", null));
		server.route("/app/MyPurchasedTours", r -> list(server, r, "tours", null, "purchases"));
		server.route("/app/MyTSFaves", r -> list(server, r, "stops", null, "ts"));
		server.route("/app/MyTFaves", r -> list(server, r, "tours", null, "t"));
		server.route("/app/MyCTFaves", r -> list(server, r, "customtours", null, "ct"));
		server.route("/app/RemoveCTTS", r -> remove(server, r, false));
		server.route("/app/RemoveFaves", r -> remove(server, r, true));
	}

	/** Checks the password of the account named by e-mail or nickname and opens a session. */
	private static Answer login(IxsanoServer server, Request r) {
		String name = r.get("loginEmail");
		Map<String, String> account = server.data.find("accounts", "email", name);
		if (account == null) account = server.data.find("accounts", "nickname", name);
		Map<String, Object> json = new LinkedHashMap<>();
		if (account == null) {
			json.put("errorMsg", "There is no account with that user name or e-mail.");
		} else if (!account.get("password").equals(r.get("loginPasswd"))) {
			json.put("errorMsg", "The password is wrong.");
			json.put("Hint", account.get("hint"));
		} else {
			json.put("Nickname", account.get("nickname"));
			json.put("CustomerID", Integer.parseInt(account.get("id")));
			json.put("Session", server.openSession(account.get("nickname")));
			json.put("GeoLocTime", account.get("time"));
			json.put("LengthUnit", account.get("lu"));
			json.put("VideoRes", account.get("res"));
			json.put("CurrLocAccess", account.get("cl"));
		}
		return Answer.json(json);
	}

	/** Adds an account unless its name or e-mail is taken; the app shows any other answer as the error. */
	private static Answer newAccount(Data data, Request r) {
		String email = r.get("loginEmail"), name = r.get("loginName"), password = r.get("loginPasswd");
		if (email == null || name == null || password == null || r.get("loginHint") == null)
			return Answer.text("Fill in every field.");
		if (data.find("accounts", "nickname", name) != null) return Answer.text("That user name is already taken.");
		if (data.find("accounts", "email", email) != null) return Answer.text("That e-mail address already has an account.");
		if (!password.equals(r.get("loginVerPasswd"))) return Answer.text("The two passwords differ.");
		data.add("accounts", "id", String.valueOf(data.nextId("accounts")), "nickname", name, "email", email,
				"password", password, "hint", r.get("loginHint"), "lu", "mi", "time", "short", "res", "low", "cl", "check");
		return Answer.text("Success Verify");
	}

	/**
	 * One page of the session's own rows of a table (by its owner column), or of those that a list of
	 * favourites (nickname|type|id) or purchases (nickname|tourid) names.
	 */
	private static Answer list(IxsanoServer server, Request r, String table, String owner, String named) {
		Map<String, String> account = server.account(r);
		if (account == null) return Answer.text("Problem");
		String nickname = account.get("nickname");
		List<Map<String, String>> rows = new ArrayList<>();
		if (owner != null) {
			rows.addAll(server.data.all(table, owner, nickname));
		} else {
			boolean bought = named.equals("purchases");
			for (Map<String, String> mark : server.data.all(bought ? "purchases" : "favorites", "nickname", nickname)) {
				Map<String, String> row = bought ? server.data.find(table, "id", mark.get("tourid"))
						: named.equals(mark.get("type")) ? server.data.find(table, "id", mark.get("id")) : null;
				if (row != null) rows.add(row);
			}
		}
		return Answer.json(server.page(r, table, rows));
	}

	/** Removes the session's own tour stops or custom tours (type ts or ct), or its favourites of a type. */
	private static Answer remove(IxsanoServer server, Request r, boolean faves) {
		Map<String, String> account = server.account(r);
		String type = r.get("type");
		if (account == null || r.get("ids") == null) return Answer.text("Problem");
		String nickname = account.get("nickname");
		List<String> ids = Arrays.asList(r.get("ids").split(","));
		if (faves) {
			if (!Arrays.asList("ts", "t", "ct").contains(type)) return Answer.text("InputProblem");
			server.data.table("favorites").removeIf(f -> nickname.equals(f.get("nickname")) && type.equals(f.get("type"))
					&& ids.contains(f.get("id")));
		} else {
			if (!Arrays.asList("ts", "ct").contains(type)) return Answer.text("InputProblem");
			server.data.table(type.equals("ts") ? "stops" : "customtours")
					.removeIf(row -> nickname.equals(row.get("owner")) && ids.contains(row.get("id")));
		}
		return Answer.text("RemoveOK");
	}
}
