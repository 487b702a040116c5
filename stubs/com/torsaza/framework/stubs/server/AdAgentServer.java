/*
 * STAND-IN: the ad agent of the interstitial ad SDK (com.jalnotra, KyAdInstlView), which the app
 * reaches at http://<AdSettings.getAdAddress()>/nusoap/... The real agent is outside the app and
 * cannot be had; this small HTTP server (JDK com.sun.net.httpserver) runs on 127.0.0.1. It answers
 * the XML formats of the SDK stand-in (KyAdBaseView.writeApplyAdXml / readXML / getKyBuffer):
 *   POST /nusoap/nusoap_agent1.php       an <application> request -> the next ad of its inventory
 *                                        as <ad>...</ad>; no app id -> a reply without an ad
 *   POST /nusoap/nusoap_agent1_test.php  the same, test mode: the test ad
 *   POST /nusoap/nusoap_agent2.php       a <report> (impression / click) -> kept, see getReports
 *   GET  /img/<adid>.png                 the ad's picture (a plain picture in the ad's colour)
 * Its ads are kept as data below; each points its click at this agent's /click/<adid> page.
 */
package com.torsaza.framework.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdAgentServer {
	/** One ad of the inventory: id, type (2 picture), size, texts and colour of its picture. */
	private static final String[][] ADS = {
			{"7001", "2", "600", "500", "新书速递", "每周精选好书，限时免费读", "FF264653"},
			{"7002", "2", "600", "500", "会员特惠", "开通会员，全场八折", "FFE9C46A"},
	};
	private static final String[] TEST_AD = {"7000", "2", "600", "500", "测试广告", "测试模式的广告", "FF8AB17D"};

	private final HttpServer server;
	private final List<String> reports = new ArrayList<String>();
	private int next;

	private AdAgentServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
	}

	/** Starts an agent on 127.0.0.1; port 0 picks a free port. */
	public static AdAgentServer start(int port) throws IOException {
		return new AdAgentServer(port);
	}

	/** host:port, what AdSettings.getAdAddress (property jalnotra.ad.address) is to name. */
	public String getAddress() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The reports received so far (impressions and clicks), as the app sent them. */
	public synchronized List<String> getReports() {
		return new ArrayList<String>(reports);
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = NBSServer.readAll(ex.getRequestBody());
		String xml = new String(body, StandardCharsets.UTF_8);
		if (path.equals("/nusoap/nusoap_agent1.php") || path.equals("/nusoap/nusoap_agent1_test.php")) {
			String appId = field(xml, "appid");
			String answer;
			if (appId == null || appId.length() == 0) {
				answer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><error>no app id</error></response>";
			} else {
				String[] ad = path.endsWith("_test.php") ? TEST_AD : nextAd();
				answer = adXml(ad);
			}
			send(ex, 200, "text/xml; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/nusoap/nusoap_agent2.php")) {
			if (field(xml, "adid") == null) {
				send(ex, 400, "text/plain", "bad report".getBytes(StandardCharsets.UTF_8));
				return;
			}
			synchronized (this) {
				reports.add(xml);
			}
			send(ex, 200, "text/xml; charset=UTF-8", "<result>ok</result>".getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/img/") && path.endsWith(".png")) {
			String id = path.substring(5, path.length() - 4);
			String[] ad = find(id);
			if (ad == null) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, "image/png", AdvertStore.png(Integer.parseInt(ad[2]) / 2, Integer.parseInt(ad[3]) / 2,
						(int) Long.parseLong(ad[6], 16)));
			}
		} else if (path.startsWith("/click/")) {
			send(ex, 200, "text/html; charset=UTF-8", "<html><body>ad page</body></html>".getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private synchronized String[] nextAd() {
		String[] ad = ADS[next % ADS.length];
		next++;
		return ad;
	}

	private static String[] find(String id) {
		if (TEST_AD[0].equals(id))
			return TEST_AD;
		for (String[] ad : ADS) {
			if (ad[0].equals(id))
				return ad;
		}
		return null;
	}

	private String adXml(String[] ad) {
		String base = "http://" + getAddress();
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><ad>"
				+ "<adid>" + ad[0] + "</adid><adtype>" + ad[1] + "</adtype>"
				+ "<imageurl>" + base + "/img/" + ad[0] + ".png</imageurl>"
				+ "<clickurl>" + base + "/click/" + ad[0] + "?from=instl&amp;app=reader</clickurl>"
				+ "<width>" + ad[2] + "</width><height>" + ad[3] + "</height>"
				+ "<title>" + ad[4] + "</title><subtitle>" + ad[5] + "</subtitle><confirm>0</confirm>"
				+ "</ad></response>";
	}

	/** The text of the first <name> element of xml, or null. */
	static String field(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
