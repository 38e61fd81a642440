// Part of the Ixsano server stand-in (stubs/server): the media stream and its messages, ads and business pages.
package standin;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.IxsanoServer.Answer;
import standin.IxsanoServer.Request;

final class MediaCalls {

	private MediaCalls() {
	}

	static void register(IxsanoServer server) {
		server.route("/app/MobileStream", r -> stream(server, r));
		server.route("/app/MobileMessage", r -> {
			// the player's StreamInfo XML, kept as it came
			server.data.add("messages", "xml", new String(r.body, StandardCharsets.UTF_8));
			return Answer.text("OK");
		});
		server.route("/app/MobileDisplayAds", r -> ads(server, r));
		server.route("/app/BizPageInfo", r -> bizPage(server, r));
	}


	/**
	 * The stream of a tour stop (tsid), tour (tid), custom tour (cid) or ad (adid), on one line. A member
	 * (logged in, ttype other than sample) gets a free tour or custom tour whole, and a priced tour whole once
	 * purchased; anyone else gets its first stop. The first ad that has a section (adIntro, adNode, adExit)
	 * comes first where the item shows ads or the stream is not whole.
	 */
	private static Answer stream(IxsanoServer server, Request r) throws IOException {
		Data data = server.data;
		Map<String, String> account = server.account(r);
		int tsid = r.getInt("tsid", -1), ctid = r.getInt("ctid", -1), tid = r.getInt("tid", -1), adid = r.getInt("adid", -1);
		String table = tid > 0 ? "tours" : ctid > 0 ? "customtours" : tsid > 0 ? "stops" : "ads";
		Map<String, String> item = data.find(table, "id", String.valueOf(Math.max(Math.max(tsid, ctid), Math.max(tid, adid))));
		if (item == null) return Answer.NOT_FOUND;
		String stid = String.valueOf(data.nextId("streams"));
		data.add("streams", "id", stid, "item", table + " " + item.get("id"), "ttype", r.get("ttype"), "res", r.get("res"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><Tours stid=\"" + stid + "\">");
		if (table.equals("ads")) {
			if (!adStop(server, item, false, "", xml)) return Answer.NOT_FOUND;
		} else {
			List<String> stops = Arrays.asList(item.getOrDefault("stops", item.get("id")).split(","));
			String owner = tid > 0 ? " tID=\"" + tid + "\"" : ctid > 0 ? " ctID=\"" + ctid + "\"" : "";
			boolean member = account != null && !"sample".equals(r.get("ttype"));
			boolean purchased = account != null && tid > 0 && data.all("purchases", "nickname", account.get("nickname"))
					.stream().anyMatch(p -> String.valueOf(tid).equals(p.get("tourid")));
			boolean whole = table.equals("stops") || member && (Double.parseDouble(item.getOrDefault("price", "0")) == 0 || purchased);
			if (!whole || Boolean.parseBoolean(item.get("showads")) && !purchased)
				for (Map<String, String> ad : data.table("ads"))
					if (adStop(server, ad, true, owner, xml)) break;
			for (String id : whole ? stops : stops.subList(0, 1)) {
				Map<String, String> stop = data.find("stops", "id", id);
				if (stop == null) continue; // removed by its owner
				xml.append("<tourStop lat=\"" + stop.get("lat") + "\" lon=\"" + stop.get("lng") + "\" jpgURL=\""
						+ IxsanoServer.url("/" + stop.get("image")) + "\" titleInfo=\"" + attr(stop.get("title")) + "\"" + owner
						+ " tsID=\"" + id + "\">");
				for (Map<String, String> section : data.all("sections", "item", "ts" + id))
					node(server, "tourNode", "", section, xml);
				xml.append("</tourStop>");
			}
		}
		return Answer.text(xml.append("</Tours>").toString());
	}

	/** An ad's stop: its own section, between the intro and the exit when it breaks into a tour. */
	private static boolean adStop(IxsanoServer server, Map<String, String> ad, boolean inTour, String owner, StringBuilder xml)
			throws IOException {
		Map<String, String> section = server.data.find("sections", "item", "ad" + ad.get("id"));
		if (section == null) return false;
		Map<String, String> biz = server.data.find("bizpages", "id", ad.get("bizpage"));
		String click = biz != null ? biz.get("destinationurl") : ad.get("destinationurl");
		xml.append("<tourStop jpgURL=\"" + IxsanoServer.url("/" + section.get("image")) + "\" titleInfo=\"Advertisement\"" + owner
				+ " adID=\"" + ad.get("id") + "\">");
		if (inTour) node(server, "adIntro", "", server.data.find("sections", "item", "adintro"), xml);
		node(server, "adNode", (ad.get("image") != null ? " adURL=\"" + IxsanoServer.url("/" + ad.get("image")) + "\"" : "")
				+ (click != null ? " click2URL=\"" + attr(click) + "\"" : "") + " adID=\"" + ad.get("id") + "\"", section, xml);
		if (inTour) node(server, "adExit", "", server.data.find("sections", "item", "adexit"), xml);
		xml.append("</tourStop>");
		return true;
	}

	private static void node(IxsanoServer server, String name, String attrs, Map<String, String> section, StringBuilder xml)
			throws IOException {
		String media = IxsanoServer.url("/" + section.get("media"));
		xml.append("<" + name + attrs + ">");
		xml.append(section.get("kind").equals("video") ? "<VideoInfo>" + media + "</VideoInfo>" : "<MP3Info>" + media + "</MP3Info>");
		if (section.get("image") != null) {
			int[] size = size(server, section.get("image"));
			xml.append("<imageInfo picwidth=\"" + size[0] + "\" picheight=\"" + size[1] + "\">" + IxsanoServer.url("/" + section.get("image"))
					+ "</imageInfo>");
		}
		xml.append("<duration>" + section.get("duration") + "</duration></" + name + ">");
	}

	/** The ads stored for a page ("Tour" holds for every "Tour_TID_n"), in their order; nothing when none. */
	private static Answer ads(IxsanoServer server, Request r) throws IOException {
		String page = String.valueOf(r.get("page"));
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> ad : server.data.table("ads"))
			if (page.equals(ad.get("page")) || page.startsWith(ad.get("page") + "_")) rows.add(ad);
		if (rows.isEmpty()) return Answer.text("");
		rows.sort(Comparator.comparingInt(ad -> Integer.parseInt(ad.get("order"))));
		List<Object> ads = new ArrayList<>();
		for (Map<String, String> ad : rows) {
			Map<String, Object> json = new LinkedHashMap<>();
			json.put("AdID", Integer.parseInt(ad.get("id")));
			json.put("AdOrder", Integer.parseInt(ad.get("order")));
			if (ad.get("bizpage") != null) json.put("BizPageAdID", Integer.parseInt(ad.get("bizpage")));
			json.put("Type", ad.get("type"));
			json.put("Headline", ad.get("headline"));
			json.put("Line1", ad.get("line1"));
			json.put("Line2", ad.get("line2"));
			json.put("DisplayURL", ad.get("displayurl"));
			json.put("DestinationURL", ad.get("destinationurl"));
			if (ad.get("image") != null) {
				int[] size = size(server, ad.get("image"));
				json.put("Image", IxsanoServer.url("/" + ad.get("image")));
				json.put("PicWidth", size[0]);
				json.put("PicHeight", size[1]);
			}
			ads.add(json);
		}
		return Answer.json(Map.of("Ads", ads));
	}

