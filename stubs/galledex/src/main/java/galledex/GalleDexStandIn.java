/*
 * Stand-in for the GalleDex text-analytics service, not the service itself: only the endpoints
 * and fields that the extension's operators use, each answer computed from the posted text with a
 * few small word lists. It serves HTTPS on 127.0.0.1 with a self-signed certificate for
 * api.galledex.com, which the JDK's keytool makes on the first start.
 *
 * java -jar galledex-stand-in.jar [certificate store, default stubs/galledex/api.galledex.com.p12]
 */
package galledex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class GalleDexStandIn {

	/** The password of the certificate's store, which is also the JVM's trust store. */
	public static final String PASSWORD = "changeit";

	static final List<String> LANGUAGES = Arrays.asList("en", "es", "fr", "it", "pt", "ca", "da", "sv", "no", "fi");

	/** Words of the public "general" sentiment model: 1 positive, -1 negative. */
	static final Map<String, Integer> GENERAL = polarity(
			"good great excellent love nice friendly delicious amazing wonderful perfect happy fast clean comfortable",
			"bad terrible awful hate poor slow rude dirty cold broken horrible noisy expensive disappointing");

	/** Sentiment models by the name the operators send, a private one as id_language. */
	static final Map<String, Map<String, Integer>> SENTIMENT_MODELS = new HashMap<>();
	static final String SENTIMENT_LIST = "[{id:general,access:public,language:en},"
			+ "{id:restaurants,access:private,language:en}]";

	static {
		SENTIMENT_MODELS.put("general", GENERAL);
		Map<String, Integer> restaurants = new HashMap<>(GENERAL);
		restaurants.putAll(polarity("tasty fresh cozy", "bland overcooked stale"));
		SENTIMENT_MODELS.put("restaurants_en", restaurants);
	}

	/** Classification models by the name the operators send: each category's code, label and keywords. */
	static final Map<String, String[][]> CLASS_MODELS = new HashMap<>();
	static final String CLASS_LIST = "[{id:IPTC_en,access:public,language:en},"
			+ "{id:IPTC_es,access:public,language:es},{id:Products,access:private,language:en}]";

	static {
		CLASS_MODELS.put("IPTC_en", new String[][] {
				{ "15000000", "sport", "football match team goal player game" },
				{ "04000000", "economy, business and finance", "market price company bank money economy" },
				{ "01000000", "arts, culture and entertainment", "music film concert art museum book" } });
		CLASS_MODELS.put("IPTC_es", new String[][] {
				{ "15000000", "deporte", "fútbol partido equipo gol jugador" },
				{ "04000000", "economía, negocios y finanzas", "mercado precio empresa banco dinero" } });
		CLASS_MODELS.put("Products", new String[][] {
				{ "PHONES", "Phones", "phone battery screen call" },
				{ "LAPTOPS", "Laptops", "laptop keyboard screen battery" } });
		CLASS_MODELS.put("IAB_en", new String[][] {
				{ "IAB8", "Food & Drink", "food restaurant pizza coffee dinner wine" },
				{ "IAB19", "Technology & Computing", "phone computer software laptop internet" },
				{ "IAB20", "Travel", "hotel flight trip beach airport" } });
		CLASS_MODELS.put("IAB_es", new String[][] {
				{ "IAB8", "Comida y bebida", "comida restaurante pizza café cena vino" },
				{ "IAB20", "Viajes", "hotel vuelo viaje playa aeropuerto" } });
	}

	/** Entities by form; numbers and codes such as A320 are found by rule. */
	static final Map<String, String> ENTITIES = table(
			"Paris London Madrid Barcelona", "Top>Location>GeoPoliticalEntity>City",
			"Spain France", "Top>Location>GeoPoliticalEntity>Country",
			"Google Apple Microsoft", "Top>Organization>Company",
			"iPhone Android", "Top>Product>MachineProduct",
			"Olympics", "Top>Event>SportsEvent",
			"Messi Obama", "Top>Person>FullName",
			"Lassie", "Top>LivingThing>Animal",
			"English Spanish", "Top>Language",
			"Monday Tuesday Wednesday Thursday Friday Saturday Sunday today yesterday", "Top>Timex>Date",
			"km kg miles euros", "Top>Unit");

	/** Concepts by lemma. */
	static final Map<String, String> CONCEPTS = table(
			"food pizza coffee", "Top>Product>Food",
			"phone battery screen laptop", "Top>Product>MachineProduct",
			"hotel room restaurant", "Top>Location>Facility",
			"beach", "Top>Location>Nature",
			"staff waiter", "Top>Person>Worker",
			"dog cat", "Top>LivingThing>Animal",
			"concert match", "Top>Event",
			"delivery service", "Top>Process",
			"music", "Top>Art>Music",
			"weather", "Top>Weather");

	/** User dictionaries by id: the entities each one adds. */
	static final Map<String, Map<String, String>> DICTIONARIES = new TreeMap<>();

	static {
		DICTIONARIES.put("brands", table("Acme Contoso", "Top>Organization>Company"));
		DICTIONARIES.put("dishes", table("Gazpacho Tiramisu", "Top>Product>Food"));
	}

	static final Map<String, String> IRREGULAR = table(
			"was were is are am been", "be", "has had", "have", "did does", "do", "went", "go", "ate", "eat",
			"bought", "buy", "took", "take", "better best", "good", "worse worst", "bad", "loved", "love",
			"hated", "hate", "liked", "like", "scored", "score", "raised", "raise", "children", "child", "people", "person");

	/** Words with more than one reading, each as tag/lemma. */
	static final Map<String, String> AMBIGUOUS = table(
			"book", "NC/book V/book", "like", "V/like P/like", "left", "V/leave A/left",
			"saw", "V/see NC/saw", "match", "NC/match V/match");

	/** Tags of the stopwords: none starts with N, A, V or E. */
	static final Map<String, String> STOPWORDS = table(
			"the a an this that these those my your his her our their its", "D",
			"of to in on at for with from by about", "P", "and or but so because", "C",
			"i you he she it we they me him us them", "R", "is are was were be been am not no very", "W");

	static final List<String> VERBS = Arrays.asList(
			"love", "like", "hate", "eat", "go", "buy", "take", "have", "do", "make", "play", "score", "raise", "visit", "stay");

	static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");
	static final Pattern SENTENCE_END = Pattern.compile("(?<=[.!?])\\s+");
	static final Pattern IRONY = Pattern.compile("yeah,? right|as if|oh,? great|just what I needed", Pattern.CASE_INSENSITIVE);

	public static void main(String[] args) throws Exception {
		start(443, new File(args.length > 0 ? args[0] : "stubs/galledex/api.galledex.com.p12"));
		System.out.println("GalleDex stand-in: https://api.galledex.com on 127.0.0.1:443");
	}

	/**
	 * Serves on 127.0.0.1 with the certificate in the store, which keytool makes if it is missing.
	 */
	public static HttpsServer start(int port, File store) throws Exception {
		if (!store.exists()) {
			int exit = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "api.galledex.com", "-keyalg", "RSA", "-keysize", "2048",
					"-validity", "3650", "-dname", "CN=api.galledex.com", "-ext", "SAN=dns:api.galledex.com",
					"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", PASSWORD)
					.inheritIO().start().waitFor();
			if (exit != 0) {
				throw new IOException("keytool failed with exit code " + exit);
			}
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(managers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", GalleDexStandIn::handle);
		server.start();
		return server;
	}

	static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equals), UTF_8), URLDecoder.decode(pair.substring(equals + 1), UTF_8));
			}
		}
		JSONObject answer;
		try {
			answer = answer(exchange.getRequestURI().getPath(), form);
		} catch (Status status) {
			answer = new JSONObject().put("status", new JSONObject().put("code", status.code).put("msg", status.getMessage()));
		}
		byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/**
	 * The answer to a form posted to the path, or null for a path the stand-in does not serve.
	 */
	static JSONObject answer(String path, Map<String, String> form) throws Status {
		if (form.getOrDefault("key", "").isEmpty()) {
			throw new Status("100", "Operation denied: no license key");
		}
		String text = form.getOrDefault("txt", "");
		switch (path) {
		case "/sentiment-manager-2.0":
			return ok().put("model_list", new JSONArray(SENTIMENT_LIST));
		case "/class-manager-2.0":
			return ok().put("model_list", new JSONArray(CLASS_LIST));
		case "/dictionary-manager-2.0":
			JSONArray dictionaries = new JSONArray();
			for (String id : DICTIONARIES.keySet()) {
				dictionaries.put(new JSONObject().put("id", id));
			}
			return ok().put("dictionary_list", dictionaries);
		case "/sentiment-2.1":
			return sentiment(form, text);
		case "/topics-2.0":
			return topics(form, text);
		case "/class-1.1":
			return classify(form.getOrDefault("model", ""), text);
		case "/parser-2.0":
			return parse(form, text);
		default:
			return null;
		}
	}

	static JSONObject sentiment(Map<String, String> form, String text) throws Status {
		language(form.get("lang"), "205");
		Map<String, String> entities = entities(form.get("ud"));
		Map<String, Integer> words = SENTIMENT_MODELS.get(form.getOrDefault("model", ""));
		if (words == null) {
			throw new Status("201", "Resource not supported: model");
		}
		int positive = 0;
		int negative = 0;
		// The score and the count of polar words of the sentences each entity or concept is in.
		Map<String, int[]> aspects = new LinkedHashMap<>();
		for (String sentence : SENTENCE_END.split(text)) {
			int plus = 0;
			int minus = 0;
			boolean negated = false;
			List<String[]> found = new ArrayList<>();
			for (String token : tokens(sentence)) {
				Integer polarity = words.get(lemma(token));
				if (polarity != null && (polarity > 0) != negated) {
					plus++;
				} else if (polarity != null) {
					minus++;
				}
				negated = Arrays.asList("not", "never", "no").contains(token.toLowerCase(Locale.ROOT));
				String[] topic = topic(token, entities);
				if (topic != null) {
					found.add(topic);
				}
			}
			for (String[] topic : found) {
				int[] aspect = aspects.computeIfAbsent(topic[0] + ":" + topic[1], key -> new int[2]);
				aspect[0] += plus - minus;
				aspect[1] += plus + minus;
			}
			positive += plus;
			negative += minus;
		}
		int polar = positive + negative;
		JSONObject answer = ok().put("score_tag", tag(positive - negative, polar))
				.put("confidence", polar == 0 ? 100 : 100 * Math.max(positive, negative) / polar)
				.put("agreement", positive > 0 && negative > 0 ? "DISAGREEMENT" : "AGREEMENT")
				.put("subjectivity", polar > 0 ? "SUBJECTIVE" : "OBJECTIVE")
				.put("irony", IRONY.matcher(text).find() ? "IRONIC" : "NONIRONIC")
				.put("sentimented_entity_list", new JSONArray()).put("sentimented_concept_list", new JSONArray());
		for (Map.Entry<String, int[]> aspect : aspects.entrySet()) {
			String[] key = aspect.getKey().split(":", 2);
			answer.getJSONArray(key[0].equals("e") ? "sentimented_entity_list" : "sentimented_concept_list")
					.put(new JSONObject().put("form", key[1]).put("score_tag", tag(aspect.getValue()[0], aspect.getValue()[1])));
		}
		return answer;
	}

	static String tag(int score, int polar) {
		return polar == 0 ? "NONE" : score >= 2 ? "P+" : score == 1 ? "P" : score == 0 ? "NEU" : score == -1 ? "N" : "N+";
	}

	static JSONObject topics(Map<String, String> form, String text) throws Status {
		language(form.get("lang"), "205");
		language(form.get("ilang"), "214");
		Map<String, String> entities = entities(form.get("ud"));
		Map<String, String[]> found = new LinkedHashMap<>();
		Map<String, Integer> counts = new HashMap<>();
		int most = 1;
		for (String token : tokens(text)) {
			String[] topic = topic(token, entities);
			if (topic != null) {
				found.put(topic[0] + ":" + topic[1], topic);
				most = Math.max(most, counts.merge(topic[0] + ":" + topic[1], 1, Integer::sum));
			}
		}
		JSONObject answer = ok();
		String tt = form.getOrDefault("tt", "");
		if (tt.contains("e")) {
			answer.put("entity_list", new JSONArray());
		}
		if (tt.contains("c")) {
			answer.put("concept_list", new JSONArray());
		}
		for (Map.Entry<String, String[]> topic : found.entrySet()) {
			JSONArray list = answer.optJSONArray(topic.getValue()[0].equals("e") ? "entity_list" : "concept_list");
			if (list != null) {
				list.put(new JSONObject().put("form", topic.getValue()[1])
						.put("relevance", 100 * counts.get(topic.getKey()) / most)
						.put("sementity", new JSONObject().put("type", topic.getValue()[2])));
			}
		}
		return answer;
	}

	static JSONObject classify(String model, String text) throws Status {
		String[][] categories = CLASS_MODELS.get(model);
		if (categories == null) {
			throw new Status("201", "Resource not supported: model");
		}
		int[] hits = new int[categories.length];
		int total = 0;
		for (String token : tokens(text)) {
			for (int i = 0; i < categories.length; i++) {
				if (Arrays.asList(categories[i][2].split(" ")).contains(lemma(token))) {
					hits[i]++;
					total++;
				}
			}
		}
		JSONArray list = new JSONArray();
		for (int i = 0; i < categories.length; i++) {
			if (hits[i] > 0) {
				list.put(new JSONObject().put("code", categories[i][0]).put("label", categories[i][1])
						.put("relevance", 100 * hits[i] / total));
			}
		}
		return ok().put("category_list", list);
	}

	/**
	 * Paragraphs hold sentences, sentences hold tokens, and each token its readings.
	 */
	static JSONObject parse(Map<String, String> form, String text) throws Status {
		language(form.get("lang"), "205");
		Map<String, String> entities = entities(form.get("ud"));
		JSONArray paragraphs = new JSONArray();
		for (String paragraph : text.split("\\n\\s*\\n")) {
			JSONArray sentences = new JSONArray();
			for (String sentence : SENTENCE_END.split(paragraph)) {
				JSONArray tokens = new JSONArray();
				for (String token : tokens(sentence)) {
					tokens.put(new JSONObject().put("form", token).put("analysis_list", readings(token, tokens.length() == 0, entities)));
				}
				sentences.put(new JSONObject().put("type", "sentence").put("token_list", tokens));
			}
			paragraphs.put(new JSONObject().put("type", "paragraph").put("token_list", sentences));
		}
		return ok().put("token_list", paragraphs);
	}

	static JSONArray readings(String token, boolean first, Map<String, String> entities) {
		JSONArray readings = new JSONArray();
		String word = token.toLowerCase(Locale.ROOT);
		String lemma = lemma(token);
		String tag = entities.containsKey(token) ? "NP"
				: AMBIGUOUS.containsKey(word) ? AMBIGUOUS.get(word)
				: STOPWORDS.containsKey(word) ? STOPWORDS.get(word)
				: !first && Character.isUpperCase(token.charAt(0)) ? "NP"
				: token.matches("\\d+") ? "Z"
				: VERBS.contains(lemma) ? "V"
				: GENERAL.containsKey(lemma) ? "A" : "NC";
		for (String reading : tag.split(" ")) {
			String[] parts = reading.split("/");
			readings.put(new JSONObject().put("tag", parts[0])
					.put("lemma", parts.length > 1 ? parts[1] : tag.equals("NP") ? token : lemma));
		}
		return readings;
	}

	/**
	 * What a token is: {"e", form, type} for an entity, {"c", lemma, type} for a concept, or null.
	 */
	static String[] topic(String token, Map<String, String> entities) {
		if (entities.containsKey(token)) {
			return new String[] { "e", token, entities.get(token) };
		}
		if (token.matches("\\d+")) {
			return new String[] { "e", token, "Top>Numex>Number" };
		}
		if (token.matches("\\p{Lu}+\\d+")) {
			return new String[] { "e", token, "Top>Id" };
		}
		String lemma = lemma(token);
		return CONCEPTS.containsKey(lemma) ? new String[] { "c", lemma, CONCEPTS.get(lemma) } : null;
	}

	/**
	 * The entities known with the user dictionaries named in ud, separated by pipes.
	 */
	static Map<String, String> entities(String ud) throws Status {
		Map<String, String> entities = new HashMap<>(ENTITIES);
		for (String name : ud == null ? new String[0] : ud.split("\\|")) {
			if (!name.trim().isEmpty() && !DICTIONARIES.containsKey(name.trim())) {
				throw new Status("201", "Resource not supported: dictionary " + name.trim());
			}
			entities.putAll(DICTIONARIES.getOrDefault(name.trim(), new HashMap<>()));
		}
		return entities;
	}

	static void language(String lang, String code) throws Status {
		if (!LANGUAGES.contains(lang)) {
			throw new Status(code, "Language not supported: " + lang);
		}
	}

	static String lemma(String token) {
		String word = token.toLowerCase(Locale.ROOT);
		if (IRREGULAR.containsKey(word)) {
			return IRREGULAR.get(word);
		}
		if (word.length() > 4 && word.endsWith("ies")) {
			return word.substring(0, word.length() - 3) + "y";
		}
		if (word.length() > 3 && word.endsWith("s") && !word.matches(".*(ss|us|is)")) {
			return word.substring(0, word.length() - 1);
		}
		return word;
	}

	static List<String> tokens(String text) {
		List<String> tokens = new ArrayList<>();
		Matcher matcher = WORD.matcher(text);
		while (matcher.find()) {
			tokens.add(matcher.group());
		}
		return tokens;
	}

	static JSONObject ok() {
		return new JSONObject().put("status", new JSONObject().put("code", "0").put("msg", "OK"));
	}

	/**
	 * Words, then what they map to, in pairs: ("a b", "x") maps a and b to x.
	 */
	static Map<String, String> table(String... pairs) {
		Map<String, String> table = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			for (String word : pairs[i].split(" ")) {
				table.put(word, pairs[i + 1]);
			}
		}
		return table;
	}

	static Map<String, Integer> polarity(String positive, String negative) {
		Map<String, Integer> polarity = new HashMap<>();
		for (String word : positive.split(" ")) {
			polarity.put(word, 1);
		}
		for (String word : negative.split(" ")) {
			polarity.put(word, -1);
		}
		return polarity;
	}

	/** An answer other than success: its code and message. */
	static class Status extends Exception {

		private static final long serialVersionUID = 1L;
		final String code;

		Status(String code, String message) {
			super(message);
			this.code = code;
		}
	}
}
