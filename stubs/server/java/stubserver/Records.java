/*
 * Part of the stand-in for the app's backend (see AuditServer): the in-memory records (one JSON
 * object of tables, each an array of rows of string fields, as in SERVER-API.md 4.1), seeded from
 * stubs/server/data.json, and the lookups the endpoints share.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Records {
	/** The app's fixed zone (App.TIME_ZONE). */
	static final ZoneId ZONE = ZoneId.of("GMT+05:00");
	static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** A seed value such as "@today", "@today-3" or "@today+1 09:00:00". */
	private static final Pattern TODAY = Pattern.compile("@today([+-]\\d+)?(.*)", Pattern.DOTALL);

	final JSONObject jData;

	private Records(JSONObject jData) {
		this.jData = jData;
	}

	static Records load() throws IOException {
		String sFile = System.getProperty("mgfauditor.data", "stubs/server/data.json");

		try {
			JSONObject jData = new JSONObject(new String(Files.readAllBytes(Paths.get(sFile)), StandardCharsets.UTF_8));
			resolveDates(jData);
			return new Records(jData);
		}
		catch (JSONException jex) {
			throw new IOException("Bad seed " + sFile + ": " + jex.getMessage(), jex);
		}
	}

	/** Turns every "@today..." string of the seed into a date relative to the start day. */
	private static void resolveDates(Object objNode) throws JSONException {
		if (objNode instanceof JSONObject) {
			JSONObject jNode = (JSONObject) objNode;

			for (Iterator<String> itKeys = jNode.keys(); itKeys.hasNext(); ) {
				String sKey = itKeys.next();
				Object objValue = jNode.get(sKey);

				if (objValue instanceof String) {
					jNode.put(sKey, resolveDate((String) objValue));
				}
				else {
					resolveDates(objValue);
				}
			}
		}
		else if (objNode instanceof JSONArray) {
			JSONArray jsaNode = (JSONArray) objNode;

			for (int i = 0; i < jsaNode.length(); i++) {
				resolveDates(jsaNode.get(i));
			}
		}
	}

	private static String resolveDate(String sValue) {
		Matcher objMatch = TODAY.matcher(sValue);

		if (objMatch.matches() == false) {
			return sValue;
		}

		long iDays = (objMatch.group(1) == null) ? 0 : Long.parseLong(objMatch.group(1).replace("+", ""));
		return LocalDate.now(ZONE).plusDays(iDays) + objMatch.group(2);
	}

	/** The current time, yyyy-MM-dd HH:mm:ss in GMT+05:00. */
	static String now() {
		return LocalDateTime.now(ZONE).format(DATE_TIME);
	}

	/** Whole days from a yyyy-MM-dd HH:mm:ss (GMT+05:00) time until now. */
	static long daysSince(String sDateTime) {
		return Duration.between(LocalDateTime.parse(sDateTime, DATE_TIME), LocalDateTime.now(ZONE)).toDays();
	}

	JSONArray table(String sTable) throws JSONException {
		if (jData.has(sTable) == false) {
			jData.put(sTable, new JSONArray());
		}

		return jData.getJSONArray(sTable);
	}

	/** The first row of sTable whose sField equals sValue (ignoring case when bIgnoreCase), or null. */
	JSONObject find(String sTable, String sField, String sValue, boolean bIgnoreCase) throws JSONException {
		JSONArray jsaRows = table(sTable);

		for (int i = 0; i < jsaRows.length(); i++) {
			String sRowValue = jsaRows.getJSONObject(i).optString(sField);

			if (bIgnoreCase ? sRowValue.equalsIgnoreCase(sValue) : sRowValue.equals(sValue)) {
				return jsaRows.getJSONObject(i);
			}
		}

		return null;
	}

	JSONObject find(String sTable, String sField, String sValue) throws JSONException {
		return find(sTable, sField, sValue, false);
	}

	/** The user whose token is sToken (the login User), or null. */
	JSONObject findUser(String sToken) throws JSONException {
		return (sToken.isEmpty()) ? null : find("users", "token", sToken);
	}

	/** {row[sKeyField]: row[sValueField]} over sTable, in table order. */
	JSONObject map(String sTable, String sKeyField, String sValueField) throws JSONException {
		JSONArray jsaRows = table(sTable);
		JSONObject jMap = new JSONObject();

		for (int i = 0; i < jsaRows.length(); i++) {
			jMap.put(jsaRows.getJSONObject(i).getString(sKeyField), jsaRows.getJSONObject(i).getString(sValueField));
		}

		return jMap;
	}

	/** {row[sKeyField]: "v1,v2"} over sTable: the sValueField values grouped by sKeyField. */
	JSONObject group(String sTable, String sKeyField, String sValueField) throws JSONException {
		JSONArray jsaRows = table(sTable);
		JSONObject jGroups = new JSONObject();

		for (int i = 0; i < jsaRows.length(); i++) {
			String sKey = jsaRows.getJSONObject(i).getString(sKeyField);
			String sValue = jsaRows.getJSONObject(i).getString(sValueField);

			jGroups.put(sKey, jGroups.has(sKey) ? (jGroups.getString(sKey) + "," + sValue) : sValue);
		}

		return jGroups;
	}

	/**
	 * The rows of sTable as reply objects: sFields holds pairs (reply key, record field), e.g.
	 * "stages", "stage_codes".
	 */
	JSONArray rows(String sTable, String... sFields) throws JSONException {
		JSONArray jsaRows = table(sTable);
		JSONArray jsaReply = new JSONArray();

		for (int i = 0; i < jsaRows.length(); i++) {
			jsaReply.put(row(jsaRows.getJSONObject(i), sFields));
		}

		return jsaReply;
	}

	static JSONObject row(JSONObject jRecord, String... sFields) throws JSONException {
		JSONObject jRow = new JSONObject();

		for (int i = 0; i < sFields.length; i += 2) {
			jRow.put(sFields[i], jRecord.getString(sFields[i + 1]));
		}

		return jRow;
	}

	/**
	 * The file an upload is kept in: sPath (e.g. "defects/A26-1001/x.jpg") under a folder made for
	 * this run, which the records name as "uploads_dir".
	 */
	File upload(String sPath) throws IOException, JSONException {
		if (jData.has("uploads_dir") == false) {
			jData.put("uploads_dir", Files.createTempDirectory("mgfauditor-uploads").toString());
		}

		return new File(jData.getString("uploads_dir"), sPath);
	}

	/** Keeps a defect's picture (sData, Base64) as the upload "defects/<AuditCode>/<name>" and names it in jDefect. */
	void keepPicture(JSONObject jDefect, String sPicture, String sData) throws IOException, JSONException {
		String sName = new File(sPicture).getName();
		String sPath = "defects/" + jDefect.getString("audit_code") + "/" + sName;
		File fPicture = upload(sPath);

		fPicture.getParentFile().mkdirs();
		Files.write(fPicture.toPath(), Base64.getMimeDecoder().decode(sData));

		jDefect.put("picture_name", sName);
		jDefect.put("picture_path", sPath);
	}
}
