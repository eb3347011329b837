/*
 * Part of the stand-in for the app's backend (see AuditServer): the calls that finish an audit
 * (SERVER-API.md 2.4): quonda2/audit-details.php, delete-audit-defect.php,
 * audit-defects.php and save-cap.php.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class WorkmanshipRoutes {
	private static final String NO_AREA = "999";

	private final Records objRecords;
	private final String sBaseUrl;

	WorkmanshipRoutes(Records objRecords, String sBaseUrl) {
		this.objRecords = objRecords;
		this.sBaseUrl = sBaseUrl;
	}

	void register(Map<String, AuditServer.Route> mRoutes) {
		mRoutes.put("quonda2/audit-details.php", this::auditDetails);
		mRoutes.put("quonda2/delete-audit-defect.php", this::deleteAuditDefect);
		mRoutes.put("quonda2/audit-defects.php", this::auditDefects);
		mRoutes.put("quonda2/save-cap.php", this::saveCap);
	}

	/** The audit's order details, its defects and its files. */
	private JSONObject auditDetails(Request objRequest) throws JSONException {
		JSONObject jAudit = findAudit(objRequest.get("AuditCode"));

		if (jAudit == null) {
			return AuditServer.error("Invalid Audit Code");
		}

		JSONObject jStyle = objRecords.find("styles", "id", jAudit.getString("style_id"));
		List<JSONObject> lPos = new ArrayList<>();
		List<String> lPoNos = new ArrayList<>();
		int iOrderQty = 0;

		for (String sPoId : jAudit.getString("po_ids").split(",")) {
			JSONObject jPo = objRecords.find("pos", "id", sPoId.trim());

			if (jPo != null) {
				lPos.add(jPo);
				lPoNos.add(jPo.getString("po_no"));
				iOrderQty += Integer.parseInt(jPo.getString("order_qty"));
			}
		}

		JSONObject jSizes = new JSONObject();
		for (String sSizeId : jAudit.getString("size_ids").split(",")) {
			JSONObject jSize = objRecords.find("sizes", "id", sSizeId.trim());

			if (jSize != null) {
				jSizes.put(jSize.getString("id"), jSize.getString("name"));
			}
		}

		JSONObject jColors = new JSONObject();
		JSONArray jsaStyleColors = objRecords.table("style_colors");
		for (String sColor : jAudit.getString("color_codes").split(",")) {
			for (int i = 0; i < jsaStyleColors.length(); i++) {
				JSONObject jColor = jsaStyleColors.getJSONObject(i);

				if (jColor.getString("style_id").equals(jAudit.getString("style_id")) && jColor.getString("color_code").equals(sColor.trim())) {
					jColors.put(jColor.getString("color_code"), jColor.getString("name"));
				}
			}
		}

		JSONArray jsaDefects = new JSONArray();
		for (JSONObject jDefect : defects(jAudit.getString("audit_code"))) {
			JSONObject jCode = objRecords.find("defect_codes", "id", jDefect.getString("code_id"));
			JSONObject jArea = objRecords.find("defect_areas", "id", jDefect.getString("area_id"));
			JSONObject jTemp = new JSONObject();

			jTemp.put("Nature", jDefect.getString("nature"));
			jTemp.put("Type", name("defect_types", jDefect.getString("type_id")));
			jTemp.put("Code", (jCode == null) ? "" : jCode.getString("code"));
			jTemp.put("Defect", (jCode == null) ? "" : jCode.getString("name"));
			jTemp.put("Area", (jArea == null) ? "" : jArea.getString("name"));
			jTemp.put("TypeId", jDefect.getString("type_id"));
			jTemp.put("CodeId", jDefect.getString("code_id"));
			jTemp.put("AreaId", jDefect.getString("area_id"));
			jTemp.put("Picture", pictureUrl(jDefect.getString("picture_name")));
			jTemp.put("SampleNo", jDefect.getString("sample_no"));
			jTemp.put("Id", jDefect.getString("id"));
			jsaDefects.put(jTemp);
		}

		JSONArray jsaFiles = new JSONArray();
		JSONArray jsaAllFiles = objRecords.table("files");
		for (int i = 0; i < jsaAllFiles.length(); i++) {
			JSONObject jFile = jsaAllFiles.getJSONObject(i);

			if (jFile.getString("audit_code").equals(jAudit.getString("audit_code"))) {
				String sUrl = jFile.optString("url");

				jsaFiles.put(new JSONObject().put("Picture", sUrl.isEmpty() ? pictureUrl(jFile.getString("file_name")) : sUrl)
						.put("PictureName", jFile.getString("file_name")).put("Type", jFile.getString("kind")));
			}
		}

		JSONObject jReply = new JSONObject();
		jReply.put("Style", (jStyle == null) ? "" : jStyle.getString("style_no"));
		jReply.put("Po", String.join(",", lPoNos));
		jReply.put("Brand", name("brands", jAudit.getString("brand_id")));
		jReply.put("Season", (jStyle == null) ? "" : jStyle.getString("season"));
		jReply.put("EtdRequired", lPos.isEmpty() ? "" : lPos.get(0).getString("etd_required"));
		jReply.put("SampleSize", jAudit.getString("sample_size"));
		jReply.put("Vendor", name("vendors", jAudit.getString("vendor_id")));
		jReply.put("OrderQty", String.valueOf(iOrderQty));
		jReply.put("DefectsAllowed", jAudit.getString("defects_allowed"));
		jReply.put("AuditResult", jAudit.getString("audit_result"));
		jReply.put("Comments", jAudit.getString("comments"));
		jReply.put("Sizes", jSizes);
		jReply.put("Colors", jColors);
		jReply.put("Defects", jsaDefects);
		jReply.put("Files", jsaFiles);

		return AuditServer.ok().put("Audit", jReply);
	}


	/** Deletes defects of an audit: Defects holds one id or a comma list, DefectId one id. */
	private JSONObject deleteAuditDefect(Request objRequest) throws JSONException {
		JSONObject jAudit = findAudit(objRequest.get("AuditCode"));
		List<String> lIds = new ArrayList<>();

		for (String sId : (objRequest.get("Defects") + "," + objRequest.get("DefectId")).split(",")) {
			if (sId.trim().isEmpty() == false) {
				lIds.add(sId.trim());
			}
		}

		if (jAudit == null) {
			return AuditServer.error("Invalid Audit Code");
		}
		else if (lIds.isEmpty()) {
			return AuditServer.error("No Defect Selected");
		}

		JSONArray jsaDefects = objRecords.table("defects");
		int iDeleted = 0;

		for (int i = jsaDefects.length() - 1; i >= 0; i--) {
			JSONObject jDefect = jsaDefects.getJSONObject(i);

			if (jDefect.getString("audit_code").equals(jAudit.getString("audit_code")) && lIds.contains(jDefect.getString("id"))) {
				jsaDefects.remove(i);
				iDeleted++;
			}
		}

		if (iDeleted == 0) {
			return AuditServer.error("Defect Not Found");
		}

		return AuditServer.ok().put("Message", (iDeleted == 1) ? "Defect Deleted" : iDeleted + " Defects Deleted");
	}

	/** The audit's defects, one row per type and code (the first one's id), with their count and CAP. */
	private JSONObject auditDefects(Request objRequest) throws JSONException {
		JSONObject jAudit = findAudit(objRequest.get("AuditCode"));

		if (jAudit == null) {
			return AuditServer.error("Invalid Audit Code");
		}

		Map<String, List<JSONObject>> mGroups = new LinkedHashMap<>();
		for (JSONObject jDefect : defects(jAudit.getString("audit_code"))) {
			mGroups.computeIfAbsent(jDefect.getString("type_id") + "-" + jDefect.getString("code_id"), sKey -> new ArrayList<>()).add(jDefect);
		}

		JSONArray jsaDefects = new JSONArray();
		for (List<JSONObject> lGroup : mGroups.values()) {
			JSONObject jFirst = lGroup.get(0);
			int iNature = 0;

			for (JSONObject jDefect : lGroup) {
				iNature = Math.max(iNature, Integer.parseInt(jDefect.getString("nature")));
			}

			JSONObject jTemp = new JSONObject();
			jTemp.put("Id", jFirst.getString("id"));
			jTemp.put("Defect", name("defect_codes", jFirst.getString("code_id")));
			jTemp.put("Type", name("defect_types", jFirst.getString("type_id")));
			jTemp.put("Nature", (iNature == 2) ? "Critical" : ((iNature == 1) ? "Major" : "Minor"));
			jTemp.put("Count", String.valueOf(lGroup.size()));
			jTemp.put("CAP", jFirst.getString("cap"));
			jsaDefects.put(jTemp);
		}

		return AuditServer.ok().put("Defects", jsaDefects).put("Others", jAudit.getString("cap_others"));
	}

	/**
	 * Stores Others and each CAP. A CAP's Id is a defect id or, from the offline file, the DateTime
	 * the app gave the defect; the CAP goes to every defect of the audit with that type and code.
	 */
	private JSONObject saveCap(Request objRequest) throws JSONException {
		JSONObject jAudit = findAudit(objRequest.get("AuditCode"));
		JSONArray jsaCaps;

		if (jAudit == null) {
			return AuditServer.error("Invalid Audit Code");
		}

		try {
			jsaCaps = new JSONArray(objRequest.get("Cap"));
		}
		catch (JSONException jex) {
			return AuditServer.error("Invalid CAP");
		}

		String sAuditCode = jAudit.getString("audit_code");
		List<JSONObject> lDefects = new ArrayList<>();

		for (int i = 0; i < jsaCaps.length(); i++) {
			String sId = jsaCaps.getJSONObject(i).getString("Id");
			JSONObject jDefect = findDefect(sAuditCode, sId);

			if (jDefect == null) {
				for (JSONObject jTemp : defects(sAuditCode)) {
					if (jTemp.getString("client_datetime").equals(sId)) {
						jDefect = jTemp;
						break;
					}
				}
			}

			if (jDefect == null) {
				return AuditServer.error("Invalid Defect: " + sId);
			}

			lDefects.add(jDefect);
		}

		for (int i = 0; i < jsaCaps.length(); i++) {
			for (JSONObject jDefect : defects(sAuditCode)) {
				if (jDefect.getString("type_id").equals(lDefects.get(i).getString("type_id"))
						&& jDefect.getString("code_id").equals(lDefects.get(i).getString("code_id"))) {
					jDefect.put("cap", jsaCaps.getJSONObject(i).getString("Cap"));
				}
			}
		}

		jAudit.put("cap_others", objRequest.get("Others"));

		return AuditServer.ok().put("Message", "Corrective Action Plan Saved Successfully!");
	}

	private JSONObject findAudit(String sAuditCode) throws JSONException {
		JSONObject jAudit = objRecords.find("audits", "audit_code", sAuditCode);

		return (jAudit == null || jAudit.getString("deleted").equals("Y")) ? null : jAudit;
	}

	private JSONObject findDefect(String sAuditCode, String sId) throws JSONException {
		for (JSONObject jDefect : defects(sAuditCode)) {
			if (jDefect.getString("id").equals(sId)) {
				return jDefect;
			}
		}

		return null;
	}

	/** The defects of an audit, in the order saved. */
	private List<JSONObject> defects(String sAuditCode) throws JSONException {
		JSONArray jsaDefects = objRecords.table("defects");
		List<JSONObject> lDefects = new ArrayList<>();

		for (int i = 0; i < jsaDefects.length(); i++) {
			if (jsaDefects.getJSONObject(i).getString("audit_code").equals(sAuditCode)) {
				lDefects.add(jsaDefects.getJSONObject(i));
			}
		}

		return lDefects;
	}


	private String name(String sTable, String sId) throws JSONException {
		JSONObject jRow = objRecords.find(sTable, "id", sId);

		return (jRow == null) ? "" : jRow.getString("name");
	}

	/** The URL of a picture named in the records (picture.php serves it); "" for none. */
	private String pictureUrl(String sName) {
		return sName.isEmpty() ? "" : sBaseUrl + "quonda2/picture.php?Name=" + URLEncoder.encode(sName, StandardCharsets.UTF_8);
	}

}
