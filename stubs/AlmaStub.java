/*
 * STAND-IN, not the real service: a small replacement for the parts of the Alma REST API that the
 * tools call (users and Analytics reports), because the real server cannot be reached from here.
 * It keeps its data in a folder:
 *   <primary_id>.xml  one whole user record a user (Alma's user XML), changed by PUT and DELETE;
 *   <name>.tsv        one Analytics report a file: a first line with the column names as the
 *                     report's SQL names them, then one tab-separated line a row.
 * Start it with: java stubs/AlmaStub.java <port> <folder>   (for example 8080 stubs/data, on a copy)
 * and point a tool at it with -Dalma.url=http://localhost:<port>.
 * The tests compile it as a test source (build-helper-maven-plugin, add-test-source) and start it
 * in-process on a free port with AlmaStub.start(0, folder).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AlmaStub {

	private static final String USERS = "/almaws/v1/users/";

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("Alma stand-in on http://localhost:" + server.getAddress().getPort() + ", data in " + args[1]);
	}

	public static HttpServer start(int port, Path folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/almaws/v1/", exchange -> handle(exchange, folder));
		server.start();
		return server;
	}

	/** A refused request: the status and the message of Alma's error body. */
	private static class Refused extends Exception {
		final int status;

		Refused(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private static void handle(HttpExchange exchange, Path folder) throws IOException {
		int status = 200;
		byte[] body;
		try {
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			String apikey = query.get("apikey");
			if (apikey == null || apikey.isEmpty()) {
				throw new Refused(400, "No apikey given");
			}
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith(USERS)) {
				body = user(exchange, folder, path.substring(USERS.length()));
				status = body == null ? 204 : 200;
			} else if (path.equals("/almaws/v1/analytics/reports") && exchange.getRequestMethod().equals("GET")) {
				body = report(folder, query);
			} else {
				throw new Refused(400, "No such service: " + exchange.getRequestMethod() + " " + path);
			}
		} catch (Refused e) {
			status = e.status;
			body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><web_service_result><errorsExist>true</errorsExist>"
					+ "<errorList><error><errorMessage>" + escape(e.getMessage()) + "</errorMessage></error></errorList>"
					+ "</web_service_result>").getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/xml;charset=UTF-8");
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (body != null) {
				out.write(body);
			}
		}
	}

	/** GET, PUT or DELETE of the record <id>.xml; null means no content (a DELETE). */
	private static byte[] user(HttpExchange exchange, Path folder, String id) throws Exception {
		Path file = folder.resolve(id + ".xml");
		if (id.isEmpty() || id.contains("/") || !Files.isRegularFile(file)) {
			throw new Refused(400, "User with identifier " + id + " was not found.");
		}
		switch (exchange.getRequestMethod()) {
		case "GET":
			return Files.readAllBytes(file);
		case "PUT":
			byte[] record = readAll(exchange.getRequestBody());
			Element root;
			try {
				root = parse(record).getDocumentElement();
			} catch (Exception e) {
				throw new Refused(400, "The body is not XML: " + e.getMessage());
			}
			NodeList primaryId = root.getElementsByTagName("primary_id");
			if (!root.getTagName().equals("user") || primaryId.getLength() == 0
					|| !primaryId.item(0).getTextContent().trim().equals(id)) {
				throw new Refused(400, "The body is not a user record with primary_id " + id);
			}
			Files.write(file, record);
			return record;
		case "DELETE":
			Files.delete(file);
			return null;
		default:
			throw new Refused(400, "No such service: " + exchange.getRequestMethod() + " " + USERS + id);
		}
	}

	/** The rows of <name>.tsv, the last part of the path parameter, that the filter admits. */
	private static byte[] report(Path folder, Map<String, String> query) throws Exception {
		String path = String.valueOf(query.get("path"));
		Path file = folder.resolve(path.substring(path.lastIndexOf('/') + 1) + ".tsv");
		if (!Files.isRegularFile(file)) {
			throw new Refused(400, "No report " + path);
		}
		List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		List<String> names = Arrays.asList(lines.get(0).split("\t", -1));
		int column = -1;
		List<String> wanted = new ArrayList<String>();
		if (query.containsKey("filter")) {
			// <expr op="containsAny"><expr>column</expr><expr>value</expr>...</expr>
			Element filter = parse(query.get("filter").getBytes(StandardCharsets.UTF_8)).getDocumentElement();
			if (!"containsAny".equals(filter.getAttribute("op"))) {
				throw new Refused(400, "Unsupported filter " + filter.getAttribute("op"));
			}
			for (Node n = filter.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					wanted.add(n.getTextContent().trim());
				}
			}
			String name = wanted.remove(0);
			column = names.indexOf(name);
			if (column < 0) {
				throw new Refused(400, "No column " + name + " in " + path);
			}
		}
		int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 25;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><report><QueryResult>"
				+ "<IsFinished>true</IsFinished><ResultXml><rowset xmlns=\"urn:schemas-microsoft-com:xml-analysis:rowset\">");
		for (String line : lines.subList(1, lines.size())) {
			String[] cells = line.split("\t", -1);
			if (limit > 0 && (column < 0 || column < cells.length && wanted.stream().anyMatch(cells[column]::contains))) {
				limit--;
				xml.append("<Row><Column0>0</Column0>");
				for (int i = 0; i < cells.length; i++) {
					xml.append("<Column" + (i + 1) + ">" + escape(cells[i]) + "</Column" + (i + 1) + ">");
				}
				xml.append("</Row>");
			}
		}
		return xml.append("</rowset></ResultXml></QueryResult></report>").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return query;
	}

	private static org.w3c.dom.Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;");
	}
}
