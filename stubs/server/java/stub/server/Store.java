// Stand-in for the app's web API (MobileWebApi, QAAWebAPI, Authentication): the in-memory store
// behind WebApiServer and one case per call the app makes. It is loaded at start from the seed
// files of a data directory (lookups.json, users.json, questions.json, update.json, files/);
// changes stay in memory. It uses only the org.json calls that Android's org.json has too (it also
// runs inside Robolectric tests), in methods declaring "throws Exception" as JSONException is
// checked there.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Store {

    static final String PHOTOS = "/MobileWebApi/Images/ProfilesPictures/";

    /** Answered as an error status with {"message": ...}. */
    static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class Person {
        String id, email, password, firstName, lastName, gender, dateOfBirth, mobile, countryId, cityId;
        String touchPointName = "", accountTypeId, specificationId, subSpecificationId, photo;
        int type; // healthcareProviderType: 0 individual provider, 1 business provider, -1 normal user
        Double latitude, longitude;
        boolean lookingForJob, paperSent;
        final Set<String> favorites = new LinkedHashSet<>();
        final Map<String, Map<String, Integer>> ratings = new HashMap<>(); // endorsement -> rater -> rate
    }

    /** A question, answer or comment. */
    static class Post {
        String id, personId, body, date;
        final Set<String> useful = new HashSet<>(), emphasis = new HashSet<>();
        final List<String[]> files = new ArrayList<>(); // {fileName, fileUrl}
    }

    static final class Question extends Post {
        String title, categoryId, subCategoryId;
        boolean anonymous;
        int views;
        final List<String> tags = new ArrayList<>();
        final List<Answer> answers = new ArrayList<>();
    }

    static final class Answer extends Post {
        Question question;
        final List<Post> comments = new ArrayList<>();
    }

    private final Path dir;
    private final JSONObject lists; // kind -> rows {id, name, nameAr?, parent?, ...}
    private final Map<String, Person> people = new LinkedHashMap<>();
    private final List<Question> questions = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>(), photos = new HashMap<>(); // by lower-case name / path
    private final Map<String, Integer> last = new HashMap<>(); // highest id per kind

    Store(Path dir) throws Exception {
        this.dir = dir;
        lists = new JSONObject(read("lookups.json"));
        JSONArray users = new JSONArray(read("users.json"));
        for (int i = 0; i < users.length(); i++) {
            JSONObject o = users.getJSONObject(i);
            Person p = new Person();
            p.id = seen("person", s(o, "id"));
            p.type = o.optInt("type", -1);
            p.email = s(o, "email"); p.password = s(o, "password");
            p.firstName = s(o, "firstName"); p.lastName = s(o, "lastName");
            p.gender = s(o, "gender"); p.dateOfBirth = s(o, "dateOfBirth"); p.mobile = s(o, "mobile");
            p.countryId = s(o, "countryId"); p.cityId = s(o, "cityId"); p.touchPointName = s(o, "inTouchPointName");
            p.accountTypeId = str(o, "accountTypeId"); p.specificationId = str(o, "specificationId");
            p.subSpecificationId = str(o, "subSpecificationId");
            if (o.has("latitude")) { p.latitude = o.getDouble("latitude"); p.longitude = o.getDouble("longitude"); }
            p.lookingForJob = o.optBoolean("isLookingForJob"); p.paperSent = o.optBoolean("paperSent", true);
            p.photo = PHOTOS + p.id + ".jpg";
            strings(o.optJSONArray("favorites"), p.favorites);
            JSONObject ratings = o.optJSONObject("ratings");
            for (Iterator<String> ends = ratings == null ? null : ratings.keys(); ends != null && ends.hasNext(); ) {
                String end = ends.next();
                JSONObject raters = ratings.getJSONObject(end);
                Map<String, Integer> m = new HashMap<>();
                for (Iterator<String> r = raters.keys(); r.hasNext(); ) {
                    String rater = r.next();
                    m.put(rater, raters.getInt(rater));
                }
                p.ratings.put(end, m);
            }
            people.put(p.id, p);
        }
        JSONArray qs = new JSONArray(read("questions.json"));
        for (int i = 0; i < qs.length(); i++) {
            JSONObject o = qs.getJSONObject(i);
            Question q = post(o, new Question(), "question");
            q.title = s(o, "title"); q.categoryId = s(o, "categoryId"); q.subCategoryId = s(o, "subCategoryId");
            q.anonymous = o.optBoolean("askAnonymously"); q.views = o.optInt("views");
            strings(o.optJSONArray("tags"), q.tags);
            JSONArray as = o.optJSONArray("answers");
            for (int j = 0; as != null && j < as.length(); j++) {
                Answer a = post(as.getJSONObject(j), new Answer(), "answer");
                a.question = q;
                JSONArray cs = as.getJSONObject(j).optJSONArray("comments");
                for (int k = 0; cs != null && k < cs.length(); k++)
                    a.comments.add(post(cs.getJSONObject(k), new Post(), "comment"));
                q.answers.add(a);
            }
            questions.add(q);
        }
        if (Files.isDirectory(dir.resolve("files")))
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir.resolve("files"))) {
                for (Path f : ds) files.put(f.getFileName().toString().toLowerCase(), Files.readAllBytes(f));
            }
    }

    private <T extends Post> T post(JSONObject o, T p, String kind) throws Exception {
        p.id = seen(kind, s(o, "id"));
        p.personId = s(o, "personId"); p.body = s(o, "body"); p.date = s(o, "creationDate");
        strings(o.optJSONArray("useful"), p.useful);
        strings(o.optJSONArray("emphasis"), p.emphasis);
        JSONArray fs = o.optJSONArray("files");
        for (int i = 0; fs != null && i < fs.length(); i++)
            p.files.add(new String[]{s(fs.getJSONObject(i), "fileName"), s(fs.getJSONObject(i), "fileUrl")});
        return p;
    }

    /** A seed file's text without its comment lines (lines starting with "//"). */
    private String read(String name) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String line : Files.readAllLines(dir.resolve(name), StandardCharsets.UTF_8))
            if (!line.trim().startsWith("//")) sb.append(line).append('\n');
        return sb.toString();
    }

    // ---- the calls ----

    /** One case per call the app makes: "METHOD path" in lower case with the service prefix
     *  shortened (m: /MobileWebApi/api/Mobiles/, q: /QAAWebAPI/api/, a: /Authentication/api/).
     *  q holds the query values by lower-case key, b the JSON body ({} when none). */
    synchronized Object call(String method, String path, Map<String, String> q, JSONObject b) throws Exception {
        boolean ar = "ar-sy".equalsIgnoreCase(q.get("languagecode"));
        int page = number(q.get("pagenumber"), 0), size = Math.max(1, number(q.get("pagesize"), 10));
        String viewer = q.get("accountid");
        Person account = people.get(viewer), user = people.get(q.get("userid"));
        switch (method + " " + path.replaceFirst("^/mobilewebapi/api/mobiles/", "m:")
                .replaceFirst("^/qaawebapi/api/", "q:").replaceFirst("^/authentication/api/", "a:")) {
            case "GET m:getcountries": return list("countries", null, ar);
            case "POST m:getcitiesbycountry": return list("cities", need(q, "countryId"), ar);
            case "GET m:getaccounttypes": return list("accountTypes", null, ar);
            case "POST m:getspecification": return list("specifications", need(q, "accountTypeId"), ar);
            case "POST m:getsubspecification": return list("subSpecifications", need(q, "specificationId"), ar);
            case "GET m:getendorsements": return list("endorsements", need(q, "accountTypeId"), ar);
            case "GET m:gettoptenhealthcareprovider":
            case "POST m:gettoptenhealthcareprovider": { // by average endorsement rate, best first
                List<Person> l = providers();
                l.sort(Comparator.comparingDouble((Person p) -> -average(p)).thenComparingInt(p -> Integer.parseInt(p.id)));
                return cards(l, page, size);
            }
            case "POST m:textsearch": { // every word in a name, (sub-)specification, country or city
                List<Person> l = new ArrayList<>();
                for (Person p : providers()) {
                    String words = p.touchPointName + " " + p.firstName + " " + p.lastName;
                    for (boolean arabic : new boolean[]{false, true})
                        words += " " + name("specifications", p.specificationId, arabic) + " " + name("subSpecifications", p.subSpecificationId, arabic)
                                + " " + name("countries", p.countryId, arabic) + " " + name("cities", p.cityId, arabic);
                    if (hasWords(words, q.get("searchtext"))) l.add(p);
                }
                return cards(l, page, size);
            }
            case "POST m:advancedsearch": { // accountId is the account type; endorsementRating the least average
                String end = str(b, "endorsementId");
                List<Person> l = new ArrayList<>();
                for (Person p : providers())
                    if (matches(str(b, "accountId"), p.accountTypeId) && matches(str(b, "countryId"), p.countryId)
                            && matches(str(b, "cityId"), p.cityId) && matches(str(b, "specificationId"), p.specificationId)
                            && matches(str(b, "subSpecificationId"), p.subSpecificationId) && matches(str(b, "gender"), p.gender)
                            && (!b.optBoolean("isLookingForJob") || p.lookingForJob)
                            && (end == null || average(p.ratings.getOrDefault(end, Map.of()).values()) >= b.optInt("endorsementRating")))
                        l.add(p);
                return cards(l, page, size);
            }
            case "GET m:getfavoritehealthcareprovider": {
                List<Person> l = new ArrayList<>();
                for (String id : found(user, "account").favorites) l.add(people.get(id));
                return cards(l, 0, l.size());
            }
            case "PUT m:setfavoritelist": {
                Person f = people.get(q.get("favoritepersonid"));
                String status = q.get("favoritestatus");
                if (account == null || f == null || f == account || !isBool(status)) return false;
                if (Boolean.parseBoolean(status)) account.favorites.add(f.id);
                else account.favorites.remove(f.id);
                return true;
            }
            case "GET m:gethealthcareproviderendorsements": return endorsements(q.get("healthcareproviderid"), account, ar);
            case "POST m:setendorsementforhealthcareprovider": { // answers the new average as one digit
                Person p = people.get(q.get("healthcareproviderid"));
                String end = q.get("endorsementid"), rate = q.get("rate");
                JSONObject kind = item("endorsements", end);
                if (p == null || account == null || account == p || rate == null || !rate.matches("[1-5]")
                        || kind == null || !kind.optString("parent").equals(p.accountTypeId)) return false;
                Map<String, Integer> rates = p.ratings.computeIfAbsent(end, k -> new HashMap<>());
                rates.put(account.id, Integer.parseInt(rate));
                return Math.round(average(rates.values()));
            }
            case "PUT m:setislookingforjob": {
                String value = q.get("islookingforjob");
                if (user == null || user.type != 0 || !isBool(value)) return false;
                user.lookingForJob = Boolean.parseBoolean(value);
                return true;
            }
            case "PUT m:setuserlocation": {
                double lat = b.optDouble("latitude"), lng = b.optDouble("longitude");
                if (user == null || !(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) return false; // NaN fails too
                user.latitude = lat; user.longitude = lng;
                return true;
            }
            case "PUT m:updateuserphoto": { // body {imageData: base64, imageExtension}; served at the photo path
                String data = str(b, "imageData"), ext = str(b, "imageExtension");
                byte[] bytes;
                try {
                    bytes = Base64.getMimeDecoder().decode(data == null ? "" : data);
                } catch (IllegalArgumentException e) {
                    bytes = new byte[0];
                }
                if (user == null || bytes.length == 0) return false;
                user.photo = PHOTOS + user.id + "." + (ext == null ? "jpg" : ext.toLowerCase());
                photos.put(user.photo.toLowerCase(), bytes);
                return true;
            }
            case "GET m:ispapersent": return found(user, "account").type == -1 || user.paperSent;
            case "GET m:checkforupdates": return new JSONObject(read("update.json")); // read on every call
            case "POST m:isemailavailable": {
                String email = q.get("email");
                return email != null && email.contains("@") && byEmail(email) == null;
            }
            case "POST m:istouchpointnameavailable": {
                String name = q.get("touchpointname");
                return name != null && byTouchPoint(name) == null;
            }
            case "POST m:registerhealthcareprovider":
            case "POST m:registernormaluser": return register(b, path.endsWith("registerhealthcareprovider"));
            case "PUT m:updatepersonbasicinformation": {
                Person p = found(people.get(str(b, "id")), "account");
                apply(p, b, false);
                return user(p);
            }
            case "POST a:account/login": {
                Person p = byEmail(q.get("email"));
                if (p == null || !p.password.equals(q.get("password"))) throw new ApiError(400, "The email or password is incorrect.");
                return user(p);
            }
            case "GET q:category/getcategories": return list("categories", null, ar);
            case "GET q:category/getsubcategories": return list("subCategories", need(q, "categoryId"), ar);
            case "GET q:question/getquestiontags": {
                JSONArray all = list("tags", null, ar), a = new JSONArray();
                List<Object> hits = new ArrayList<>();
                for (int i = 0; i < all.length(); i++)
                    if (hasWords(all.getJSONObject(i).getString("name"), q.get("searchstring"))) hits.add(all.get(i));
                for (Object t : page(hits, page, size)) a.put(t);
                return a;
            }
            case "POST q:question/getquestions": return questions(b, viewer, q.get("orderbyquestions"), page, size, ar);
            case "GET q:question/getquestioninformation": {
                Question question = found(question(q.get("questionid")), "question");
                JSONArray answers = new JSONArray();
                for (Answer a : question.answers) answers.put(answerJson(a, viewer, ar));
                return questionJson(question, viewer, ar).put("answers", answers);
            }
            case "GET q:answer/getanswerinformation": return answerJson(found(answer(q.get("answerid")), "answer"), viewer, ar);
            case "PUT q:question/addviewtoquestion": {
                Question question = question(q.get("questionid"));
                if (question != null) question.views++;
                return question != null;
            }
            case "PUT q:question/setusefulvoteforquestion": return vote(question(q.get("questionid")), account, q.get("votestatus"), false);
            case "PUT q:question/setemphasisvoteforquestion": return vote(question(q.get("questionid")), account, q.get("votestatus"), true);
            case "PUT q:answer/setusefulvoteforanswer": return vote(answer(q.get("answerid")), account, q.get("votestatus"), false);
            case "PUT q:answer/setemphasisvoteforanswer": return vote(answer(q.get("answerid")), account, q.get("votestatus"), true);
            case "GET q:question/getaccountinformation": { // the author of itemType 0 question, 1 answer, 2 comment
                String id = q.get("itemid"), type = q.get("itemtype");
                Post p = found("0".equals(type) ? question(id) : "1".equals(type) ? answer(id) : "2".equals(type) ? comment(id) : null, "item");
                if (p instanceof Question && ((Question) p).anonymous) throw new ApiError(403, "This question was asked anonymously.");
                return card(people.get(p.personId), ar);
            }
            case "POST q:question/addnewquestion": return addQuestion(b);
            case "POST q:answer/addnewanswer": return addPost(b, false);
            case "POST q:comment/addnewcomment": return addPost(b, true);
            case "PUT q:question/updatequestioninformation": return edit(question(str(b, "questionId")), b, "questionBody");
            case "PUT q:answer/updateanswerinformation": return edit(answer(str(b, "answerId")), b, "answerBody");
            case "PUT q:comment/updatecommentinformation": return edit(comment(str(b, "commentId")), b, "body");
            case "DELETE q:answer/removeanswer": { // by the author only
                Answer a = answer(q.get("answerid"));
                return a != null && a.personId.equals(viewer) && a.question.answers.remove(a);
            }
            case "DELETE q:comment/removecomment": {
                Answer a = answerOfComment(q.get("commentid"));
                Post c = comment(q.get("commentid"));
                return c != null && c.personId.equals(viewer) && a.comments.remove(c);
            }
            default: throw new ApiError(404, "No HTTP resource was found that matches " + method + " " + path + ".");
        }
    }

    // ---- helpers ----

    private String seen(String kind, String id) {
        last.merge(kind, Integer.parseInt(id), Math::max);
        return id;
    }

    private String next(String kind) {
        return String.valueOf(last.merge(kind, 1, Integer::sum));
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
    }

    /** The value as trimmed text; null when missing, JSON null, empty or the text "null". */
    static String str(JSONObject o, String key) {
        Object v = o.opt(key);
        String s = v == null || v == JSONObject.NULL ? "" : String.valueOf(v).trim();
        return s.isEmpty() || s.equals("null") ? null : s;
    }

    private static String s(JSONObject o, String key) {
        String v = str(o, key);
        return v == null ? "" : v;
    }

    private static void strings(JSONArray a, Collection<String> into) {
        for (int i = 0; a != null && i < a.length(); i++) into.add(a.optString(i));
    }

    private static <T> T found(T x, String what) {
        if (x == null) throw new ApiError(404, "The " + what + " was not found.");
        return x;
    }

    private static String need(Map<String, String> q, String key) {
        if (q.get(key.toLowerCase()) == null) throw new ApiError(400, key + " is required.");
        return q.get(key.toLowerCase());
    }

    private static int number(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean isBool(String s) {
        return "true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s);
    }

    private static boolean matches(String wanted, String have) {
        return wanted == null || wanted.equals(have);
    }

    /** Whether every word of the query occurs in the text, ignoring case; no query matches all. */
    private static boolean hasWords(String text, String query) {
        if (query != null)
            for (String word : query.toLowerCase().split("\\s+"))
                if (!text.toLowerCase().contains(word)) return false;
        return true;
    }

    private static <T> List<T> page(List<T> l, int page, int size) {
        return l.subList(Math.min(l.size(), Math.max(0, page * size)), Math.min(l.size(), Math.max(0, (page + 1) * size)));
    }

    private JSONObject item(String kind, String id) {
        JSONArray a = lists.optJSONArray(kind);
        for (int i = 0; id != null && i < a.length(); i++)
            if (id.equals(a.optJSONObject(i).optString("id"))) return a.optJSONObject(i);
        return null;
    }

    /** Whether the row exists and, when a parent id is given, belongs to it. */
    private boolean known(String kind, String id, String parent) {
        JSONObject t = item(kind, id);
        return t != null && (parent == null || parent.equals(t.optString("parent")));
    }

    private static String name(JSONObject t, boolean ar) {
        return t == null ? "" : ar && t.has("nameAr") ? t.optString("nameAr") : t.optString("name");
    }

    private String name(String kind, String id, boolean ar) {
        return name(item(kind, id), ar);
    }

    /** The rows of a seed list (those of the given parent when one is given), nameAr for ar-SY. */
    private JSONArray list(String kind, String parent, boolean ar) throws Exception {
        JSONArray all = lists.getJSONArray(kind), a = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            if (parent != null && !parent.equals(t.optString("parent"))) continue;
            JSONObject o = new JSONObject(t.toString());
            o.remove("parent");
            o.remove("nameAr");
            a.put(o.put("name", name(t, ar)));
        }
        return a;
    }

    // ---- people ----

    private JSONObject card(Person p, boolean ar) throws Exception {
        String fullName = p.firstName + " " + p.lastName;
        return new JSONObject().put("id", p.id)
                .put("accountType", p.accountTypeId == null ? "" : p.accountTypeId)
                .put("healthcareProviderType", p.type)
                .put("fullName", fullName)
                .put("inTouchPointName", p.type == -1 ? fullName : p.touchPointName)
                .put("specification", name("specifications", p.specificationId, ar))
                .put("subSpecification", name("subSpecifications", p.subSpecificationId, ar))
                .put("country", name("countries", p.countryId, ar))
                .put("city", name("cities", p.cityId, ar))
                .put("mobile", p.mobile)
                .put("photo", p.photo)
                .put("latitude", p.latitude == null ? JSONObject.NULL : p.latitude)
                .put("longitude", p.longitude == null ? JSONObject.NULL : p.longitude);
    }

    /** What sign-in, registration and profile edits answer. */
    private JSONObject user(Person p) throws Exception {
        return card(p, false).put("firstName", p.firstName).put("lastName", p.lastName)
                .put("email", p.email).put("gender", p.gender).put("dateOfBirth", p.dateOfBirth)
                .put("countryId", p.countryId).put("cityId", p.cityId)
                .put("isLookingForJob", p.lookingForJob);
    }

    private JSONArray cards(List<Person> l, int page, int size) throws Exception {
        JSONArray a = new JSONArray();
        for (Person p : page(l, page, size)) a.put(card(p, false));
        return a;
    }

    private Person byEmail(String email) {
        for (Person p : people.values())
            if (p.email.equalsIgnoreCase(email)) return p;
        return null;
    }

    private Person byTouchPoint(String name) {
        for (Person p : people.values())
            if (p.type != -1 && p.touchPointName.equalsIgnoreCase(name)) return p;
        return null;
    }

    private List<Person> providers() {
        List<Person> l = new ArrayList<>();
        for (Person p : people.values())
            if (p.type != -1) l.add(p);
        return l;
    }

    private static double average(Collection<Integer> rates) {
        double sum = 0;
        for (int r : rates) sum += r;
        return rates.isEmpty() ? 0 : sum / rates.size();
    }

    private static double average(Person p) {
        List<Integer> all = new ArrayList<>();
        for (Map<String, Integer> m : p.ratings.values()) all.addAll(m.values());
        return average(all);
    }

    /** A new account with a generated password, "mailed" to the server's output. */
    private JSONObject register(JSONObject b, boolean provider) throws Exception {
        Person p = new Person();
        p.type = provider ? b.optInt("healthcareProviderType", 0) : -1;
        if (provider && p.type != 0 && p.type != 1) throw new ApiError(400, "healthcareProviderType must be 0 or 1.");
        apply(p, b, true);
        p.id = next("person");
        p.photo = PHOTOS + p.id + ".jpg";
        StringBuilder pw = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 8; i++) pw.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
        p.password = pw.toString();
        people.put(p.id, p);
        System.out.println("mail to " + p.email + ": your password is " + p.password);
        return user(p);
    }

    /** Checks the profile fields given (all of them when registering), then sets them. */
    private void apply(Person p, JSONObject b, boolean all) {
        Map<String, String> v = new HashMap<>();
        for (String k : new String[]{"firstName", "lastName", "email", "mobile", "gender", "dateOfBirth", "countryId", "cityId", "inTouchPointName"}) {
            String value = str(b, k);
            if (value == null && all && !(p.type == -1 && k.equals("inTouchPointName")))
                throw new ApiError(400, k + " is required.");
            if (value != null) v.put(k, value);
        }
        String email = v.getOrDefault("email", p.email), country = v.getOrDefault("countryId", p.countryId);
        Person other = byEmail(email), sameName = p.type == -1 ? null : byTouchPoint(v.getOrDefault("inTouchPointName", ""));
        if (!email.contains("@") || other != null && other != p)
            throw new ApiError(400, "The email is not valid or already taken.");
        if (sameName != null && sameName != p) throw new ApiError(400, "The in-touch point name is already taken.");
        if (!known("countries", country, null) || !known("cities", v.getOrDefault("cityId", p.cityId), country))
            throw new ApiError(400, "Unknown country or city.");
        if (!v.getOrDefault("gender", "0").matches("[01]")) throw new ApiError(400, "gender must be 0 or 1.");
        if (v.containsKey("dateOfBirth")) { // the app sends e.g. "1990-3-5"
            String[] d = v.get("dateOfBirth").split("T")[0].split("-");
            try {
                v.put("dateOfBirth", String.format("%04d-%02d-%02d", Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2])));
            } catch (RuntimeException e) {
                throw new ApiError(400, "dateOfBirth must be yyyy-MM-dd.");
            }
        }
        p.firstName = v.getOrDefault("firstName", p.firstName); p.lastName = v.getOrDefault("lastName", p.lastName);
        p.email = email; p.mobile = v.getOrDefault("mobile", p.mobile); p.gender = v.getOrDefault("gender", p.gender);
        p.dateOfBirth = v.getOrDefault("dateOfBirth", p.dateOfBirth);
        p.countryId = country; p.cityId = v.getOrDefault("cityId", p.cityId);
        if (p.type != -1) p.touchPointName = v.getOrDefault("inTouchPointName", p.touchPointName);
    }

    private JSONObject endorsements(String providerId, Person viewer, boolean ar) throws Exception {
        Person p = people.get(providerId);
        if (p == null || p.type == -1) throw new ApiError(404, "The healthcare provider was not found.");
        JSONArray all = lists.getJSONArray("endorsements"), a = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.getJSONObject(i);
            if (!e.optString("parent").equals(p.accountTypeId)) continue;
            Map<String, Integer> rates = p.ratings.getOrDefault(e.optString("id"), Map.of());
            a.put(new JSONObject().put("endorsementId", e.optString("id")).put("title", name(e, ar))
                    .put("rate", Math.round(average(rates.values())))
                    .put("currentUserRating", viewer == null ? 0 : rates.getOrDefault(viewer.id, 0))
                    .put("ratersNumber", rates.size()));
        }
        return new JSONObject().put("canUserEndorseHealthcareProvider", viewer != null && viewer != p)
                .put("viewEndorsements", a);
    }

    /** A photo uploaded to the path, or else a plain generated picture at a known person's default path. */
    synchronized byte[] photo(String lowerPath) throws IOException {
        String file = lowerPath.substring(lowerPath.lastIndexOf('/') + 1);
        Person p = file.endsWith(".jpg") ? people.get(file.substring(0, file.length() - 4)) : null;
        if (photos.containsKey(lowerPath) || p == null) return photos.get(lowerPath);
        return png(new int[]{0x1E88E5, 0x43A047, 0xFB8C00, 0x8E24AA, 0xE53935, 0x00897B}[Integer.parseInt(p.id) % 6]);
    }

    synchronized byte[] file(String lowerName) {
        return files.get(lowerName);
    }

    // ---- questions, answers and comments ----

    private Question question(String id) {
        for (Question q : questions)
            if (q.id.equals(id)) return q;
        return null;
    }

    private Answer answer(String id) {
        for (Question q : questions)
            for (Answer a : q.answers)
                if (a.id.equals(id)) return a;
        return null;
    }

    /** The answer holding the comment, or null. */
    private Answer answerOfComment(String id) {
        for (Question q : questions)
            for (Answer a : q.answers)
                for (Post c : a.comments)
                    if (c.id.equals(id)) return a;
        return null;
    }

    private Post comment(String id) {
        Answer a = answerOfComment(id);
        for (Post c : a == null ? List.<Post>of() : a.comments)
            if (c.id.equals(id)) return c;
        return null;
    }

    /** Author, category, date, files and vote fields, shared by questions and answers. */
    private JSONObject common(Post p, Question q, String viewer, boolean ar) throws Exception {
        Person a = people.get(p.personId);
        boolean hide = p == q && q.anonymous;
        JSONArray files = new JSONArray();
        for (String[] f : p.files) files.put(new JSONObject().put("fileName", f[0]).put("fileUrl", f[1]));
        return new JSONObject().put("personId", p.personId)
                .put("firstName", hide ? "" : a.firstName).put("lastName", hide ? "" : a.lastName)
                .put("photoUrl", hide ? "" : a.photo)
                .put("category", name("categories", q.categoryId, ar)).put("categoryId", q.categoryId)
                .put("subCategory", name("subCategories", q.subCategoryId, ar)).put("subCategoryId", q.subCategoryId)
                .put("creationDate", p.date).put("files", files)
                .put("usefulCount", p.useful.size()).put("emphasisCount", p.emphasis.size())
                .put("markedAsUseful", p.useful.contains(viewer)).put("markedAsEmphasis", p.emphasis.contains(viewer));
    }

    private JSONObject questionJson(Question q, String viewer, boolean ar) throws Exception {
        JSONArray tags = new JSONArray();
        for (String t : q.tags) tags.put(new JSONObject().put("id", t).put("name", name("tags", t, ar)));
        return common(q, q, viewer, ar).put("questionId", q.id).put("questionAskDate", q.date)
                .put("questionTitle", q.title).put("questionBody", q.body).put("viewsCount", q.views)
                .put("attachmentsCount", q.files.size()).put("answersCount", q.answers.size())
                .put("askAnonymously", q.anonymous).put("tags", tags);
    }

    private JSONObject answerJson(Answer a, String viewer, boolean ar) throws Exception {
        Person p = people.get(a.personId);
        JSONArray comments = new JSONArray();
        for (Post c : a.comments) {
            Person cp = people.get(c.personId);
            comments.put(new JSONObject().put("commentId", c.id).put("personId", c.personId)
                    .put("firstName", cp.firstName).put("lastName", cp.lastName).put("body", c.body)
                    .put("creationDate", c.date).put("photoUrl", cp.photo));
        }
        return common(a, a.question, viewer, ar).put("answerId", a.id).put("answerBody", a.body)
                .put("specification", name("specifications", p.specificationId, ar))
                .put("subSpecification", name("subSpecifications", p.subSpecificationId, ar))
                .put("comments", comments);
    }

    /** Body: searchString (every word in title or body), categoryId, subCategoryId, tagsId (any).
     *  Order "2": most useful and emphasised first; any other order: newest first. */
    private JSONArray questions(JSONObject b, String viewer, String order, int page, int size, boolean ar) throws Exception {
        Set<String> tags = new HashSet<>();
        strings(b.optJSONArray("tagsId"), tags);
        List<Question> l = new ArrayList<>();
        for (Question q : questions)
            if (matches(str(b, "categoryId"), q.categoryId) && matches(str(b, "subCategoryId"), q.subCategoryId)
                    && (tags.isEmpty() || !Collections.disjoint(tags, q.tags))
                    && hasWords(q.title + " " + q.body.replaceAll("<[^>]*>", " "), str(b, "searchString")))
                l.add(q);
        Comparator<Question> newest = Comparator.comparing((Question q) -> q.date).reversed();
        l.sort("2".equals(order) ? Comparator.comparingInt((Question q) -> -q.useful.size() - q.emphasis.size()).thenComparing(newest) : newest);
        JSONArray a = new JSONArray();
        for (Question q : page(l, page, size)) a.put(questionJson(q, viewer, ar));
        return a;
    }

    /** Emphasis implies useful: emphasising also marks useful, withdrawing useful withdraws emphasis. */
    private static boolean vote(Post p, Person voter, String status, boolean emphasis) {
        if (p == null || voter == null || !isBool(status) || emphasis && voter.type == -1) return false;
        if (Boolean.parseBoolean(status)) {
            p.useful.add(voter.id);
            if (emphasis) p.emphasis.add(voter.id);
        } else {
            p.emphasis.remove(voter.id);
            if (!emphasis) p.useful.remove(voter.id);
        }
        return true;
    }

    /** Body {personId, questionTitle, questionBody, categoryId, subCategoryId, askAnonymously, tags}; answers the new id. */
    private String addQuestion(JSONObject b) {
        Person p = people.get(str(b, "personId"));
        String category = str(b, "categoryId"), sub = str(b, "subCategoryId");
        if (p == null || str(b, "questionTitle") == null || str(b, "questionBody") == null)
            throw new ApiError(400, "personId, questionTitle and questionBody are required.");
        if (!known("categories", category, null) || sub != null && !known("subCategories", sub, category))
            throw new ApiError(400, "Unknown category or sub-category.");
        Question q = new Question();
        q.id = next("question"); q.personId = p.id; q.date = now();
        q.title = str(b, "questionTitle"); q.body = str(b, "questionBody");
        q.categoryId = category; q.subCategoryId = sub == null ? "" : sub;
        q.anonymous = b.optBoolean("askAnonymously");
        Set<String> tags = new LinkedHashSet<>();
        strings(b.optJSONArray("tags"), tags);
        for (String t : tags) if (known("tags", t, null)) q.tags.add(t);
        questions.add(q);
        return q.id;
    }

    /** An answer {questionId, personId, answerBody} by a provider or a comment {answerId, personId,
     *  body} by anyone known; answers the new id. */
    private String addPost(JSONObject b, boolean isComment) {
        Question q = question(str(b, "questionId"));
        Answer a = answer(str(b, "answerId"));
        Person p = people.get(str(b, "personId"));
        String body = str(b, isComment ? "body" : "answerBody");
        if ((isComment ? a : q) == null || p == null || body == null)
            throw new ApiError(400, isComment ? "answerId, personId and body are required." : "questionId, personId and answerBody are required.");
        if (!isComment && p.type == -1) throw new ApiError(403, "Only healthcare providers can answer.");
        Post post = isComment ? new Post() : new Answer();
        post.id = next(isComment ? "comment" : "answer"); post.personId = p.id; post.body = body; post.date = now();
        if (isComment) a.comments.add(post);
        else {
            ((Answer) post).question = q;
            q.answers.add((Answer) post);
        }
        return post.id;
    }

    /** An edit by the author: the body (under bodyKey) and, for a question, questionTitle. */
    private static boolean edit(Post p, JSONObject b, String bodyKey) {
        String body = str(b, bodyKey), title = str(b, "questionTitle");
        if (p == null || !p.personId.equals(str(b, "personId")) || body == null || p instanceof Question && title == null)
            return false;
        p.body = body;
        if (p instanceof Question) ((Question) p).title = title;
        return true;
    }

    // ---- a plain 48x48 one-colour PNG, written by hand (no image library needed) ----

    static byte[] png(int rgb) throws IOException {
        ByteArrayOutputStream rows = new ByteArrayOutputStream(), zipped = new ByteArrayOutputStream();
        for (int y = 0; y < 48; y++) {
            rows.write(0); // filter type: none
            for (int x = 0; x < 48; x++) rows.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        }
        try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
            rows.writeTo(z);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(48).putInt(48).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", zipped.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
