/*
 * Part of the stand-in for the app's backend (see AuditServer): the schedule calls of SERVER-API.md
 * 2.2 (auditor-schedule.php, auditors-schedule.php, delete-audit.php), with the derived values of 4.2 (Block, Color, OnGoing, Today and Day+-n counts).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ScheduleRoutes {
	/** Labels of the day cells (e.g. "Wed 16 Dec") and of today (e.g. "Thursday, 17 Dec 2026"). */
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH);
	private static final DateTimeFormatter TODAY = DateTimeFormatter.ofPattern("EEEE, d MMM yyyy", Locale.ENGLISH);

	private final Records objRecords;

	ScheduleRoutes(Records objRecords) {
		this.objRecords = objRecords;
	}

	void register(Map<String, AuditServer.Route> mRoutes) {
		mRoutes.put("quonda2/auditor-schedule.php", this::auditorSchedule);
		mRoutes.put("quonda2/auditors-schedule.php", this::auditorsSchedule);
		mRoutes.put("quonda2/delete-audit.php", this::deleteAudit);
	}

	/** The user's audits of the Date sent, today's counts and the five days either side of today. */
	private JSONObject auditorSchedule(Request objRequest) throws JSONException {
		JSONObject jUser = objRecords.findUser(objRequest.getUser());
		LocalDate dDate;

		if (jUser == null) {
			return AuditServer.error("Invalid User");
		}

		try {
			dDate = LocalDate.parse(objRequest.get("Date").trim());
		}
		catch (DateTimeParseException dtpe) {
			return AuditServer.error("Invalid Date");
		}

		String sToken = jUser.getString("token");
		LocalDate dToday = LocalDate.now(Records.ZONE);
		JSONObject jReply = AuditServer.ok();

		jReply.put("Today", getToday(getAudits(sToken, dToday), dToday));

		for (int i = 1; i <= 5; i++) {
			jReply.put("Day-" + i, getDay(getAudits(sToken, dToday.minusDays(i)), dToday.minusDays(i)));
			jReply.put("Day+" + i, getDay(getAudits(sToken, dToday.plusDays(i)), dToday.plusDays(i)));
		}

		JSONArray jsaAudits = new JSONArray();

		for (JSONObject jAudit : getAudits(sToken, dDate)) {
			JSONObject jStage = getStage(jAudit);
			JSONObject jTemp = new JSONObject();

			jTemp.put("DeviceId", jAudit.getString("device_id"));
			jTemp.put("AuditCode", jAudit.getString("audit_code"));
			jTemp.put("StyleId", jAudit.getString("style_id"));
			jTemp.put("AuditStage", jAudit.getString("stage_code"));
			jTemp.put("AuditStageText", jStage.getString("name"));
			jTemp.put("AuditResult", jAudit.getString("audit_result"));
			jTemp.put("ReportId", jAudit.getString("report_id"));
			jTemp.put("OnGoing", isOnGoing(jAudit) ? "Y" : "N");
			jTemp.put("Color", jStage.getString("color"));
			jTemp.put("Block", getBlock(jAudit));
			jTemp.put("Completed", jAudit.getString("completed"));
			jTemp.put("SampleSize", jAudit.getString("sample_size"));
			jTemp.put("Published", jAudit.getString("published"));
			jTemp.put("AuditView", getAuditView(jAudit, jStage));
			jsaAudits.put(jTemp);
		}

		return jReply.put("Audits", jsaAudits);
	}

	/** The manager's board: today's audits of every auditor, or of the Auditor (num_id) and Vendor sent. */
	private JSONObject auditorsSchedule(Request objRequest) throws JSONException {
		if (objRecords.findUser(objRequest.getUser()) == null) {
			return AuditServer.error("Invalid User");
		}

		String sAuditor = objRequest.get("Auditor").trim();
		String sVendor = objRequest.get("Vendor").trim();
		String sToken = "";

		if (sAuditor.isEmpty() == false) {
			JSONObject jAuditor = objRecords.find("users", "num_id", sAuditor);

			// an unknown auditor has no audits
			sToken = (jAuditor == null) ? "-" : jAuditor.getString("token");
		}

		LocalDate dToday = LocalDate.now(Records.ZONE);
		List<JSONObject> lAudits = new ArrayList<>();

		for (JSONObject jAudit : getAudits(sToken, dToday)) {
			if (sVendor.isEmpty() || jAudit.getString("vendor_id").equals(sVendor)) {
				lAudits.add(jAudit);
			}
		}

		JSONArray jsaAudits = new JSONArray();

		for (JSONObject jAudit : lAudits) {
			JSONObject jStage = getStage(jAudit);
			JSONObject jStyle = objRecords.find("styles", "id", jAudit.getString("style_id"));
			JSONObject jAuditor = objRecords.find("users", "token", jAudit.getString("auditor_token"));
			JSONObject jResult = objRecords.find("results", "code", jAudit.getString("audit_result"));
			JSONObject jReport = objRecords.find("reports", "id", jAudit.getString("report_id"));
			JSONObject jTemp = new JSONObject();

			jTemp.put("AuditCode", jAudit.getString("audit_code"));
			jTemp.put("Vendor", getName("vendors", jAudit.getString("vendor_id")));
			jTemp.put("Brand", getName("brands", jAudit.getString("brand_id")));
			jTemp.put("Po", getPos(jAudit, "po_no"));
			jTemp.put("Style", (jStyle == null) ? "" : jStyle.getString("style_no"));
			jTemp.put("Season", (jStyle == null) ? "" : jStyle.getString("season"));
			jTemp.put("EtdRequired", getPos(jAudit, "etd_required").replaceFirst(",.*", ""));
			jTemp.put("ReportType", (jReport == null) ? "" : jReport.getString("name"));
			jTemp.put("AuditStage", jAudit.getString("stage_code"));
			jTemp.put("AuditStageText", jStage.getString("name"));
			jTemp.put("AuditTime", jAudit.getString("start_time") + " - " + jAudit.getString("end_time"));
			jTemp.put("SampleSize", jAudit.getString("sample_size"));
			jTemp.put("Line", jAudit.optString("line"));
			jTemp.put("Defects", String.valueOf(getDefects(jAudit).size()));
			jTemp.put("AuditResult", (jResult == null) ? "" : jResult.getString("label"));
			jTemp.put("Picture", (jStyle == null) ? "" : jStyle.getString("sketch_url"));
			jTemp.put("Color", jStage.getString("color"));
			jTemp.put("Block", getBlock(jAudit));
			jTemp.put("OnGoing", isOnGoing(jAudit) ? "Y" : "N");
			jTemp.put("Auditor", (jAuditor == null) ? "" : jAuditor.getString("name"));
			jTemp.put("Group", (jAuditor == null) ? "" : jAuditor.getString("group"));
			jsaAudits.put(jTemp);
		}

		JSONObject jReply = AuditServer.ok();
		jReply.put("Today", getToday(lAudits, dToday));
		jReply.put("Audits", jsaAudits);
		jReply.put("Auditors", objRecords.map("users", "num_id", "name"));
		jReply.put("Vendors", objRecords.map("vendors", "id", "name"));

		return jReply;
	}

	/** Cancels a scheduled audit that has not been started: it is flagged deleted and left out of every schedule. */
	private JSONObject deleteAudit(Request objRequest) throws JSONException {
		JSONObject jAudit = findAudit(objRequest.get("AuditCode").trim());

		if (jAudit == null) {
			return AuditServer.error("Invalid Audit Code");
		}
		else if (isOnGoing(jAudit) || jAudit.getString("completed").equals("Y")) {
			return AuditServer.error("The Audit has already been started, it cannot be deleted.");
		}

		jAudit.put("deleted", "Y");

		return AuditServer.ok().put("Message", "The Audit " + jAudit.getString("audit_code") + " has been Deleted successfully.");
	}


	/** The audit that is not deleted, or null. */
	private JSONObject findAudit(String sAuditCode) throws JSONException {
		JSONObject jAudit = objRecords.find("audits", "audit_code", sAuditCode);

		return (jAudit == null || jAudit.getString("deleted").equals("Y")) ? null : jAudit;
	}

	/** The audits of dDate (not deleted) by their start time, of the auditor sToken ("" = all). */
	private List<JSONObject> getAudits(String sToken, LocalDate dDate) throws JSONException {
		JSONArray jsaAudits = objRecords.table("audits");
		List<JSONObject> lAudits = new ArrayList<>();

		for (int i = 0; i < jsaAudits.length(); i++) {
			JSONObject jAudit = jsaAudits.getJSONObject(i);

			if (jAudit.getString("deleted").equals("Y") == false && jAudit.getString("audit_date").equals(dDate.toString())
					&& (sToken.isEmpty() || jAudit.getString("auditor_token").equals(sToken))) {
				lAudits.add(jAudit);
			}
		}

		lAudits.sort(Comparator.comparing(jAudit -> jAudit.optString("start_time")));

		return lAudits;
	}

	/** {"Day","Planned","Completed","Pending"} over lAudits, the audits of dToday. */
	private static JSONObject getToday(List<JSONObject> lAudits, LocalDate dToday) throws JSONException {
		int iCompleted = 0;

		for (JSONObject jAudit : lAudits) {
			if (jAudit.getString("completed").equals("Y")) {
				iCompleted++;
			}
		}

		JSONObject jToday = new JSONObject();
		jToday.put("Day", TODAY.format(dToday));
		jToday.put("Planned", String.valueOf(lAudits.size()));
		jToday.put("Completed", String.valueOf(iCompleted));
		jToday.put("Pending", String.valueOf(lAudits.size() - iCompleted));

		return jToday;
	}

	/** {"Day","Date","Stats":[{"Audits","Stage"}]}: lAudits (of dDate) counted by stage name, in stage order. */
	private JSONObject getDay(List<JSONObject> lAudits, LocalDate dDate) throws JSONException {
		JSONArray jsaStages = objRecords.table("stages");
		JSONArray jsaStats = new JSONArray();

		for (int i = 0; i < jsaStages.length(); i++) {
			String sCode = jsaStages.getJSONObject(i).getString("code");
			int iAudits = 0;

			for (JSONObject jAudit : lAudits) {
				if (jAudit.getString("stage_code").equals(sCode)) {
					iAudits++;
				}
			}

			if (iAudits > 0) {
				jsaStats.put(new JSONObject().put("Audits", String.valueOf(iAudits)).put("Stage", jsaStages.getJSONObject(i).getString("name")));
			}
		}

		return new JSONObject().put("Day", DAY.format(dDate)).put("Date", dDate.toString()).put("Stats", jsaStats);
	}

	/** The AuditView object that AuditView, AuditAttachments and SyncService read from the cached schedule. */
	private JSONObject getAuditView(JSONObject jAudit, JSONObject jStage) throws JSONException {
		JSONObject jStyle = objRecords.find("styles", "id", jAudit.getString("style_id"));
		JSONObject jView = new JSONObject();
		int iOrderQty = 0;

		for (String sQty : getPos(jAudit, "order_qty").split(", ")) {
			iOrderQty += sQty.isEmpty() ? 0 : Integer.parseInt(sQty);
		}

		jView.put("Style", (jStyle == null) ? "" : jStyle.getString("style_no"));
		jView.put("Po", getPos(jAudit, "po_no"));
		jView.put("Brand", getName("brands", jAudit.getString("brand_id")));
		jView.put("Season", (jStyle == null) ? "" : jStyle.getString("season"));
		jView.put("EtdRequired", getPos(jAudit, "etd_required").replaceFirst(",.*", ""));
		jView.put("Vendor", getName("vendors", jAudit.getString("vendor_id")));
		jView.put("OrderQty", String.valueOf(iOrderQty));
		jView.put("Picture", (jStyle == null) ? "" : jStyle.getString("sketch_url"));
		jView.put("SampleSize", jAudit.getString("sample_size"));
		jView.put("SampleChecked", jAudit.getString("sample_checked"));
		jView.put("AuditStage", jStage.getString("name"));
		jView.put("Color", jStage.getString("color"));
		jView.put("AuditResult", jAudit.getString("audit_result"));
		jView.put("ReportId", jAudit.getString("report_id"));
		jView.put("DefectsAllowed", jAudit.getString("defects_allowed"));
		jView.put("Dr", getDr(jAudit));
		jView.put("Aql", jAudit.getString("aql"));
		jView.put("AuditDate", jAudit.getString("audit_date"));

		JSONObject jSizes = new JSONObject();
		for (String sSizeId : jAudit.getString("size_ids").split(",")) {
			JSONObject jSize = objRecords.find("sizes", "id", sSizeId.trim());

			if (jSize != null) {
				jSizes.put(jSize.getString("id"), jSize.getString("name"));
			}
		}
		jView.put("Sizes", jSizes);

		JSONObject jColors = new JSONObject();
		JSONArray jsaColors = objRecords.table("style_colors");
		for (String sColor : jAudit.getString("color_codes").split(",")) {
			for (int i = 0; i < jsaColors.length(); i++) {
				JSONObject jColor = jsaColors.getJSONObject(i);

				if (jColor.getString("style_id").equals(jAudit.getString("style_id")) && jColor.getString("color_code").equals(sColor.trim())) {
					jColors.put(jColor.getString("color_code"), jColor.getString("name"));
				}
			}
		}
		jView.put("Colors", jColors);

		return jView;
	}

	/** The stage of the audit; an unknown code gets its code as name and a grey colour. */
	private JSONObject getStage(JSONObject jAudit) throws JSONException {
		JSONObject jStage = objRecords.find("stages", "code", jAudit.getString("stage_code"));

		return (jStage != null) ? jStage : new JSONObject().put("name", jAudit.getString("stage_code")).put("color", "#9e9e9e");
	}

	/** The two-hour slot of the start time "HH:mm": 0 = 00-02 ... 11 = 22-24. */
	private static String getBlock(JSONObject jAudit) throws JSONException {
		return String.valueOf(Integer.parseInt(jAudit.getString("start_time").split(":")[0].trim()) / 2);
	}

	private static boolean isOnGoing(JSONObject jAudit) throws JSONException {
		boolean bStarted = Integer.parseInt(jAudit.getString("sample_checked")) > 0 || jAudit.getString("start_datetime").isEmpty() == false;

		return bStarted && jAudit.getString("completed").equals("Y") == false;
	}

	private String getName(String sTable, String sId) throws JSONException {
		JSONObject jRow = objRecords.find(sTable, "id", sId);

		return (jRow == null) ? "" : jRow.getString("name");
	}

	/** sField of each PO of the audit, joined with ", ". */
	private String getPos(JSONObject jAudit, String sField) throws JSONException {
		StringBuilder sbPos = new StringBuilder();

		for (String sPoId : jAudit.getString("po_ids").split(",")) {
			JSONObject jPo = objRecords.find("pos", "id", sPoId.trim());

			if (jPo != null) {
				sbPos.append((sbPos.length() > 0) ? ", " : "").append(jPo.getString(sField));
			}
		}

		return sbPos.toString();
	}

	private List<JSONObject> getDefects(JSONObject jAudit) throws JSONException {
		JSONArray jsaDefects = objRecords.table("defects");
		List<JSONObject> lDefects = new ArrayList<>();

		for (int i = 0; i < jsaDefects.length(); i++) {
			if (jsaDefects.getJSONObject(i).getString("audit_code").equals(jAudit.getString("audit_code"))) {
				lDefects.add(jsaDefects.getJSONObject(i));
			}
		}

		return lDefects;
	}

	/** Defective (distinct samples with a major or critical defect) / sample size x 100; sample_checked when the size is custom (0). */
	private String getDr(JSONObject jAudit) throws JSONException {
		List<String> lDefective = new ArrayList<>();

		for (JSONObject jDefect : getDefects(jAudit)) {
			if (Integer.parseInt(jDefect.getString("nature")) > 0 && lDefective.contains(jDefect.getString("sample_no")) == false) {
				lDefective.add(jDefect.getString("sample_no"));
			}
		}

		int iSampleSize = Integer.parseInt(jAudit.getString("sample_size"));
		int iBase = (iSampleSize == 0) ? Integer.parseInt(jAudit.getString("sample_checked")) : iSampleSize;

		return (iBase == 0) ? "0" : String.format(Locale.US, "%.2f", lDefective.size() * 100.0 / iBase);
	}
}
