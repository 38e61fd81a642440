// Part of the Ixsano server stand-in (stubs/server): title checks and video uploads.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.IxsanoServer.Answer;
import standin.IxsanoServer.Request;

final class UploadCalls {

	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

	private UploadCalls() {
	}

	static void register(IxsanoServer server) {
		server.route("/app/CheckTSTitle", r -> Answer.text(check(server, r.get("name"), r.get("cid"))));
		server.route("/app/Upload", r -> upload(server, r));
	}

	/** NoMatch when none of the user's own stops has the title (in any case), MatchFound when one has. */
	static String check(IxsanoServer server, String name, String nickname) {
		if (name == null || name.isBlank() || server.data.find("accounts", "nickname", nickname) == null)
			return "InputProblem";
		for (Map<String, String> stop : server.data.all("stops", "owner", nickname))
			if (name.trim().equalsIgnoreCase(stop.get("title"))) return "MatchFound";
		return "NoMatch";
	}

	/**
	 * A multipart post of the form's fields and the file videofile1 from a logged-in user: the file is
	 * stored and a new stop of that user, not yet completed (processing), is added to the stops.
	 */
	static Answer upload(IxsanoServer server, Request r) throws IOException {
		Map<String, byte[]> parts = parts(r);
		byte[] video = parts.remove("videofile1");
		for (Map.Entry<String, byte[]> part : parts.entrySet())
			r.params.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
		Map<String, String> account = server.account(r);
		if (account == null) return Answer.text("Problem");
		String nickname = account.get("nickname");
		double[] at = IxsanoServer.location(r);
		if (video == null || at == null || !check(server, r.get("name"), nickname).equals("NoMatch"))
			return Answer.text("InputProblem");
		String id = String.valueOf(server.data.nextId("stops"));
		Path file = Path.of(System.getProperty("standin.dir", "target/standin"), "uploads", id + "-videofile1");
		Files.createDirectories(file.getParent());
		Files.write(file, video);
		server.data.add("stops", "id", id, "title", r.get("name").trim(), "author", nickname, "owner", nickname,
				"format", "video", "image", "stop_video.png", "lat", String.valueOf(at[0]), "lng", String.valueOf(at[1]),
				"descr", r.get("desc"), "tags", r.get("tags"), "street", r.get("street"), "city", r.get("city"),
				"state", r.get("state"), "country", r.get("country"), "transcript", r.get("transcript"),
				"uploaded", LocalDate.now().toString(), "numratings", "0", "ratingsum", "0", "showads", "false",
				"completed", "false", "file", file.toString());
		return Answer.text("UploadOK");
	}

	/** The parts of a multipart/form-data body by name (the core leaves multipart bodies unparsed). */
	static Map<String, byte[]> parts(Request r) {
		Map<String, byte[]> parts = new LinkedHashMap<>();
		Matcher boundary = BOUNDARY.matcher(r.contentType == null ? "" : r.contentType);
		if (!boundary.find()) return parts;
		// ISO-8859-1 keeps every byte as one char, so the file comes back unchanged
		String body = new String(r.body, StandardCharsets.ISO_8859_1);
		for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
			int start = part.indexOf("\r\n\r\n");
			Matcher name = NAME.matcher(part);
			if (start < 0 || !name.find() || name.start() > start || !part.endsWith("\r\n")) continue;
			parts.put(name.group(1), part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
		}
		return parts;
	}
}
