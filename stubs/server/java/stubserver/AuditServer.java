/*
 * Stand-in for the app's backend (the PHP server at qa-portal.example and its sister hosts), which
 * cannot be had here. It answers the calls of /work/shared/SERVER-API.md from records kept in memory,
 * seeded at start from stubs/server/data.json (or the file named by the system property
 * mgfauditor.data), so that what one call saves, another returns. Nothing is written back to the file.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AuditServer {
	/** One endpoint: reads the request, reads or changes the records, returns the JSON reply. */
	interface Route {
		JSONObject handle(Request objRequest) throws Exception;
	}

	private final HttpServer objServer;
	private final ExecutorService objExecutor;
	private final Records objRecords;
	private final Map<String, Route> mRoutes = new HashMap<>();

	private AuditServer(HttpServer objServer, Records objRecords) {
		this.objServer = objServer;
		this.objRecords = objRecords;

		new AccountRoutes(objRecords).register(mRoutes);
		new SwarmRoutes(objRecords).register(mRoutes);
		new SchedulingRoutes(objRecords).register(mRoutes);
		new ScheduleRoutes(objRecords).register(mRoutes);
		new DefectRoutes(objRecords).register(mRoutes);
		new SyncRoutes(objRecords).register(mRoutes);
		new AttachmentRoutes(objRecords, objServer).register(mRoutes);
		new ReportRoutes(objRecords, objServer).register(mRoutes);
		new WorkmanshipRoutes(objRecords, getBaseUrl()).register(mRoutes);
		new KpiRoutes(objRecords, objServer).register(mRoutes);

		objExecutor = Executors.newFixedThreadPool(4);
		objServer.setExecutor(objExecutor);
		objServer.createContext("/", this::serve);
	}

	/** Starts the server on 127.0.0.1; iPort 0 takes a free port. */
	public static AuditServer start(int iPort) throws IOException {
		Records objRecords = Records.load();
		HttpServer objHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", iPort), 0);
		AuditServer objServer = new AuditServer(objHttp, objRecords);
		objHttp.start();
		return objServer;
	}

	/** For example http://127.0.0.1:8080/ */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + objServer.getAddress().getPort() + "/";
	}

	/** The live records (not a copy); read them only once the calls under test have finished. */
	public JSONObject getData() {
		return objRecords.jData;
	}

	public void stop() {
		objServer.stop(0);
		objExecutor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int iPort = (args.length > 0) ? Integer.parseInt(args[0]) : 8080;
		AuditServer objServer = start(iPort);
		System.out.println(objServer.getBaseUrl());
	}

	/** Sends a page, PDF or picture of type sType; null is answered 404 Not Found. */
	static void send(HttpExchange objExchange, byte[] bReply, String sType) throws IOException {
		if (bReply == null) {
			bReply = "Not Found".getBytes(StandardCharsets.UTF_8);
			sType = "text/plain";
		}

		objExchange.getResponseHeaders().set("Content-Type", sType);
		objExchange.sendResponseHeaders(sType.equals("text/plain") ? 404 : 200, bReply.length);

		try (OutputStream osReply = objExchange.getResponseBody()) {
			osReply.write(bReply);
		}
	}

	static JSONObject ok() throws JSONException {
		return new JSONObject().put("Status", "OK");
	}

	static JSONObject error(String sMessage) throws JSONException {
		return new JSONObject().put("Status", "ERROR").put("Message", sMessage);
	}

	/**
	 * Routes on the path below the base, e.g. "quonda2/save-defect.php". Leading segments that match no
	 * route are dropped, so a host mapped onto the base with a prefix still reaches its endpoint.
	 */
	private Route findRoute(String sPath) {
		while (true) {
			Route objRoute = mRoutes.get(sPath);
			int iSlash = sPath.indexOf('/');

			if (objRoute != null || iSlash < 0) {
				return objRoute;
			}

			sPath = sPath.substring(iSlash + 1);
		}
	}

	private void serve(HttpExchange objExchange) throws IOException {
		int iStatus = 200;
		String sReply;

		try {
			String sPath = objExchange.getRequestURI().getPath().replaceFirst("^/+", "");
			Route objRoute = findRoute(sPath);

			if (objRoute == null) {
				iStatus = 404;
				sReply = error("Unknown path: " + sPath).toString();
			}
			else {
				Request objRequest = new Request(objExchange.getRequestURI().getRawQuery(), readBody(objExchange));

				synchronized (objRecords.jData) {
					sReply = objRoute.handle(objRequest).toString();
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();

			iStatus = 500;
			sReply = "{\"Status\":\"ERROR\",\"Message\":" + JSONObject.quote("Server error: " + ex) + "}";
		}

		byte[] bReply = sReply.getBytes(StandardCharsets.UTF_8);
		objExchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		objExchange.sendResponseHeaders(iStatus, bReply.length);

		try (OutputStream osReply = objExchange.getResponseBody()) {
			osReply.write(bReply);
		}
	}

	private static String readBody(HttpExchange objExchange) throws IOException {
		try (InputStream isBody = objExchange.getRequestBody()) {
			return new String(isBody.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