	private static Answer bizPage(IxsanoServer server, Request r) {
		Map<String, String> biz = server.data.find("bizpages", "id", r.get("bpid"));
		if (biz == null) return Answer.NOT_FOUND;
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("BizPageID", Integer.parseInt(biz.get("id")));
		if (biz.get("adid") != null) json.put("AdID", Integer.parseInt(biz.get("adid")));
		json.put("Title", biz.get("title"));
		json.put("ImageURL", IxsanoServer.url("/" + biz.get("image")));
		json.put("Phone", biz.get("phone"));
		json.put("DisplayURL", biz.get("displayurl"));
		json.put("DestinationURL", biz.get("destinationurl"));
		json.put("Products", biz.get("products"));
		json.put("Description", biz.get("descr"));
		json.put("HOP", biz.get("hop"));
		double miles = IxsanoServer.milesTo(r, biz);
		if (miles >= 0) json.put("Distance", IxsanoServer.distance(r, miles));
		for (String key : new String[] { "Street", "City", "State", "Country" })
			json.put(key, biz.get(key.toLowerCase()));
		json.put("Lat", Double.parseDouble(biz.get("lat")));
		json.put("Lng", Double.parseDouble(biz.get("lng")));
		return Answer.json(json);
	}

	/** Width and height of a PNG file of the stand-in's folder, from its header. */
	private static int[] size(IxsanoServer server, String png) throws IOException {
		ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(server.home.resolve("files").resolve(png)), 16, 8);
		return new int[] { header.getInt(), header.getInt() };
	}

	private static String attr(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
