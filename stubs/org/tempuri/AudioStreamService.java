/*
 * Stand-in for the AudioStream SOAP web service (namespace http://tempuri.org/, path
 * /TMWebService/AudioStream.asmx), which can't be had here. It listens on 127.0.0.1 and answers the
 * three methods the app calls from a data file, and serves the chapters' audio files, which lie
 * beside the data file, under /audio/. The data file has one line per update or chapter (README):
 *
 *   update|text
 *   chapter|CategoryId|SubCategoryId|StoryId|ChapterId|ChapterRank|Category|SubCategory|Story|
 *          ChapterName|ChapterDescription|audio file|ChapterTime|ChapterCost|ChapterFileSize
 */
package org.tempuri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AudioStreamService {

	public static final String PATH = "/TMWebService/AudioStream.asmx";
	private static final String NAMESPACE = "http://tempuri.org/";
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String[] CHAPTER_FIELDS = { "CategoryId", "SubCategoryId", "StoryId", "ChapterId",
			"ChapterRank", "Category", "SubCategory", "Story", "ChapterName", "ChapterDescription", "ChapterUrl",
			"ChapterTime", "ChapterCost", "ChapterFileSize" };
	private static final int STORY_ID = 2, CHAPTER_ID = 3, CHAPTER_RANK = 4, CHAPTER_URL = 10;

	private final File audioFolder;
	private final List<String> updates = new ArrayList<>();
	private final List<String[]> chapters = new ArrayList<>();
	private final HttpServer server;

	public AudioStreamService(File dataFile, int port) throws IOException {
		audioFolder = dataFile.getAbsoluteFile().getParentFile();
		for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
			String[] fields = line.split("\\|", -1);
			if (fields[0].equals("update"))
				updates.add(fields[1]);
			else if (fields[0].equals("chapter"))
				chapters.add(Arrays.copyOfRange(fields, 1, fields.length));
		}
		chapters.sort((a, b) -> Integer.parseInt(a[CHAPTER_RANK]) - Integer.parseInt(b[CHAPTER_RANK]));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, this::answer);
		server.createContext("/audio/", this::sendAudio);
		server.start();
	}

	public String url() {
		return base() + PATH;
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String method = "", parameter = "0";
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element body = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
					.getElementsByTagNameNS(ENV, "Body").item(0);
			Element call = firstElement(body.getFirstChild());
			method = call.getLocalName();
			Element argument = firstElement(call.getFirstChild());
			if (argument != null)
				parameter = argument.getTextContent().trim();
		} catch (Exception e) {
			method = "";
		}

		StringBuilder result = new StringBuilder();
		if (method.equals("GetUpdates")) {
			for (String update : updates)
				element(result, "string", update);
		} else if (method.equals("GetChapterDetails")) {
			String[] chapter = { "0", "0", "0", "0", "0", "", "", "", "", "", "", "", "0", "" };
			for (String[] c : chapters)
				if (c[CHAPTER_ID].equals(parameter))
					chapter = c;
			for (int i = 0; i < CHAPTER_FIELDS.length; i++)
				element(result, CHAPTER_FIELDS[i], i == CHAPTER_URL && !chapter[i].isEmpty()
						? base() + "/audio/" + chapter[i] : chapter[i]);
		} else if (method.equals("GetChaptersList")) {
			result.append("<chapterList>");
			for (String[] c : chapters)
				if (c[STORY_ID].equals(parameter))
					element(result.append("<Chapter>"), "ChapterId", c[CHAPTER_ID]).append("</Chapter>");
			result.append("</chapterList>");
		} else {
			send(exchange, 500, "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Unknown method "
					+ escape(method) + "</faultstring></soap:Fault>");
			return;
		}
		send(exchange, 200, "<" + method + "Response xmlns=\"" + NAMESPACE + "\"><" + method + "Result>" + result
				+ "</" + method + "Result></" + method + "Response>");
	}

	private static Element firstElement(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
			node = node.getNextSibling();
		return (Element) node;
	}

	private static StringBuilder element(StringBuilder xml, String name, String text) {
		return xml.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append('>');
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV
				+ "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private void sendAudio(HttpExchange exchange) throws IOException {
		File file = new File(audioFolder, exchange.getRequestURI().getPath().substring("/audio/".length()));
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.sendResponseHeaders(200, file.length());
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}
}
