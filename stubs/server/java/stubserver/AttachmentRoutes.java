/*
 * Part of the stand-in for the app's backend (see AuditServer): the calls of an audit's last steps
 * (SERVER-API.md 2.4): audit-comments.php, save-comments.php, save-audit-file.php,
 * delete-picture.php and save-result.php, and the stored files themselves,
 * served at quonda2/files/<AuditCode>/[thumbs/]<name> for the URLs the replies give.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

final class AttachmentRoutes {
	/** The comment fields save-comments.php stores (SERVER-API.md 2.4), kept on the audit as "comment_fields". */
	private static final String[] COMMENT_FIELDS = { "ShipQty", "ReInspection", "CartonNo", "MeasurementSampleQty",
			"MeasurementDefectQty", "GarmentTest", "ShadeBand", "QaFile", "FabricTest", "PpMeeting", "FittingTorque",
			"ColorCheck", "AccessoriesCheck", "MeasurementCheck", "Cutting", "Sewing", "Finishing", "Packing",
			"FinalAuditDate", "ApprovedSample", "ShippingMark", "PackingCheck", "CartonsInspected", "CartonsShipped" };

	private final Records objRecords;
	private final String sFilesUrl;
	private final File fFilesDir;

	AttachmentRoutes(Records objRecords, HttpServer objServer) {
		this.objRecords = objRecords;
		this.sFilesUrl = "http://127.0.0.1:" + objServer.getAddress().getPort() + "/quonda2/files/";

		try {
			fFilesDir = Files.createTempDirectory("mgfauditor-files").toFile();
			fFilesDir.deleteOnExit();
		}
		catch (IOException ioe) {
			throw new IllegalStateException(ioe);
		}

		objServer.createContext("/quonda2/files/", this::serveFile);
	}

	void register(Map<String, AuditServer.Route> mRoutes) {
		mRoutes.put("quonda2/audit-comments.php", this::auditComments);
		mRoutes.put("quonda2/save-comments.php", this::saveComments);
		mRoutes.put("quonda2/save-audit-file.php", this::saveAuditFile);
		mRoutes.put("quonda2/delete-picture.php", this::deletePicture);
		mRoutes.put("quonda2/save-result.php", this::saveResult);
	}

	/** The audit the request names, unless it is unknown or deleted. */
	private JSONObject findAudit(Request objRequest) throws JSONException {
		JSONObject jAudit = objRecords.find("audits", "audit_code", objRequest.get("AuditCode").trim());

		return (jAudit == null || jAudit.optString("deleted").equals("Y")) ? null : jAudit;
	}

	private JSONObject auditComments(Request objRequest) throws JSONException {
		JSONObject jAudit = findAudit(objRequest);

		if (jAudit == null) {
			return AuditServer.error("Invalid Audit Code");
		}

		JSONObject jFields = jAudit.optJSONObject("comment_fields");
		JSONObject jReply = new JSONObject();

		for (String sField : COMMENT_FIELDS) {
			jReply.put(sField, (jFields == null) ? "" : jFields.optString(sField));
		}

		// the app reads the cartons inspected back as TotalCartons
		jReply.put("TotalCartons", jReply.remove("CartonsInspected"));
		jReply.put("Comments", jAudit.getString("comments"));
		jReply.put("AuditResult", jAudit.getString("audit_result"));

		return AuditServer.ok().put("Audit", jReply);
	}

	private JSONObject saveComments(Request objRequest) throws JSONException {
		JSONObject jAudit = findAudit(objRequest);

		if (jAudit == null) {
			return AuditServer.error("Invalid Audit Code");
		}
		else if (objRecords.find("results", "code", objRequest.get("AuditResult")) == null) {
			return AuditServer.error("Invalid Audit Result");
		}

		JSONObject jFields = new JSONObject();

		for (String sField : COMMENT_FIELDS) {
			jFields.put(sField, objRequest.get(sField));
		}

		jAudit.put("comment_fields", jFields);
		jAudit.put("audit_result", objRequest.get("AuditResult"));
		jAudit.put("comments", objRequest.get("Comments"));
		jAudit.put("lat", objRequest.get("Latitude"));
		jAudit.put("lng", objRequest.get("Longitude"));

		// SyncService's copy carries Done=Y (and its DateTime); the edit screen's carries neither
		if (objRequest.get("Done").equals("Y") || objRequest.get("DateTime").isEmpty()) {
			jAudit.put("completed", "Y");
		}

		return AuditServer.ok().put("Defects", String.valueOf(countDefects(jAudit.getString("audit_code"))))
				.put("Message", "The Audit Status/Comments have been saved successfully.");
	}

	private int countDefects(String sAuditCode) throws JSONException {
		JSONArray jsaDefects = objRecords.table("defects");
		int iDefects = 0;

		for (int i = 0; i < jsaDefects.length(); i++) {
			if (jsaDefects.getJSONObject(i).getString("audit_code").equals(sAuditCode)) {
				iDefects++;
			}
		}

		return iDefects;
	}

	/** P, L or M from any spelling the app sends (PACK/LAB/MISC, Pack/Lab/Misc, P/L/M), or "". */
	private static String getKind(String sType) {
		String sKind = sType.trim().isEmpty() ? "" : sType.trim().substring(0, 1).toUpperCase();

		return "PLM".contains(sKind) ? sKind : "";
	}

	private JSONObject saveAuditFile(Request objRequest) throws JSONException, IOException {
		JSONObject jAudit = findAudit(objRequest);
		String sKind = getKind(objRequest.get("Type"));
		String sFileName = new File(objRequest.get("FileName").trim()).getName();
		byte[] bData;

		if (jAudit == null) {
			return AuditServer.error("Invalid Audit Code");
		}
		else if (sKind.isEmpty()) {
			return AuditServer.error("Invalid File Type");
		}

		try {
			bData = Base64.getMimeDecoder().decode(objRequest.get("FileData"));
		}
		catch (IllegalArgumentException iae) {
			bData = new byte[0];
		}

		if (sFileName.isEmpty() || bData.length == 0) {
			return AuditServer.error("No File Received");
		}

		String sAuditCode = jAudit.getString("audit_code");
		File fFile = new File(new File(fFilesDir, sAuditCode), sFileName);

		fFile.getParentFile().mkdirs();
		Files.write(fFile.toPath(), bData);
		fFile.deleteOnExit();

		// a retried upload of the same name replaces the earlier one
		JSONObject jFile = findFile(sAuditCode, sFileName, "");

		if (jFile == null) {
			jFile = new JSONObject().put("id", String.valueOf(nextFileId()));
			objRecords.table("files").put(jFile);
		}

		jFile.put("audit_code", sAuditCode);
		jFile.put("kind", sKind);
		jFile.put("file_name", sFileName);
		jFile.put("path", fFile.getAbsolutePath());
		jFile.put("size", String.valueOf(bData.length));
		jFile.put("url", getFileUrl(sAuditCode, sFileName));
		jFile.put("user", objRequest.getUser());
		jFile.put("datetime", Records.now());

		return AuditServer.ok().put("Message", "The File has been Saved successfully.");
	}

	private String getFileUrl(String sAuditCode, String sFileName) {
		return sFilesUrl + URLEncoder.encode(sAuditCode, StandardCharsets.UTF_8) + "/"
				+ URLEncoder.encode(sFileName, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** The audit's file named sFileName, of kind sKind ("" = any), or null. */
	private JSONObject findFile(String sAuditCode, String sFileName, String sKind) throws JSONException {
		JSONArray jsaFiles = objRecords.table("files");

		for (int i = 0; i < jsaFiles.length(); i++) {
			JSONObject jFile = jsaFiles.getJSONObject(i);

			if (jFile.getString("audit_code").equals(sAuditCode) && jFile.getString("file_name").equals(sFileName)
					&& (sKind.isEmpty() || jFile.getString("kind").equals(sKind))) {
				return jFile;
			}
		}

		return null;
	}

	private int nextFileId() throws JSONException {
		JSONArray jsaFiles = objRecords.table("files");
		int iId = 0;

		for (int i = 0; i < jsaFiles.length(); i++) {
			iId = Math.max(iId, Integer.parseInt(jsaFiles.getJSONObject(i).getString("id")));
		}

		return iId + 1;
	}


	private String getName(String sTable, String sField, String sValue) throws JSONException {
		JSONObject jRow = objRecords.find(sTable, sField, sValue);

		return (jRow == null) ? "" : jRow.getString("name");
	}





	private JSONObject deletePicture(Request objRequest) throws JSONException {
		JSONObject jAudit = findAudit(objRequest);

		if (jAudit == null) {
			return AuditServer.error("Invalid Audit Code");
		}

		JSONObject jFile = findFile(jAudit.getString("audit_code"), objRequest.get("File"), getKind(objRequest.get("Type")));

		if (jFile == null) {
			return AuditServer.error("File Not Found");
		}

		JSONArray jsaFiles = objRecords.table("files");

		for (int i = 0; i < jsaFiles.length(); i++) {
			if (jsaFiles.getJSONObject(i) == jFile) {
				jsaFiles.remove(i);
				break;
			}
		}

		new File(jFile.getString("path")).delete();

		return AuditServer.ok().put("Message", "The File has been Deleted successfully.");
	}

	private JSONObject saveResult(Request objRequest) throws JSONException {
		JSONObject jAudit = findAudit(objRequest);

		if (jAudit == null) {
			return AuditServer.error("Invalid Audit Code");
		}
		else if (objRecords.find("results", "code", objRequest.get("AuditResult")) == null) {
			return AuditServer.error("Invalid Audit Result");
		}

		jAudit.put("audit_result", objRequest.get("AuditResult"));
		jAudit.put("comments", objRequest.get("Comments"));

		return AuditServer.ok().put("Message", "The Audit Result has been saved successfully.");
	}

	/**
	 * GET quonda2/files/<AuditCode>/[thumbs/]<name>: a stored file, or a defect's stored picture
	 * (picture_path), as the URLs in the replies name them.
	 */
	private void serveFile(HttpExchange objExchange) throws IOException {
		String[] sParts = objExchange.getRequestURI().getRawPath().replaceFirst("^/+quonda2/files/", "").replace("thumbs/", "").split("/");
		byte[] bFile = null;

		if (sParts.length == 2) {
			String sAuditCode = URLDecoder.decode(sParts[0], StandardCharsets.UTF_8);
			String sFileName = URLDecoder.decode(sParts[1], StandardCharsets.UTF_8);

			synchronized (objRecords.jData) {
				try {
					JSONObject jFile = findFile(sAuditCode, sFileName, "");
					String sPath = (jFile == null) ? "" : jFile.getString("path");

					if (jFile == null) {
						JSONArray jsaDefects = objRecords.table("defects");

						for (int i = 0; i < jsaDefects.length(); i++) {
							JSONObject jDefect = jsaDefects.getJSONObject(i);

							if (jDefect.getString("audit_code").equals(sAuditCode) && jDefect.optString("picture_name").equals(sFileName)) {
								sPath = objRecords.upload(jDefect.optString("picture_path")).getPath();
							}
						}
					}

					if (sPath.isEmpty() == false && new File(sPath).isFile()) {
						bFile = Files.readAllBytes(new File(sPath).toPath());
					}
				}
				catch (JSONException jex) {
					bFile = null;
				}
			}
		}

		String sName = objExchange.getRequestURI().getPath().toLowerCase();
		String sType = sName.endsWith(".pdf") ? "application/pdf" : (sName.endsWith(".png") ? "image/png" : "image/jpeg");

		if (bFile == null) {
			bFile = "File Not Found".getBytes(StandardCharsets.UTF_8);
			sType = "text/plain";
		}

		objExchange.getResponseHeaders().set("Content-Type", sType);
		objExchange.sendResponseHeaders(sType.equals("text/plain") ? 404 : 200, bFile.length);

		try (OutputStream osFile = objExchange.getResponseBody()) {
			osFile.write(bFile);
		}
	}
}
