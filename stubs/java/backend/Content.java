/*
 * Stand-in for the SDK's backend, which can't be had here: the content side. It reads the data
 * files in stubs/data once at start (regions, incidents and local news, points of interest,
 * catalogues, the subscription template) and builds each reply from them per request: filtered by
 * region, language, position and distance, receiver configuration, and the md5/time the caller
 * sends, so that unchanged content answers "nothing new" the way the SDK reads it. Images and
 * agreement files the data names are made here as small PNG and PDF placeholders.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class Content {
    private static final String[] SEGMENT_KEYS = {"locator", "productType", "departureRegionId", "departureCity", "departureIATA",
        "departureCountry", "departureDate", "departureTime", "arrivalRegionId", "arrivalCity", "arrivalIATA", "arrivalCountry",
        "arrivalDate", "arrivalTime", "transitTime", "supplierCode", "supplierName", "route", "travelSegmentKey", "departureGate",
        "departureTerminal", "arrivalGate", "arrivalTerminal"};

    private final Backend backend;
    final JSONObject catalog, subscriptionTemplate, news;
    private final JSONArray incidents, pois;
    private final Map<String, JSONObject> regions = new LinkedHashMap<>();

    Content(File dir, Backend backend) throws Exception {
        this.backend = backend;
        catalog = read(dir, "catalog.json");
        subscriptionTemplate = read(dir, "subscription.json");
        JSONObject incidentData = read(dir, "incidents.json");
        incidents = incidentData.getJSONArray("incidents");
        news = incidentData.getJSONObject("news");
        pois = read(dir, "pois.json").getJSONArray("pois");
        JSONArray list = read(dir, "regions.json").getJSONArray("regions");
        for (int i = 0; i < list.length(); i++) regions.put(list.getJSONObject(i).getString("regionId"), list.getJSONObject(i));
    }

    private static JSONObject read(File dir, String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
    }

    JSONObject region(String id) { return regions.get(id); }

    boolean hasLanguage(String code) throws Exception {
        JSONArray languages = catalog.getJSONArray("languages");
        for (int i = 0; i < languages.length(); i++) if (languages.getJSONObject(i).getString("code").equals(code)) return true;
        return false;
    }

    /** The content functions of ci_appapi.php; null for a name that isn't one. */
    Object call(String fn, Map<String, String> p, Backend.Receiver r) throws Exception {
        String lang = language(p);
        switch (fn) {
            case "apiSDKGetAllFlags": {
                JSONObject flags = new JSONObject();
                for (JSONObject reg : regions.values()) flags.put(reg.getString("regionId"), dataUri(reg.getString("flag")));
                return fresh(p, "flags", flags);
            }
            case "apiSDKGetAllNationalities": {
                JSONArray list = new JSONArray();
                for (JSONObject reg : regions.values()) {
                    if (reg.has("parent")) continue;
                    list.put(new JSONObject().put("description", name(reg, "en")).put("translatedDescription", name(reg, lang))
                            .put("phonePrefix", reg.getJSONArray("phonePrefix")).put("isoCode2", reg.getString("isoCode2"))
                            .put("regionId", reg.getString("regionId")));
                }
                return fresh(p, "nationalities", list);
            }
        }
        Backend.Subscription sub = Backend.subscribed(r);
        switch (fn) {
            case "apiSDKGetAvailableRegions": {
                JSONArray list = new JSONArray();
                for (JSONObject reg : regions.values())
                    list.put(new JSONObject().put("regionId", reg.getString("regionId")).put("isoCode2", reg.getString("isoCode2"))
                            .put("description", name(reg, "en")).put("translatedDescription", name(reg, lang)).put("md5", regionKey(reg)));
                return fresh(p, "regions", list);
            }
            case "apiSDKGetAvailableLanguages":
                return fresh(p, "languages", catalog.getJSONArray("languages"));
            case "apiSDKGetAvailableCurrencies": {
                JSONArray list = new JSONArray(), all = catalog.getJSONArray("currencies");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject c = all.getJSONObject(i);
                    list.put(new JSONObject().put("currencyid", c.getString("currencyid")).put("description", local(c.get("description"), lang))
                            .put("lastupdatetime", new JSONObject().put("date", c.getString("updated")).put("timezone", "+0000"))
                            .put("baseregionid", c.getString("baseregionid")).put("rate", c.getString("rate")));
                }
                return fresh(p, "currencies", list);
            }
            case "apiSDKGetAvailableThreatTypes": {
                JSONArray types = new JSONArray(), all = catalog.getJSONArray("threatTypes");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject t = (JSONObject) local(all.getJSONObject(i), lang);
                    types.put(t.put("threattypeicon", dataUri((String) t.remove("color"))));
                }
                return fresh(p, "availableThreatTypes", new JSONObject().put("threattypes", types)
                        .put("threattypemappings", catalog.getJSONArray("threatTypeMappings")));
            }
            case "apiSDKGetAvailableEventSourceCreators": {
                JSONArray creators = new JSONArray(catalog.getJSONArray("sourceCreators").toString());
                for (int i = 0; i < creators.length(); i++) {
                    JSONObject c = creators.getJSONObject(i);
                    if (c.has("color")) c.put("icon", dataUri((String) c.remove("color")));
                }
                return fresh(p, "availableEventSourceCreators", new JSONObject().put("sourcecreators", creators));
            }
            case "apiSDKGetGeneralContent":
                return fresh(p, "content", local(catalog.getJSONObject("generalContent"), lang));
            case "apiSDKGetPointsOfInterest":
                return fresh(p, "pointsOfInterest", pointsNear(p));
            case "apiSDKGetEmergencyStatus": {
                JSONArray list = new JSONArray();
                for (int i = r.emergencies.size() - 1; i >= 0; i--) {
                    JSONObject e = r.emergencies.get(i);
                    long end = e.getLong("start") + 3600;
                    boolean resolved = Backend.now() >= end;
                    list.put(new JSONObject().put("key", e.getInt("key")).put("resolved", resolved)
                            .put("resolvetime", resolved ? format("yyyy-MM-dd'T'HH:mm:ssZ", end) : JSONObject.NULL));
                }
                return fresh(p, "emergencystatus", list);
            }
            case "setEmergency": {
                JSONObject event = new JSONObject(Backend.need(p, "emergencyButtonEventLog"));
                JSONArray buttons = sub.data.getJSONObject("settings").getJSONArray("emergencyButtons");
                boolean known = false;
                for (int i = 0; i < buttons.length(); i++) known |= buttons.getJSONObject(i).getInt("key") == event.getInt("emergencyButtonKey");
                if (!known) throw new Backend.Fault(106, "Unknown emergency button");
                r.emergencies.add(event.put("key", r.emergencies.size() + 1).put("start", Backend.now()));
                return new JSONObject();
            }
            case "apiSDKGetApiToken":
                return new JSONObject().put("returnValue", 0).put("token", backend.token(20)).put("utcEpochExpirationTime", Backend.now() + 4 * 3600);
            case "apiSDKGetPortalUrl": {
                String url = sub.data.getJSONObject("portal").optString(Backend.need(p, "urltype"), "");
                return url.isEmpty() ? new JSONObject().put("returnValue", 2) : new JSONObject().put("returnValue", 0).put("url", url);
            }
            case "apiSDKGetAgreements":
                return fresh(p, "agreements", sub.data.getJSONArray("agreements"));
            case "getReceiverMessageOverviewAndContentForAllReceiverMessageKeys":
                return feed(p, r, "own");
            case "getReceiverMessageOverviewAndContentForWorldReceiverMessageKeys":
                return feed(p, r, sub.data.getJSONObject("settings").optBoolean("allowWorldEvents") ? "world" : "none");
            case "setReceiverMessageFeedback": {
                String key = incident(Backend.need(p, "receiverMessageKey")).getString("key");
                r.feedback.put(key, new JSONObject().put("isRead", "1".equals(p.get("isRead"))).put("feedback", p.getOrDefault("feedback", ""))
                        .put("rating", Integer.parseInt(p.getOrDefault("rating", "0"))).put("iAmOK", Integer.parseInt(p.getOrDefault("iAmOK", "-1"))));
                return new JSONObject();
            }
            case "getReceiverMessagePermalink": {
                String key = incident(Backend.need(p, "receiverMessageKey")).getString("key");
                return new JSONObject().put("permalink", "https://g1.service.example/alert/" + key + "?s=" + Backend.hex("SHA-1", key + r.key).substring(0, 12));
            }
            case "getWelcomePage":
                return fresh(p, "welcomePage", sub.data.getString("welcomePage"));
            case "getAnalysisFeed":
                return fresh(p, "analysisFeed", sub.data.getString("analysisFeed"));
            case "getTravelBooking": {
                JSONArray all = catalog.getJSONArray("bookings");
                for (int i = 0; r.account != null && i < all.length(); i++) {
                    JSONObject b = all.getJSONObject(i);
                    if (!b.getString("email").equals(r.account.email)) continue;
                    JSONArray given = b.getJSONArray("travelBookings"), segments = new JSONArray();
                    for (int s = 0; s < given.length(); s++) { // the segments still to come: not ended yet
                        JSONObject seg = new JSONObject(given.getJSONObject(s).toString()), end = seg.optJSONObject(seg.has("arrivalDateTime") ? "arrivalDateTime" : "departureDateTime");
                        if (end != null && new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US).parse(end.getString("date") + end.getString("timezone")).getTime() < System.currentTimeMillis()) continue;
                        for (String k : SEGMENT_KEYS) if (!seg.has(k)) seg.put(k, "null");
                        segments.put(seg);
                    }
                    return new JSONObject().put("booking", new JSONObject().put("traveler", b.getJSONObject("traveler")).put("travelBookings", segments));
                }
                return new JSONObject().put("booking", false);
            }
            case "getChatSessions": {
                JSONArray sessions = new JSONArray(sub.data.getJSONArray("chatSessions").toString());
                for (int i = 0; i < sessions.length(); i++) {
                    JSONObject s = sessions.getJSONObject(i);
                    s.put("url", "https://g1.service.example/chat/" + s.getString("accesskey") + "?r=" + r.key);
                }
                return fresh(p, "availableChatSessions", sessions);
            }
        }
        return null;
    }

    /** The checksum protocol: the payload and its md5, or only "nothing new" when the caller has it. */
    static JSONObject fresh(Map<String, String> p, String key, Object payload) throws Exception {
        String md5 = Backend.hex("MD5", payload.toString());
        if (md5.equals(p.get("md5"))) return new JSONObject().put("haveRecentData", true).put("md5", md5);
        return new JSONObject().put(key, payload).put("md5", md5);
    }

    private static String language(Map<String, String> p) {
        return p.getOrDefault("languageId", p.getOrDefault("lang", "en"));
    }

    // ---------------------------------------------------------------- Incidents

    /** A receiver's feed: the world's ("world"), none, or ("own") those of its current and chosen regions and near it. */
    private JSONObject feed(Map<String, String> p, Backend.Receiver r, String scope) throws Exception {
        List<String> wanted = new ArrayList<>();
        double lat = Double.NaN, lon = Double.NaN;
        if (r.status != null) {
            for (JSONObject reg : regions.values()) {
                String iso = reg.getString("isoCode2");
                if (iso.equals(r.status.optString("iso3166_1")) || iso.equals(r.status.optString("iso3166_2"))) wanted.add(reg.getString("regionId"));
            }
            lat = r.status.optDouble("latitude");
            lon = r.status.optDouble("longitude");
        }
        if (r.show.contains("COUNTRIES_OF_INTEREST")) wanted.addAll(r.interest);
        boolean world = scope.equals("world") || (scope.equals("own") && r.show.equals("WORLD"));
        JSONArray messages = new JSONArray();
        for (int i = 0; i < incidents.length(); i++) {
            JSONObject inc = incidents.getJSONObject(i);
            boolean near = false;
            JSONArray locations = inc.getJSONArray("locations");
            for (int l = 0; l < locations.length() && !Double.isNaN(lat) && !Double.isNaN(lon); l++)
                near |= metres(lat, lon, locations.getJSONObject(l).getDouble("latitude"), locations.getJSONObject(l).getDouble("longitude")) < 50000;
            boolean inRegion = false;
            for (String id : wanted) inRegion |= inRegion(inc, id);
            if (!scope.equals("none") && (world || near || inRegion)) {
                JSONObject m = message(inc, language(p));
                if (r.feedback.containsKey(inc.getString("key"))) m.put("feedback", r.feedback.get(inc.getString("key")));
                messages.put(m);
            }
        }
        String md5 = Backend.hex("MD5", messages.toString());
        // Without messages a new md5 alone tells the SDK to empty its stored feed.
        if (md5.equals(p.get("md5")) || messages.length() == 0) return new JSONObject().put("md5", md5);
        return new JSONObject().put("receiverMessages", messages).put("md5", md5);
    }

    private boolean inRegion(JSONObject inc, String regionId) throws Exception {
        JSONArray ids = inc.getJSONArray("regions");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject reg = regions.get(ids.getString(i));
            if (ids.getString(i).equals(regionId) || (reg != null && regionId.equals(reg.optString("parent")))) return true;
        }
        return false;
    }

    private JSONObject incident(String key) throws Exception {
        for (int i = 0; i < incidents.length(); i++) if (incidents.getJSONObject(i).getString("key").equals(key)) return incidents.getJSONObject(i);
        throw new Backend.Fault(106, "Unknown receiver message " + key);
    }

    private JSONObject message(JSONObject inc, String lang) throws Exception {
        long time = inc.getLong("time");
        JSONArray regionList = new JSONArray(), ids = inc.getJSONArray("regions");
        for (int i = 0; i < ids.length(); i++)
            regionList.put(new JSONObject().put("regionId", ids.getString(i)).put("description", name(regions.get(ids.getString(i)), "en")));
        JSONArray classes = new JSONArray(), types = new JSONArray();
        for (int i = 0; i < inc.getJSONArray("classes").length(); i++) classes.put(new JSONObject().put("id", inc.getJSONArray("classes").getString(i)));
        for (int i = 0; i < inc.getJSONArray("threatTypes").length(); i++) types.put(new JSONObject().put("id", inc.getJSONArray("threatTypes").getString(i)));
        return new JSONObject().put("key", inc.getString("key")).put("lastPublicationTime", format("yyyy-MM-dd HH:mm:ss", time))
                .put("epochTime", time).put("severity", inc.getString("severity"))
                .put("description", local(inc.get("heading"), "en")).put("text", local(inc.get("text"), "en")).put("advice", local(inc.get("advice"), "en"))
                .put("descriptionnative", local(inc.get("heading"), lang)).put("textnative", local(inc.get("text"), lang))
                .put("advicenative", local(inc.get("advice"), lang)).put("locations", inc.getJSONArray("locations"))
                .put("regions", regionList).put("eventclasstypes", classes).put("eventthreattypes", types)
                .put("eventsourcecreatorid", inc.getString("source"));
    }

    JSONObject localNews(Map<String, String> p) throws Exception {
        String id = p.getOrDefault("regionId", "");
        if (!regions.containsKey(id)) return new JSONObject().put("error", "unknown region");
        return new JSONObject().put("items", news.optJSONArray(id) == null ? new JSONArray() : news.getJSONArray(id));
    }

    // ---------------------------------------------------------------- Regions

    /** ci_appregionsapi.php: three-line records (file name, contents, time) of the sections asked for that the caller lacks. */
    String regionFiles(Map<String, String> p) throws Exception {
        synchronized (backend) {
            Backend.Receiver r = backend.receivers.get(p.get("receiverKey"));
            r.calls.merge("apiSDKGetRegions", 1, Integer::sum);
            Backend.subscribed(r);
        }
        String lang = Backend.need(p, "languageId"), method = Backend.need(p, "translationMethod");
        JSONObject query = new JSONObject(Backend.need(p, "regionInfoQuery"));
        JSONArray flags = query.getJSONArray("contentFlags");
        StringBuilder out = new StringBuilder();
        for (Iterator<String> it = query.keys(); it.hasNext(); ) {
            JSONObject reg = regions.get(it.next());
            if (reg == null) continue;
            JSONArray times = query.getJSONArray(reg.getString("regionId"));
            for (int i = 0; i < flags.length(); i++) {
                String flag = flags.getString(i);
                JSONObject section = section(reg, flag, lang);
                long time = reg.getLong("modified");
                if (flag.equals("RECENT_INCIDENTS"))
                    for (int k = 0; k < incidents.length(); k++)
                        if (inRegion(incidents.getJSONObject(k), reg.getString("regionId"))) time = Math.max(time, incidents.getJSONObject(k).getLong("time"));
                if (section == null || times.optLong(i) >= time) continue;
                out.append(regionKey(reg)).append('_').append(flag).append('_').append(lang).append('_').append(method).append(".json\n")
                        .append(section).append('\n').append(time).append('\n');
            }
        }
        return out.toString();
    }

    /** The key the SDK files a region's sections under: the md5 it got with the available regions. */
    private static String regionKey(JSONObject reg) { return Backend.hex("MD5", reg.toString()); }

    private JSONObject section(JSONObject reg, String flag, String lang) throws Exception {
        String id = reg.getString("regionId");
        switch (flag) {
            case "BASIC":
                return new JSONObject().put("regioncard", new JSONObject().put("description", name(reg, "en")).put("isocode2", reg.getString("isoCode2"))
                        .put("threatAssessmentLevel", reg.getString("threatLevel")).put("regionid", id)
                        .put("repimages", reg.getJSONArray("repimages")).put("currencies", reg.getJSONArray("currencies")));
            case "CONTENT_NODES":
                return new JSONObject().put("regioncard", local(reg.getJSONArray("content"), lang));
            case "RECENT_INCIDENTS": {
                JSONArray list = new JSONArray();
                for (int i = 0; i < incidents.length(); i++) if (inRegion(incidents.getJSONObject(i), id)) list.put(message(incidents.getJSONObject(i), lang));
                return new JSONObject().put("receiverMessages", list);
            }
            case "EMBASSIES": {
                JSONArray list = new JSONArray(), all = reg.getJSONArray("embassies");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject e = new JSONObject(all.getJSONObject(i).toString());
                    JSONArray home = (JSONArray) e.remove("home"), names = new JSONArray();
                    for (int h = 0; h < home.length(); h++) names.put(name(regions.get(home.getString(h)), lang));
                    list.put(e.put("regionembassykey", e.remove("key")).put("homeregionids", home).put("homeregionnames", names));
                }
                return new JSONObject().put("embassies", list);
            }
            case "ASSISTANCE_INFORMATION":
                return new JSONObject().put("emergencynumbers", reg.getJSONObject("emergency"));
            case "THREAT_ASSESSMENTS":
                return new JSONObject().put("threatassessment", reg.getJSONArray("threats"));
            case "STRUCTURE_NODES":
                return new JSONObject().put("structure", local(reg.getJSONArray("structure"), lang));
            case "POINT_OF_INTEREST": {
                JSONArray list = new JSONArray();
                for (int i = 0; i < pois.length(); i++) if (pois.getJSONObject(i).getString("region").equals(id)) list.put(poi(pois.getJSONObject(i)));
                return new JSONObject().put("pointofinterest", list);
            }
        }
        return null;
    }

    /** The emergency numbers of the settings, by mobile country code and by ISO code. */
    JSONObject emergencyNumbers() throws Exception {
        JSONObject mcc = new JSONObject(), iso = new JSONObject();
        for (JSONObject reg : regions.values()) {
            JSONArray codes = reg.getJSONArray("mcc");
            for (int i = 0; i < codes.length(); i++) mcc.put(codes.getString(i), reg.getJSONObject("emergency"));
            iso.put(reg.getString("isoCode2"), reg.getJSONObject("emergency"));
        }
        return new JSONObject().put("mcc", mcc).put("isoCode2", iso);
    }

    private static String name(JSONObject reg, String lang) throws Exception { return (String) local(reg.get("name"), lang); }

    // ---------------------------------------------------------------- Points of interest

    private JSONArray pointsNear(Map<String, String> p) throws Exception {
        double lat = Double.parseDouble(Backend.need(p, "lat")), lon = Double.parseDouble(Backend.need(p, "long"));
        double radius = Double.parseDouble(Backend.need(p, "radius"));
        String types = Backend.need(p, "poiTypes");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < pois.length(); i++) {
            JSONObject poi = pois.getJSONObject(i);
            double d = metres(lat, lon, poi.getDouble("lat"), poi.getDouble("long"));
            if (types.contains("\"" + poi.getString("type") + "\"") && d <= radius) found.add(poi(poi).put("distance", Math.round(d)));
        }
        found.sort((a, b) -> Long.compare(a.optLong("distance"), b.optLong("distance")));
        return new JSONArray(found);
    }

    private JSONObject poi(JSONObject data) throws Exception {
        JSONObject poi = new JSONObject(data.toString()).put("source", "stand-in");
        return poi.put("regdesc", name(regions.get((String) poi.remove("region")), "en"));
    }

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    // ---------------------------------------------------------------- Files

    /** CDN GETs: region and cobranding images and agreement files that the data names. */
    byte[] cdnFile(String path, Iterable<Backend.Subscription> held) throws Exception {
        int slash = path.lastIndexOf('/');
        String folder = path.substring(0, slash), file = path.substring(slash + 1);
        String base = file.replaceFirst("@[12]x\\.jpg$", "");
        String named = "";
        for (Backend.Subscription s : held) named += "" + s.data.optJSONArray("appdesign") + s.data.optJSONArray("agreements") + s.data.optJSONArray("metadata");
        if (folder.equals("/regionimages") && !base.equals(file)) {
            for (JSONObject reg : regions.values()) if (reg.getJSONArray("repimages").toString().contains("\"" + base + "\"")) return png(base.hashCode());
        } else if (folder.equals("/cobranding") && !base.equals(file)) {
            if (named.contains("\"" + base + "\"")) return png(base.hashCode());
        } else if (folder.equals("/agreements")) {
            if (named.contains("\"" + file + "\"")) return ("%PDF-1.4\n% " + file + " (placeholder of the backend stand-in)\n"
                    + "1 0 obj <</Type/Catalog/Pages 2 0 R>> endobj\n2 0 obj <</Type/Pages/Kids[3 0 R]/Count 1>> endobj\n"
                    + "3 0 obj <</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>> endobj\ntrailer <</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII);
        }
        return null;
    }

    private static String dataUri(String colour) throws Exception {
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png(Integer.parseInt(colour.substring(1), 16)));
    }

    /** An 8x8 PNG of one colour. */
    static byte[] png(int rgb) throws Exception {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < 8; y++) {
                z.write(0);
                for (int x = 0; x < 8; x++) { z.write(rgb >> 16); z.write(rgb >> 8); z.write(rgb); }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(data, "IHDR", new byte[] {0, 0, 0, 8, 0, 0, 0, 8, 8, 2, 0, 0, 0});
        chunk(data, "IDAT", pixels.toByteArray());
        chunk(data, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws Exception {
        byte[] typed = (type).getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typed);
        crc.update(body);
        out.writeInt(body.length);
        out.write(typed);
        out.write(body);
        out.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- Text

    /** Picks the language out of every {"en":..,"sv":..} map in a value (English when missing). */
    static Object local(Object value, String lang) throws Exception {
        if (value instanceof JSONArray) {
            JSONArray in = (JSONArray) value, out = new JSONArray();
            for (int i = 0; i < in.length(); i++) out.put(local(in.get(i), lang));
            return out;
        }
        if (!(value instanceof JSONObject)) return value;
        JSONObject in = (JSONObject) value;
        boolean translations = in.has("en");
        for (Iterator<String> it = in.keys(); it.hasNext(); ) translations &= it.next().matches("[a-z]{2}");
        if (translations) return in.optString(lang, in.getString("en"));
        JSONObject out = new JSONObject();
        for (Iterator<String> it = in.keys(); it.hasNext(); ) {
            String k = it.next();
            out.put(k, local(in.get(k), lang));
        }
        return out;
    }

    private static String format(String pattern, long seconds) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(seconds * 1000));
    }
}
