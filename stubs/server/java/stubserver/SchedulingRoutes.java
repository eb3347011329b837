/*
 * Part of the stand-in for the app's backend (see AuditServer): the scheduling calls of
 * SERVER-API.md 2.2 that ScheduleAudit and EditAudit make (vendor-pos.php, po-styles.php,
 * schedule-audit.php, audit-schedule.php, re-schedule-audit.php).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class SchedulingRoutes {
	/** The app's sample sizes (0 = custom), in the order of the ISO 2859-1 code letters A..Q. */
	private static final List<String> SAMPLE_SIZES = Arrays.asList("2", "3", "5", "8", "13", "20", "32", "50", "80",
			"125", "200", "315", "500", "800", "1250");
	private static final List<String> AQLS = Arrays.asList("6.5", "4.0", "2.5", "1.5", "1.0");
	/** Acceptance numbers down one diagonal of ISO 2859-1 table II-A (arrows taken as the nearest plan). */
	private static final int[] ACCEPT = { 0, 0, 1, 1, 2, 3, 5, 7, 10, 14, 21 };

	private final Records objRecords;

	SchedulingRoutes(Records objRecords) {
		this.objRecords = objRecords;
	}

	void register(Map<String, AuditServer.Route> mRoutes) {
		mRoutes.put("quonda2/vendor-pos.php", this::vendorPos);
		mRoutes.put("quonda2/po-styles.php", this::poStyles);
		mRoutes.put("quonda2/schedule-audit.php", this::scheduleAudit);
		mRoutes.put("quonda2/audit-schedule.php", this::auditSchedule);
		mRoutes.put("quonda2/re-schedule-audit.php", this::reScheduleAudit);
	}

	/** Pos: {poId: poNo}, the POs of the vendor for the brand. */
	private JSONObject vendorPos(Request objRequest) throws JSONException {
		if (objRecords.find("vendors", "id", objRequest.get("Vendor")) == null) {
			return AuditServer.error("Invalid Vendor");
		}

		return AuditServer.ok().put("Pos", getPos(objRequest.get("Brand"), objRequest.get("Vendor")));
	}

	/**
	 * The styles, colours and sizes of the POs given by id (Pos) or by number (Po, the typed text);
	 * Pos in the reply lists the POs found only by number, [{id, po}].
	 */
	private JSONObject poStyles(Request objRequest) throws JSONException {
		JSONObject jPos = getPos(objRequest.get("Brand"), objRequest.get("Vendor"));
		List<String> lIds = split(objRequest.get("Pos"));
		List<String> lPoIds = new ArrayList<>();
		JSONArray jsaNewPos = new JSONArray();

		List<String> lTyped = new ArrayList<>();

		for (String sTyped : objRequest.get("Po").split(",")) {
			lTyped.add(sTyped.trim().toUpperCase());
		}

		for (Iterator<String> itIds = jPos.keys(); itIds.hasNext(); ) {
			String sId = itIds.next();

			if (lIds.contains(sId)) {
				lPoIds.add(sId);
			}
			else if (lTyped.contains(jPos.getString(sId).toUpperCase())) {
				lPoIds.add(sId);
				jsaNewPos.put(new JSONObject().put("id", sId).put("po", jPos.getString(sId)));
			}
		}

		JSONObject jReply = AuditServer.ok().put("Message", "");

		if (lPoIds.isEmpty()) {
			return jReply.put("Message", "No PO found for this Brand and Vendor");
		}

		List<String> lStyleIds = getStyleIds(lPoIds);

		jReply.put("Styles", getStyles(lStyleIds));
		jReply.put("StyleColors", getStyleColors(lStyleIds));
		jReply.put("Sizes", getSizes(lStyleIds));
		jReply.put("Pos", jsaNewPos);

		return jReply;
	}

	private JSONObject scheduleAudit(Request objRequest) throws JSONException {
		JSONObject jUser = objRecords.findUser(objRequest.getUser());

		if (jUser == null) {
			return AuditServer.error("Invalid User");
		}

		String sError = check(objRequest, "AuditTime");

		if (sError != null) {
			return AuditServer.error(sError);
		}

		JSONObject jAudit = new JSONObject();
		jAudit.put("audit_code", getNewAuditCode());
		setSchedule(jAudit, objRequest, "AuditTime");
		jAudit.put("auditor_token", jUser.getString("token"));
		jAudit.put("device_id", objRequest.get("DeviceId"));
		for (String sField : new String[] { "start_datetime", "end_datetime", "audit_result", "comments", "lat", "lng",
				"cap_others" }) {
			jAudit.put(sField, "");
		}
		jAudit.put("sample_checked", "0");
		jAudit.put("comment_fields", new JSONObject());
		jAudit.put("completed", "N").put("published", "N").put("finalized", "N").put("deleted", "N");
		objRecords.table("audits").put(jAudit);

		return AuditServer.ok().put("Message", "Audit Scheduled Successfully (" + jAudit.getString("audit_code") + ")");
	}

	/** The stored schedule, with the lists of the audit's brand, vendor, POs and style to choose from. */
	private JSONObject auditSchedule(Request objRequest) throws JSONException {
		JSONObject jAudit = findAudit(objRequest.get("AuditCode"));

		if (jAudit == null) {
			return AuditServer.error("Invalid Audit Code");
		}

		List<String> lStyleIds = getStyleIds(split(jAudit.getString("po_ids")));
		String sPos = "";

		for (String sPoId : split(jAudit.getString("po_ids"))) {
			sPos += sPoId + ",";
		}

		JSONObject jSchedule = new JSONObject();
		jSchedule.put("AuditStage", jAudit.getString("stage_code"));
		jSchedule.put("ReportType", jAudit.getString("report_id"));
		jSchedule.put("Brand", jAudit.getString("brand_id"));
		jSchedule.put("Vendor", jAudit.getString("vendor_id"));
		jSchedule.put("Pos", sPos);
		jSchedule.put("Style", jAudit.getString("style_id"));
		jSchedule.put("Colors", jAudit.getString("color_codes"));
		jSchedule.put("Sizes", jAudit.getString("size_ids"));
		jSchedule.put("SampleSize", jAudit.getString("sample_size"));
		jSchedule.put("InspectionLevel", jAudit.getString("inspection_level"));
		jSchedule.put("Aql", jAudit.getString("aql"));
		jSchedule.put("PosList", getPos(jAudit.getString("brand_id"), jAudit.getString("vendor_id")));
		jSchedule.put("StylesList", getStyles(lStyleIds));
		jSchedule.put("SizesList", getSizes(lStyleIds));
		jSchedule.put("StyleColors", getStyleColors(lStyleIds));
		jSchedule.put("AuditDate", jAudit.getString("audit_date"));
		jSchedule.put("StartTime", jAudit.getString("start_time"));
		jSchedule.put("EndTime", jAudit.getString("end_time"));

		return AuditServer.ok().put("Schedule", jSchedule);
	}

	private JSONObject reScheduleAudit(Request objRequest) throws JSONException {
		JSONObject jAudit = findAudit(objRequest.get("AuditCode"));

		if (jAudit == null) {
			return AuditServer.error("Invalid Audit Code");
		}
		else if (jAudit.getString("completed").equals("Y") || jAudit.getString("sample_checked").equals("0") == false
				|| jAudit.getString("start_datetime").isEmpty() == false) {
			return AuditServer.error("The Audit has already been started, it cannot be re-scheduled");
		}

		String sError = check(objRequest, "StartTime");

		if (sError != null) {
			return AuditServer.error(sError);
		}

		setSchedule(jAudit, objRequest, "StartTime");

		return AuditServer.ok().put("Message", "Audit Re-Scheduled Successfully");
	}

	/** The first rule the schedule breaks, as the message to show, or null. */
	private String check(Request objRequest, String sStartField) throws JSONException {
		JSONObject jReport = objRecords.find("reports", "id", objRequest.get("ReportType"));
		String sBrand = objRequest.get("Brand"), sVendor = objRequest.get("Vendor"), sStyle = objRequest.get("Style");
		JSONObject jPos = getPos(sBrand, sVendor);
		List<String> lPoIds = split(objRequest.get("Pos"));
		JSONObject jColors = getStyleColors(List.of(sStyle)), jSizes = getSizes(List.of(sStyle));

		if (jReport == null) {
			return "Invalid Report Type";
		}
		else if (objRecords.find("stages", "code", objRequest.get("AuditStage")) == null
				|| allows(jReport.getString("stage_codes"), objRequest.get("AuditStage")) == false) {
			return "Invalid Audit Stage for this Report Type";
		}
		else if (objRecords.find("brands", "id", sBrand) == null || allows(jReport.getString("brand_ids"), sBrand) == false) {
			return "Invalid Brand for this Report Type";
		}
		else if (split(objRecords.group("brand_vendors", "brand_id", "vendor_id").optString(sBrand)).contains(sVendor) == false) {
			return "Invalid Vendor for this Brand";
		}
		else if (lPoIds.isEmpty() || lPoIds.stream().anyMatch(sPoId -> jPos.has(sPoId) == false)) {
			return "Invalid PO(s) for this Brand and Vendor";
		}
		else if (getStyleIds(lPoIds).contains(sStyle) == false) {
			return "Invalid Style for the PO(s)";
		}
		else if (split(objRequest.get("Colors")).isEmpty()
				|| split(objRequest.get("Colors")).stream().anyMatch(sColor -> jColors.has(sStyle + "-" + sColor) == false)) {
			return "Invalid Color(s) for the Style";
		}
		else if (split(objRequest.get("Sizes")).isEmpty()
				|| split(objRequest.get("Sizes")).stream().anyMatch(sSize -> jSizes.has(sSize) == false)) {
			return "Invalid Size(s) for the Style";
		}
		else if (objRequest.get("SampleSize").equals("0") == false && SAMPLE_SIZES.contains(objRequest.get("SampleSize")) == false) {
			return "Invalid Sample Size";
		}
		else if (objRequest.get("InspectionLevel").matches("[1-7]") == false || AQLS.contains(objRequest.get("Aql")) == false) {
			return "Invalid Inspection Level or AQL";
		}

		try {
			if (LocalDate.parse(objRequest.get("AuditDate")).isBefore(LocalDate.now(Records.ZONE))) {
				return "The Audit Date cannot be in the past";
			}
			else if (LocalTime.parse(objRequest.get("EndTime")).isAfter(LocalTime.parse(objRequest.get(sStartField))) == false) {
				return "The End Time must be after the Start Time";
			}
		}
		catch (DateTimeParseException dtpe) {
			return "Invalid Audit Date or Time";
		}

		return null;
	}

	/** Writes the checked schedule fields of the request onto the audit record. */
	private void setSchedule(JSONObject jAudit, Request objRequest, String sStartField) throws JSONException {
		jAudit.put("report_id", objRequest.get("ReportType"));
		jAudit.put("stage_code", objRequest.get("AuditStage"));
		jAudit.put("brand_id", objRequest.get("Brand"));
		jAudit.put("vendor_id", objRequest.get("Vendor"));
		jAudit.put("po_ids", String.join(",", split(objRequest.get("Pos"))));
		jAudit.put("style_id", objRequest.get("Style"));
		jAudit.put("color_codes", String.join(",", split(objRequest.get("Colors"))));
		jAudit.put("size_ids", String.join(",", split(objRequest.get("Sizes"))));
		jAudit.put("sample_size", objRequest.get("SampleSize"));
		jAudit.put("inspection_level", objRequest.get("InspectionLevel"));
		jAudit.put("aql", objRequest.get("Aql"));
		jAudit.put("defects_allowed", String.valueOf(getDefectsAllowed(objRequest.get("SampleSize"), objRequest.get("Aql"))));
		jAudit.put("audit_date", objRequest.get("AuditDate"));
		jAudit.put("start_time", objRequest.get(sStartField));
		jAudit.put("end_time", objRequest.get("EndTime"));
	}

	/** The acceptance number for a sample size and AQL; 0 for a custom sample size. */
	private static int getDefectsAllowed(String sSampleSize, String sAql) {
		int iStep = SAMPLE_SIZES.indexOf(sSampleSize) - AQLS.indexOf(sAql);

		return (SAMPLE_SIZES.contains(sSampleSize) == false) ? 0 : ACCEPT[Math.max(0, Math.min(iStep, ACCEPT.length - 1))];
	}

	/** Unused codes follow the seed's pattern: A<yy>-<number above every stored one>. */
	private String getNewAuditCode() throws JSONException {
		JSONArray jsaAudits = objRecords.table("audits");
		int iLast = 1000;

		for (int i = 0; i < jsaAudits.length(); i++) {
			String sCode = jsaAudits.getJSONObject(i).getString("audit_code");
			iLast = Math.max(iLast, Integer.parseInt(sCode.substring(sCode.indexOf('-') + 1)));
		}

		return "A" + String.format("%02d", LocalDate.now(Records.ZONE).getYear() % 100) + "-" + (iLast + 1);
	}

	private JSONObject findAudit(String sAuditCode) throws JSONException {
		JSONObject jAudit = objRecords.find("audits", "audit_code", sAuditCode);

		return (jAudit == null || jAudit.getString("deleted").equals("Y")) ? null : jAudit;
	}

	/** {poId: poNo} of the POs of a brand and vendor. */
	private JSONObject getPos(String sBrand, String sVendor) throws JSONException {
		JSONArray jsaPos = objRecords.table("pos");
		JSONObject jPos = new JSONObject();

		for (int i = 0; i < jsaPos.length(); i++) {
			JSONObject jPo = jsaPos.getJSONObject(i);

			if (jPo.getString("brand_id").equals(sBrand) && jPo.getString("vendor_id").equals(sVendor)) {
				jPos.put(jPo.getString("id"), jPo.getString("po_no"));
			}
		}

		return jPos;
	}

	private List<String> getStyleIds(List<String> lPoIds) throws JSONException {
		List<String> lStyleIds = new ArrayList<>();

		for (String sPoId : lPoIds) {
			JSONObject jPo = objRecords.find("pos", "id", sPoId);

			for (String sStyleId : split((jPo == null) ? "" : jPo.getString("style_ids"))) {
				if (lStyleIds.contains(sStyleId) == false) {
					lStyleIds.add(sStyleId);
				}
			}
		}

		return lStyleIds;
	}

	private JSONObject getStyles(List<String> lStyleIds) throws JSONException {
		JSONObject jStyles = new JSONObject();

		for (String sStyleId : lStyleIds) {
			jStyles.put(sStyleId, objRecords.find("styles", "id", sStyleId).getString("style_no"));
		}

		return jStyles;
	}

	/** {"styleId-colorCode": name} */
	private JSONObject getStyleColors(List<String> lStyleIds) throws JSONException {
		JSONArray jsaColors = objRecords.table("style_colors");
		JSONObject jColors = new JSONObject();

		for (int i = 0; i < jsaColors.length(); i++) {
			JSONObject jColor = jsaColors.getJSONObject(i);

			if (lStyleIds.contains(jColor.getString("style_id"))) {
				jColors.put(jColor.getString("style_id") + "-" + jColor.getString("color_code"), jColor.getString("name"));
			}
		}

		return jColors;
	}

	/** {sizeId: name} of the sizes the styles are made in (style_sizes). */
	private JSONObject getSizes(List<String> lStyleIds) throws JSONException {
		JSONArray jsaStyleSizes = objRecords.table("style_sizes");
		JSONObject jSizes = new JSONObject();

		for (int i = 0; i < jsaStyleSizes.length(); i++) {
			JSONObject jStyleSize = jsaStyleSizes.getJSONObject(i);

			if (lStyleIds.contains(jStyleSize.getString("style_id"))) {
				String sSizeId = jStyleSize.getString("size_id");
				jSizes.put(sSizeId, objRecords.find("sizes", "id", sSizeId).getString("name"));
			}
		}

		return jSizes;
	}

	/** A record's comma list ("" = all) allows sValue. */
	private static boolean allows(String sList, String sValue) {
		return sList.isEmpty() || split(sList).contains(sValue);
	}

	/** The non-empty, trimmed, non-"0" entries of a comma list ("0,71,72," gives 71, 72). */
	private static List<String> split(String sList) {
		List<String> lValues = new ArrayList<>();

		for (String sValue : sList.split(",")) {
			if (sValue.trim().isEmpty() == false && sValue.trim().equals("0") == false) {
				lValues.add(sValue.trim());
			}
		}

		return lValues;
	}
}
