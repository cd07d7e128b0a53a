/*
 * Stand-in for the bibliographic web APIs that the downloaders call: Crossref, Europe PMC,
 * OpenAlex, Semantic Scholar and the OpenCitations OCC, COCI and Wikidata index APIs. These
 * services cannot be reached from every machine, so this local server answers in their place.
 * The program is pointed at it with -Dlanvonix.api.standin=http://127.0.0.1:PORT, which sends
 * every request here with its path, query and Host header unchanged; the Host header chooses the
 * API. Every answer is computed from the small data set in the data folder: the same works, one
 * file per API, each in that API's record shape.
 */
package com.lanvonix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiStandIn {
    /**
     * The data folder, relative to the project root.
     */
    public static final String DEFAULT_DATA_FOLDER = "stubs/com/lanvonix/standin/data";
    public static final int DEFAULT_PORT = 8089;

    private static final String EUROPE_PMC_PATH = "/europepmc/webservices/rest";
    private static final String SEMANTIC_SCHOLAR_PATH = "/graph/v1/paper/";

    /**
     * Crossref filters and the fields of a work that they test.
     */
    private static final Map<String, String[]> CROSSREF_FILTERS = Map.of(
            "doi", new String[] {"DOI"},
            "orcid", new String[] {"author.ORCID"},
            "issn", new String[] {"ISSN"},
            "container-title", new String[] {"container-title"},
            "ror-id", new String[] {"author.affiliation.id.id"},
            "type", new String[] {"type"},
            "from-pub-date", new String[] {},
            "until-pub-date", new String[] {});
    /**
     * Crossref query parameters ("query" and "query.*") and the fields that they search.
     */
    private static final Map<String, String[]> CROSSREF_QUERIES = Map.of(
            "query", new String[] {"title", "abstract", "author.given", "author.family", "container-title"},
            "query.bibliographic", new String[] {"title", "author.given", "author.family", "container-title"},
            "query.title", new String[] {"title"},
            "query.author", new String[] {"author.given", "author.family"},
            "query.container-title", new String[] {"container-title"},
            "query.affiliation", new String[] {"author.affiliation.name"});
    /**
     * OpenAlex filters and the fields that they test. Filters ending in ".search" search the text of
     * the fields; the date filters compare publication_date; the others compare identifiers.
     */
    private static final Map<String, String[]> OPENALEX_FILTERS = Map.ofEntries(
            Map.entry("doi", new String[] {"doi"}),
            Map.entry("openalex", new String[] {"id"}),
            Map.entry("ids.openalex", new String[] {"id"}),
            Map.entry("author.id", new String[] {"authorships.author.id"}),
            Map.entry("author.orcid", new String[] {"authorships.author.orcid"}),
            Map.entry("institutions.id", new String[] {"authorships.institutions.id"}),
            Map.entry("institutions.ror", new String[] {"authorships.institutions.ror"}),
            Map.entry("primary_location.source.id", new String[] {"primary_location.source.id"}),
            Map.entry("primary_location.source.issn", new String[] {"primary_location.source.issn"}),
            Map.entry("host_venue.id", new String[] {"host_venue.id"}),
            Map.entry("host_venue.issn", new String[] {"host_venue.issn"}),
            Map.entry("publication_year", new String[] {"publication_year"}),
            Map.entry("language", new String[] {"language"}),
            Map.entry("type", new String[] {"type"}),
            Map.entry("cites", new String[] {"referenced_works"}),
            Map.entry("from_publication_date", new String[] {"publication_date"}),
            Map.entry("to_publication_date", new String[] {"publication_date"}),
            Map.entry("title.search", new String[] {"title"}),
            Map.entry("abstract.search", new String[] {"abstract_inverted_index"}),
            Map.entry("title_and_abstract.search", new String[] {"title", "abstract_inverted_index"}),
            Map.entry("fulltext.search", new String[] {"title", "abstract_inverted_index"}),
            Map.entry("default.search", new String[] {"title", "abstract_inverted_index"}),
            Map.entry("raw_affiliation_string.search", new String[] {"authorships.raw_affiliation_string"}));
    /**
     * Europe PMC query fields and the fields of a result that they search. A term without a field
     * searches all of them.
     */
    private static final Map<String, String[]> EUROPE_PMC_FIELDS = Map.ofEntries(
            Map.entry("TITLE", new String[] {"title"}),
            Map.entry("ABSTRACT", new String[] {"abstractText"}),
            Map.entry("BODY", new String[] {}),
            Map.entry("AUTH", new String[] {"authorList.author.fullName", "authorList.author.lastName"}),
            Map.entry("AFF", new String[] {"authorList.author.authorAffiliationDetailsList.authorAffiliation.affiliation"}),
            Map.entry("JOURNAL", new String[] {"journalInfo.journal.title", "journalInfo.journal.isoabbreviation"}),
            Map.entry("KW", new String[] {"keywordList.keyword"}),
            Map.entry("MESH", new String[] {"meshHeadingList.meshHeading.descriptorName"}),
            Map.entry("DOI", new String[] {"doi"}),
            Map.entry("AUTHORID", new String[] {"authorList.author.authorId.value"}),
            Map.entry("ISSN", new String[] {"journalInfo.journal.issn"}),
            Map.entry("EXT_ID", new String[] {"id"}),
            Map.entry("PMID", new String[] {"pmid"}),
            Map.entry("SRC", new String[] {"source"}),
            Map.entry("LANG", new String[] {"language"}),
            Map.entry("PUB_YEAR", new String[] {"pubYear"}),
            Map.entry("FIRST_PDATE", new String[] {"firstPublicationDate"}));
    /**
     * Europe PMC fields that hold identifiers or codes, compared whole rather than searched.
     */
    private static final Set<String> EUROPE_PMC_EXACT_FIELDS = Set.of("DOI", "AUTHORID", "ISSN", "EXT_ID", "PMID", "SRC", "LANG", "PUB_YEAR", "FIRST_PDATE");
    private static final String[] EUROPE_PMC_TEXT_FIELDS = {"title", "abstractText", "authorList.author.fullName",
            "authorList.author.authorAffiliationDetailsList.authorAffiliation.affiliation", "journalInfo.journal.title",
            "keywordList.keyword", "meshHeadingList.meshHeading.descriptorName"};

    private final HttpServer server;
    private final JSONArray crossrefWorks;
    private final JSONArray europePMCResults;
    private final JSONObject europePMCReferences;
    private final JSONArray openAlexWorks;
    private final JSONArray semanticScholarPapers;
    private final JSONArray OCCRecords;
    private final JSONArray COCIRecords;
    private final JSONArray wikidataRecords;

    /**
     * An HTTP status with a body: a JSON object or array, or plain text.
     */
    private static final class Answer {
        final int status;
        final Object body;

        Answer(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * Loads the data set. Port 0 takes a free port.
     */
    public ApiStandIn(int port, File dataFolder) throws IOException {
        crossrefWorks = new JSONArray(read(dataFolder, "crossref.json"));
        europePMCResults = new JSONArray(read(dataFolder, "europepmc.json"));
        europePMCReferences = new JSONObject(read(dataFolder, "europepmc-references.json"));
        openAlexWorks = new JSONArray(read(dataFolder, "openalex.json"));
        semanticScholarPapers = new JSONArray(read(dataFolder, "semanticscholar.json"));
        OCCRecords = new JSONArray(read(dataFolder, "occ.json"));
        COCIRecords = new JSONArray(read(dataFolder, "coci.json"));
        wikidataRecords = new JSONArray(read(dataFolder, "wikidata.json"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /**
     * Arguments: the port (default 8089) and the data folder (default stubs/com/lanvonix/standin/data,
     * from the project root).
     */
    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dataFolder = new File((args.length > 1) ? args[1] : DEFAULT_DATA_FOLDER);
        ApiStandIn standIn = new ApiStandIn(port, dataFolder);
        standIn.start();
        System.out.println("Stand-in for the bibliographic web APIs at http://127.0.0.1:" + standIn.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private static String read(File dataFolder, String fileName) throws IOException {
        return new String(Files.readAllBytes(new File(dataFolder, fileName).toPath()), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = (host == null) ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = exchange.getRequestURI().getPath();
            Map<String, String> parameters = parseQuery(exchange.getRequestURI().getRawQuery());
            if (!exchange.getRequestMethod().equals("GET")) {
                answer = new Answer(405, "Method not allowed.");
            } else if (host.equals("api.crossref.org")) {
                answer = answerCrossref(path, parameters);
            } else if (host.equals("api.openalex.org")) {
                answer = answerOpenAlex(path, parameters);
            } else if (host.equals("www.ebi.ac.uk") && path.startsWith(EUROPE_PMC_PATH + "/")) {
                answer = answerEuropePMC(path.substring(EUROPE_PMC_PATH.length()), parameters);
            } else if (host.equals("api.semanticscholar.org") && path.startsWith(SEMANTIC_SCHOLAR_PATH)) {
                answer = answerSemanticScholar(path.substring(SEMANTIC_SCHOLAR_PATH.length()), parameters);
            } else if (host.equals("w3id.org") && path.startsWith("/oc/api/v1/metadata/")) {
                answer = answerOpenCitations(OCCRecords, path.substring("/oc/api/v1/metadata/".length()), parameters);
            } else if (host.equals("w3id.org") && path.startsWith("/oc/index/coci/api/v1/metadata/")) {
                answer = answerOpenCitations(COCIRecords, path.substring("/oc/index/coci/api/v1/metadata/".length()), parameters);
            } else if (host.equals("w3id.org") && path.startsWith("/oc/index/wikidata/api/v1/metadata/")) {
                answer = answerOpenCitations(wikidataRecords, path.substring("/oc/index/wikidata/api/v1/metadata/".length()), parameters);
            } else {
                answer = new Answer(404, "Not found.");
            }
        } catch (RuntimeException e) {
            // A parameter that cannot be read, such as a number or a query in a wrong form.
            answer = new Answer(400, "Bad request: " + e.getMessage());
        }
        byte[] body = answer.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (answer.body instanceof String) ? "text/plain;charset=UTF-8" : "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(answer.status, body.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(body);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        if (rawQuery != null) {
            for (String parameter : rawQuery.split("&")) {
                int i = parameter.indexOf('=');
                if (i > 0) {
                    parameters.put(URLDecoder.decode(parameter.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(parameter.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return parameters;
    }

    // Crossref: /works/{DOI} and /works?filter=...&query...=...&rows=...&cursor=...

    private Answer answerCrossref(String path, Map<String, String> parameters) {
        if (path.startsWith("/works/")) {
            JSONObject work = findById(crossrefWorks, "DOI", path.substring("/works/".length()));
            if (work == null) {
                return new Answer(404, "Resource not found.");
            }
            return new Answer(200, new JSONObject().put("status", "ok").put("message-type", "work").put("message-version", "1.0.0").put("message", work));
        }
        // Only the /works routes are answered; other Crossref routes, such as /journals or
        // /members, get 404 here.
        if (!path.equals("/works")) {
            return new Answer(404, "Resource not found.");
        }
        List<Predicate<JSONObject>> conditions = new ArrayList<Predicate<JSONObject>>();
        // Besides filter and query parameters, only rows, offset and cursor are read; sort, order,
        // select and facet are ignored here, whereas Crossref applies them.
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            String name = parameter.getKey();
            if (name.equals("filter")) {
                // A filter named more than once matches any of its values; different filters must all match.
                Map<String, Predicate<JSONObject>> filters = new LinkedHashMap<String, Predicate<JSONObject>>();
                for (String filter : parameter.getValue().split(",")) {
                    int i = filter.indexOf(':');
                    String key = (i < 0) ? filter : filter.substring(0, i);
                    if (i < 0 || !CROSSREF_FILTERS.containsKey(key)) {
                        return crossrefValidationFailure("filter-not-available", filter, "Filter " + key + " specified but there is no such filter for this route.");
                    }
                    Predicate<JSONObject> condition = crossrefFilter(key, filter.substring(i + 1));
                    filters.merge(key, condition, Predicate::or);
                }
                conditions.addAll(filters.values());
            } else if (name.equals("query") || name.startsWith("query.")) {
                String[] fields = CROSSREF_QUERIES.get(name);
                if (fields == null) {
                    return crossrefValidationFailure("parameter-not-allowed", name, "This route does not support field query " + name + ".");
                }
                conditions.add(work -> matchesText(text(work, fields), parameter.getValue()));
            }
        }
        // Matching works keep the order of the data file, while Crossref orders query results by
        // relevance score.
        List<JSONObject> works = select(crossrefWorks, conditions);
        int rows = Integer.parseInt(parameters.getOrDefault("rows", "20"));
        if (rows < 0 || rows > 1000) {
            return crossrefValidationFailure("integer-not-valid", String.valueOf(rows), "Integer specified as " + rows + " but must be a non-negative integer less than or equal to 1000.");
        }
        String cursor = parameters.get("cursor");
        int offset = (cursor != null) ? parseCursor(cursor) : Integer.parseInt(parameters.getOrDefault("offset", "0"));
        JSONObject message = new JSONObject();
        // Always empty here, whereas Crossref fills facets when a facet parameter asks for them.
        message.put("facets", new JSONObject());
        message.put("total-results", works.size());
        message.put("items", page(works, offset, rows));
        message.put("items-per-page", rows);
        message.put("query", new JSONObject().put("start-index", offset).put("search-terms", JSONObject.NULL));
        if (cursor != null) {
            // The cursor is just the next offset in decimal: cursor * with rows 20 gives 20, then
            // 40. Crossref hands out opaque cursor strings instead.
            message.put("next-cursor", String.valueOf(offset + rows));
        }
        return new Answer(200, new JSONObject().put("status", "ok").put("message-type", "work-list").put("message-version", "1.0.0").put("message", message));
    }

    private static Predicate<JSONObject> crossrefFilter(String key, String value) {
        if (key.equals("from-pub-date")) {
            return work -> crossrefDate(work).compareTo(value) >= 0;
        } else if (key.equals("until-pub-date")) {
            // A year or year and month covers up to its last day.
            String until = value + ((value.length() == 4) ? "-12-31" : (value.length() == 7) ? "-31" : "");
            return work -> crossrefDate(work).compareTo(until) <= 0;
        } else if (key.equals("container-title")) {
            return work -> values(work, "container-title").stream().anyMatch(title -> title.equalsIgnoreCase(value));
        }
        return work -> matchesId(work, CROSSREF_FILTERS.get(key), value);
    }

    /**
     * The issue date of a Crossref work as yyyy-mm-dd, with missing parts as 01.
     */
    private static String crossrefDate(JSONObject work) {
        JSONArray dateParts = work.getJSONObject("issued").getJSONArray("date-parts").getJSONArray(0);
        return String.format("%04d-%02d-%02d", dateParts.getInt(0), dateParts.optInt(1, 1), dateParts.optInt(2, 1));
    }

    private static Answer crossrefValidationFailure(String type, String value, String message) {
        JSONObject failure = new JSONObject().put("type", type).put("value", value).put("message", message);
        return new Answer(400, new JSONObject().put("status", "failed").put("message-type", "validation-failure").put("message", new JSONArray().put(failure)));
    }

    // OpenAlex: /works/doi:{DOI} or /works/{id}, and /works?filter=...&search=...&per-page=...&cursor=...

    private Answer answerOpenAlex(String path, Map<String, String> parameters) {
        if (path.startsWith("/works/")) {
            String id = path.substring("/works/".length());
            JSONObject work = id.toLowerCase(Locale.ROOT).startsWith("doi:") || id.toLowerCase(Locale.ROOT).startsWith("https://doi.org/")
                    ? findById(openAlexWorks, "doi", id) : findById(openAlexWorks, "id", id);
            if (work == null) {
                return new Answer(404, new JSONObject().put("error", "404 Not Found").put("message", "The requested URL was not found on the server."));
            }
            return new Answer(200, work);
        }
        // Only works are served; OpenAlex routes such as /authors or /sources get 404 here.
        if (!path.equals("/works")) {
            return new Answer(404, new JSONObject().put("error", "404 Not Found").put("message", "The requested URL was not found on the server."));
        }
        List<Predicate<JSONObject>> conditions = new ArrayList<Predicate<JSONObject>>();
        if (parameters.containsKey("filter")) {
            // Filters joined by "," must all match; values joined by "|" are alternatives; "!" negates.
            for (String filter : splitOutsideQuotes(parameters.get("filter"), ',')) {
                int i = filter.indexOf(':');
                String key = (i < 0) ? filter : filter.substring(0, i);
                if (i < 0 || !OPENALEX_FILTERS.containsKey(key)) {
                    return openAlexError(key + " is not a valid field.");
                }
                String value = filter.substring(i + 1);
                boolean negated = value.startsWith("!");
                Predicate<JSONObject> condition = work -> false;
                for (String alternative : splitOutsideQuotes(negated ? value.substring(1) : value, '|')) {
                    condition = condition.or(openAlexFilter(key, alternative));
                }
                conditions.add(negated ? condition.negate() : condition);
            }
        }
        if (parameters.containsKey("search")) {
            conditions.add(work -> matchesText(text(work, OPENALEX_FILTERS.get("default.search")), parameters.get("search")));
        }
        // Results stay in data-file order, and sort, select and group_by are ignored, whereas
        // OpenAlex applies them and orders searches by relevance.
        List<JSONObject> works = select(openAlexWorks, conditions);
        int perPage = Integer.parseInt(parameters.getOrDefault("per-page", parameters.getOrDefault("per_page", "25")));
        if (perPage < 1 || perPage > 200) {
            return openAlexError("per-page parameter must be between 1 and 200.");
        }
        String cursor = parameters.get("cursor");
        int pageNumber = Integer.parseInt(parameters.getOrDefault("page", "1"));
        int offset = (cursor != null) ? parseCursor(cursor) : (pageNumber - 1) * perPage;
        JSONArray results = page(works, offset, perPage);
        JSONObject meta = new JSONObject();
        meta.put("count", works.size());
        // Always 0 here, while OpenAlex reports the time it measured.
        meta.put("db_response_time_ms", 0);
        meta.put("page", (cursor != null) ? JSONObject.NULL : (Object) pageNumber);
        meta.put("per_page", perPage);
        if (cursor != null) {
            // A page with results names the next one; the first empty page ends with null.
            meta.put("next_cursor", results.isEmpty() ? JSONObject.NULL : (Object) String.valueOf(offset + perPage));
        }
        return new Answer(200, new JSONObject().put("meta", meta).put("results", results).put("group_by", new JSONArray()));
    }

    private static Predicate<JSONObject> openAlexFilter(String key, String value) {
        String[] fields = OPENALEX_FILTERS.get(key);
        if (key.endsWith(".search")) {
            return work -> matchesText(text(work, fields), value);
        } else if (key.equals("from_publication_date")) {
            return work -> work.getString("publication_date").compareTo(value) >= 0;
        } else if (key.equals("to_publication_date")) {
            return work -> work.getString("publication_date").compareTo(value) <= 0;
        }
        return work -> matchesId(work, fields, value);
    }

    private static Answer openAlexError(String message) {
        return new Answer(403, new JSONObject().put("error", "Invalid query parameters error.").put("message", message));
    }

    /**
     * The abstract of an OpenAlex work, put back in order from its inverted index.
     */
    private static String openAlexAbstract(JSONObject work) {
        JSONObject invertedIndex = work.optJSONObject("abstract_inverted_index");
        if (invertedIndex == null) {
            return "";
        }
        Map<Integer, String> words = new TreeMap<Integer, String>();
        for (String word : invertedIndex.keySet()) {
            JSONArray positions = invertedIndex.getJSONArray(word);
            for (int i = 0; i < positions.length(); i++) {
                words.put(positions.getInt(i), word);
            }
        }
        return String.join(" ", words.values());
    }

    // Europe PMC: /search?query=...&resultType=...&pageSize=...&cursorMark=... and /{source}/{id}/references

    private Answer answerEuropePMC(String path, Map<String, String> parameters) {
        Matcher referencesMatcher = Pattern.compile("^/([A-Za-z]+)/([^/]+)/references$").matcher(path);
        if (referencesMatcher.matches()) {
            String source = referencesMatcher.group(1).toUpperCase(Locale.ROOT);
            String id = referencesMatcher.group(2);
            JSONArray references = europePMCReferences.optJSONArray(source + "/" + id, new JSONArray());
            int pageSize = Integer.parseInt(parameters.getOrDefault("pageSize", "25"));
            int pageNumber = Integer.parseInt(parameters.getOrDefault("page", "1"));
            JSONObject request = new JSONObject().put("id", id).put("source", source).put("offSet", (pageNumber - 1) * pageSize).put("page", pageNumber).put("pageSize", pageSize);
            JSONObject answer = new JSONObject().put("version", "6.9").put("hitCount", references.length()).put("request", request);
            if (!references.isEmpty()) {
                List<JSONObject> referenceList = new ArrayList<JSONObject>();
                for (int i = 0; i < references.length(); i++) {
                    referenceList.add(references.getJSONObject(i));
                }
                answer.put("referenceList", new JSONObject().put("reference", page(referenceList, (pageNumber - 1) * pageSize, pageSize)));
            }
            return new Answer(200, answer);
        }
        if (!path.equals("/search")) {
            return new Answer(404, "Not found.");
        }
        String query = parameters.get("query");
        if (query == null || query.trim().isEmpty()) {
            return new Answer(400, new JSONObject().put("errCode", 400).put("errMsg", "The query parameter is required."));
        }
        List<Predicate<JSONObject>> conditions = new ArrayList<Predicate<JSONObject>>();
        conditions.add(new EuropePMCQuery(query).parse());
        List<JSONObject> results = select(europePMCResults, conditions);
        // Only idlist cuts the records down; lite and core both return the data file's records
        // unchanged, whereas Europe PMC returns more fields with core.
        String resultType = parameters.getOrDefault("resultType", "lite");
        int pageSize = Integer.parseInt(parameters.getOrDefault("pageSize", "25"));
        if (pageSize < 1 || pageSize > 1000) {
            return new Answer(400, new JSONObject().put("errCode", 400).put("errMsg", "The pageSize must be between 1 and 1000."));
        }
        String cursorMark = parameters.getOrDefault("cursorMark", "*");
        int offset = parseCursor(cursorMark);
        JSONArray resultPage = page(results, offset, pageSize);
        if (resultType.equals("idlist")) {
            for (int i = 0; i < resultPage.length(); i++) {
                JSONObject result = resultPage.getJSONObject(i);
                JSONObject id = new JSONObject().put("id", result.get("id")).put("source", result.get("source"));
                for (String key : new String[] {"pmid", "pmcid", "doi"}) {
                    if (result.has(key)) {
                        id.put(key, result.get(key));
                    }
                }
                resultPage.put(i, id);
            }
        }
        // sort and synonym are echoed as fixed values whatever the request holds, and neither is
        // applied, whereas Europe PMC accepts both parameters.
        JSONObject request = new JSONObject().put("queryString", query).put("resultType", resultType).put("cursorMark", cursorMark).put("pageSize", pageSize).put("sort", "").put("synonym", false);
        JSONObject answer = new JSONObject().put("version", "6.9").put("hitCount", results.size());
        if (!resultPage.isEmpty()) {
            // nextCursorMark is the next offset in decimal, whereas Europe PMC gives an opaque
            // mark.
            answer.put("nextCursorMark", String.valueOf(offset + pageSize));
        }
        return new Answer(200, answer.put("request", request).put("resultList", new JSONObject().put("result", resultPage)));
    }

    /**
     * A Europe PMC query: terms such as word, "a phrase", FIELD:word, FIELD:"a phrase" and
     * FIELD:[from TO to], joined by AND, OR and NOT, with parentheses. Terms side by side must all
     * match.
     */
    private static final class EuropePMCQuery {
        private static final Pattern TOKEN_PATTERN = Pattern.compile("\\(|\\)|(?:[A-Za-z_]+:)?(?:\"[^\"]*\"|\\[[^\\]]*\\])|[^\\s()]+");

        private final List<String> tokens = new ArrayList<String>();
        private int position = 0;

        EuropePMCQuery(String query) {
            Matcher matcher = TOKEN_PATTERN.matcher(query);
            while (matcher.find()) {
                tokens.add(matcher.group());
            }
        }

        Predicate<JSONObject> parse() {
            Predicate<JSONObject> condition = parseOr();
            if (position < tokens.size()) {
                throw new IllegalArgumentException("unexpected " + tokens.get(position));
            }
            return condition;
        }

        private boolean next(String token) {
            if (position < tokens.size() && tokens.get(position).equals(token)) {
                position++;
                return true;
            }
            return false;
        }

        private Predicate<JSONObject> parseOr() {
            Predicate<JSONObject> condition = parseAnd();
            while (next("OR")) {
                condition = condition.or(parseAnd());
            }
            return condition;
        }

        private Predicate<JSONObject> parseAnd() {
            Predicate<JSONObject> condition = parseNot();
            while (position < tokens.size() && !tokens.get(position).equals("OR") && !tokens.get(position).equals(")")) {
                next("AND");
                condition = condition.and(parseNot());
            }
            return condition;
        }

        private Predicate<JSONObject> parseNot() {
            if (next("NOT")) {
                return parseNot().negate();
            }
            if (position >= tokens.size()) {
                throw new IllegalArgumentException("incomplete query");
            }
            if (next("(")) {
                Predicate<JSONObject> condition = parseOr();
                if (!next(")")) {
                    throw new IllegalArgumentException("missing )");
                }
                return condition;
            }
            return term(tokens.get(position++));
        }

        private static Predicate<JSONObject> term(String token) {
            Matcher fieldMatcher = Pattern.compile("^([A-Za-z_]+):(.+)$").matcher(token);
            if (!fieldMatcher.matches()) {
                return result -> matchesText(text(result, EUROPE_PMC_TEXT_FIELDS), token);
            }
            String field = fieldMatcher.group(1).toUpperCase(Locale.ROOT);
            String value = fieldMatcher.group(2);
            // BODY maps to no fields, so its text is empty and a BODY term never matches here,
            // whereas Europe PMC searches the article full text.
            String[] fields = EUROPE_PMC_FIELDS.get(field);
            if (fields == null) {
                return result -> false;
            }
            Matcher rangeMatcher = Pattern.compile("^\\[\\s*(\\S+)\\s+TO\\s+(\\S+)\\s*\\]$").matcher(value);
            if (rangeMatcher.matches()) {
                String from = rangeMatcher.group(1);
                String to = rangeMatcher.group(2);
                return result -> values(result, fields).stream().anyMatch(v -> compare(v, from) >= 0 && compare(v, to) <= 0);
            }
            if (EUROPE_PMC_EXACT_FIELDS.contains(field)) {
                return result -> matchesId(result, fields, value.replace("\"", ""));
            }
            return result -> matchesText(text(result, fields), value);
        }

        /**
         * Compares as numbers when both are whole numbers, else as text.
         */
        private static int compare(String a, String b) {
            if (a.matches("\\d+") && b.matches("\\d+")) {
                return Long.compare(Long.parseLong(a), Long.parseLong(b));
            }
            return a.compareTo(b);
        }
    }

    // Semantic Scholar: /graph/v1/paper/{id}?fields=..., where id is a DOI, DOI:{DOI} or a paperId

    private Answer answerSemanticScholar(String id, Map<String, String> parameters) {
        JSONObject paper = null;
        // Only DOIs and paperIds are looked up. Other prefixed ids that Semantic Scholar accepts,
        // such as PMID: or CorpusId:, fall through to findById on paperId and so give 404 here.
        if (id.toUpperCase(Locale.ROOT).startsWith("DOI:") || id.startsWith("10.")) {
            for (int i = 0; i < semanticScholarPapers.length() && paper == null; i++) {
                JSONObject candidate = semanticScholarPapers.getJSONObject(i);
                if (normalizeId(candidate.getJSONObject("externalIds").optString("DOI")).equals(normalizeId(id))) {
                    paper = candidate;
                }
            }
        } else {
            paper = findById(semanticScholarPapers, "paperId", id);
        }
        if (paper == null) {
            return new Answer(404, new JSONObject().put("error", "Paper with id " + id + " not found"));
        }
        // The fields asked for, each with the subfields asked for (null: all of them).
        Map<String, Set<String>> fields = new LinkedHashMap<String, Set<String>>();
        fields.put("paperId", null);
        for (String field : parameters.getOrDefault("fields", "title").split(",")) {
            String[] parts = field.trim().split("\\.", 2);
            if (!paper.has(parts[0])) {
                return new Answer(400, new JSONObject().put("error", "Unrecognized or unsupported fields: [" + field.trim() + "]"));
            }
            if (parts.length == 1) {
                fields.put(parts[0], null);
            } else if (!fields.containsKey(parts[0]) || fields.get(parts[0]) != null) {
                fields.computeIfAbsent(parts[0], k -> new LinkedHashSet<String>(List.of("paperId", "authorId"))).add(parts[1]);
            }
        }
        JSONObject answer = new JSONObject();
        for (Map.Entry<String, Set<String>> field : fields.entrySet()) {
            Object value = paper.get(field.getKey());
            if (field.getValue() != null && value instanceof JSONArray) {
                JSONArray elements = new JSONArray();
                for (Object element : (JSONArray) value) {
                    JSONObject projected = new JSONObject();
                    for (String subfield : field.getValue()) {
                        if (((JSONObject) element).has(subfield)) {
                            projected.put(subfield, ((JSONObject) element).get(subfield));
                        }
                    }
                    elements.put(projected);
                }
                value = elements;
            }
            answer.put(field.getKey(), value);
        }
        return new Answer(200, answer);
    }

    // OpenCitations OCC, COCI and Wikidata index: /metadata/{DOI}__{DOI}...?json=...

    private static Answer answerOpenCitations(JSONArray records, String DOIs, Map<String, String> parameters) {
        JSONArray answer = new JSONArray();
        for (String DOI : DOIs.split("__")) {
            JSONObject record = findById(records, "doi", DOI);
            if (record != null) {
                JSONObject copy = new JSONObject(record.toString());
                if (parameters.containsKey("json")) {
                    applyJSONOperations(copy, parameters.get("json"));
                }
                answer.put(copy);
            }
        }
        return new Answer(200, answer);
    }

    /**
     * Applies OpenCitations post-processing operations, such as array("; ",author), which splits a
     * field into an array, and dict(", ",author,family_name,given_name), which splits each element
     * of an array field into an object with the given keys.
     */
    private static void applyJSONOperations(JSONObject record, String operations) {
        Matcher matcher = Pattern.compile("(\\w+)\\(\"([^\"]*)\",([^)]*)\\)(\\.|$)").matcher(operations);
        int end = 0;
        while (matcher.find() && matcher.start() == end) {
            end = matcher.end();
            String separator = matcher.group(2);
            String[] arguments = matcher.group(3).split(",");
            String field = arguments[0].trim();
            if (!record.has(field)) {
                continue;
            }
            JSONArray elements = new JSONArray();
            if (matcher.group(1).equals("array")) {
                String value = record.getString(field);
                for (String part : value.isEmpty() ? new String[0] : value.split(Pattern.quote(separator))) {
                    elements.put(part.trim());
                }
            } else if (matcher.group(1).equals("dict")) {
                Object value = record.get(field);
                for (Object element : (value instanceof JSONArray) ? (JSONArray) value : new JSONArray().put(value)) {
                    String[] parts = element.toString().split(Pattern.quote(separator));
                    JSONObject object = new JSONObject();
                    for (int i = 0; i < parts.length && i + 1 < arguments.length; i++) {
                        object.put(arguments[i + 1].trim(), parts[i].trim());
                    }
                    elements.put(object);
                }
            } else {
                throw new IllegalArgumentException("unknown operation " + matcher.group(1));
            }
            record.put(field, elements);
        }
        if (end != operations.length()) {
            throw new IllegalArgumentException("invalid json parameter " + operations);
        }
    }

    // Shared helpers

    /**
     * The values at a dotted path of a record, going through arrays on the way.
     */
    private static List<String> values(Object node, String path) {
        List<String> values = new ArrayList<String>();
        collect(node, path.split("\\."), 0, values);
        return values;
    }

    private static List<String> values(JSONObject record, String[] paths) {
        List<String> values = new ArrayList<String>();
        for (String path : paths) {
            values.addAll(path.equals("abstract_inverted_index") ? List.of(openAlexAbstract(record)) : values(record, path));
        }
        return values;
    }

    private static void collect(Object node, String[] keys, int index, List<String> values) {
        if (node instanceof JSONArray) {
            for (Object element : (JSONArray) node) {
                collect(element, keys, index, values);
            }
        } else if (index == keys.length) {
            if (node != null && node != JSONObject.NULL) {
                values.add(node.toString());
            }
        } else if (node instanceof JSONObject && ((JSONObject) node).has(keys[index])) {
            collect(((JSONObject) node).get(keys[index]), keys, index + 1, values);
        }
    }

    private static String text(JSONObject record, String[] paths) {
        return String.join(" ", values(record, paths));
    }

    /**
     * An identifier for comparison: lower case, without a URL's scheme and host (as in
     * https://doi.org/, https://openalex.org/ or https://orcid.org/) and without a "doi:" prefix.
     */
    private static String normalizeId(String id) {
        return id.trim().toLowerCase(Locale.ROOT).replaceFirst("^https?://[^/]+/", "").replaceFirst("^doi:", "");
    }

    private static boolean matchesId(JSONObject record, String[] paths, String id) {
        String normalizedId = normalizeId(id);
        return values(record, paths).stream().anyMatch(value -> normalizeId(value).equals(normalizedId));
    }

    private static JSONObject findById(JSONArray records, String path, String id) {
        for (int i = 0; i < records.length(); i++) {
            if (matchesId(records.getJSONObject(i), new String[] {path}, id)) {
                return records.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Words in lower case without accents, markup or punctuation, with a plural "s" dropped, each
     * word between spaces.
     */
    private static String normalizeText(String text) {
        String plainText = Normalizer.normalize(text.replaceAll("<[^>]*>", " "), Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
        StringBuilder normalizedText = new StringBuilder(" ");
        for (String word : plainText.split("[^a-z0-9]+")) {
            if (!word.isEmpty()) {
                normalizedText.append((word.length() > 3 && word.endsWith("s") && !word.endsWith("ss")) ? word.substring(0, word.length() - 1) : word).append(' ');
            }
        }
        return normalizedText.toString();
    }

    /**
     * True when the text holds every word and every "quoted phrase" of the query.
     */
    private static boolean matchesText(String text, String query) {
        String normalizedText = normalizeText(text);
        Matcher matcher = Pattern.compile("\"([^\"]*)\"|([^\\s\"]+)").matcher(query);
        boolean hasTerms = false;
        while (matcher.find()) {
            String term = normalizeText((matcher.group(1) != null) ? matcher.group(1) : matcher.group(2));
            if (!term.isBlank()) {
                hasTerms = true;
                if (!normalizedText.contains(term)) {
                    return false;
                }
            }
        }
        return hasTerms;
    }

    /**
     * Splits at a separator that does not stand between double quotes.
     */
    private static List<String> splitOutsideQuotes(String text, char separator) {
        List<String> parts = new ArrayList<String>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '"') {
                quoted = !quoted;
            } else if (text.charAt(i) == separator && !quoted) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    private static List<JSONObject> select(JSONArray records, List<Predicate<JSONObject>> conditions) {
        List<JSONObject> selected = new ArrayList<JSONObject>();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            if (conditions.stream().allMatch(condition -> condition.test(record))) {
                selected.add(record);
            }
        }
        return selected;
    }

    /**
     * The position that a cursor stands for: "*" is the start, else the position itself.
     */
    private static int parseCursor(String cursor) {
        int offset = cursor.equals("*") ? 0 : Integer.parseInt(cursor);
        if (offset < 0) {
            throw new IllegalArgumentException("invalid cursor " + cursor);
        }
        return offset;
    }

    private static JSONArray page(List<JSONObject> records, int offset, int count) {
        JSONArray page = new JSONArray();
        for (int i = Math.max(offset, 0); i < Math.min(offset + count, records.size()); i++) {
            page.put(records.get(i));
        }
        return page;
    }
}
