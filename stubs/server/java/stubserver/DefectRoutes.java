/*
 * Part of the stand-in for the app's backend (see AuditServer): the defect call of SERVER-API.md 2.4,
 * quonda2/save-defect.php (DefectDetails in edit mode, SyncService for the defect-*.txt files).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

final class DefectRoutes {
	private final Records objRecords;

	DefectRoutes(Records objRecords) {
		this.objRecords = objRecords;
	}

	void register(Map<String, AuditServer.Route> mRoutes) {
		mRoutes.put("quonda2/save-defect.php", this::saveDefect);
	}

	/**
	 * DefectId absent or "0" inserts a defect (a retry of the same AuditCode, SampleNo, DateTime and
	 * DefectIndex returns the earlier one); otherwise the defect with that id is updated. A non-empty
	 * PictureData is stored as the defect's picture; an empty one keeps the stored picture.
	 */
	private JSONObject saveDefect(Request objRequest) throws Exception {
		String sAuditCode = objRequest.get("AuditCode");
		String sDefectId = objRequest.get("DefectId");
		String sNature = objRequest.get("Nature");
		String sArea = objRequest.get("DefectArea");
		JSONObject jAudit = objRecords.find("audits", "audit_code", sAuditCode);

		if (jAudit == null || jAudit.getString("deleted").equals("Y")) {
			return AuditServer.error("Invalid Audit Code");
		}

		JSONObject jCode = objRecords.find("defect_codes", "id", objRequest.get("DefectCode"));

		if (jCode == null || jCode.getString("report_id").equals(jAudit.getString("report_id")) == false) {
			return AuditServer.error("Invalid Defect Code");
		}
		else if (sNature.matches("[012]") == false) {
			return AuditServer.error("Invalid Defect Nature");
		}

		if (sArea.isEmpty() || sArea.equals("0")) {
			sArea = "999";
		}
		else if (sArea.equals("999") == false && objRecords.find("defect_areas", "id", sArea) == null) {
			return AuditServer.error("Invalid Defect Area");
		}

		JSONObject jDefect;

		if (sDefectId.isEmpty() || sDefectId.equals("0")) {
			jDefect = findRetry(sAuditCode, objRequest);

			if (jDefect == null) {
				jDefect = new JSONObject();
				jDefect.put("id", String.valueOf(nextId()));
				jDefect.put("audit_code", sAuditCode);
				jDefect.put("picture_name", "");
				jDefect.put("picture_path", "");
				jDefect.put("client_index", objRequest.get("DefectIndex"));
				jDefect.put("cap", "");
				objRecords.table("defects").put(jDefect);
			}
		}
		else {
			jDefect = objRecords.find("defects", "id", sDefectId);

			if (jDefect == null || jDefect.getString("audit_code").equals(sAuditCode) == false) {
				return AuditServer.error("Defect not found, it may have been deleted");
			}
		}

		// AddDefect sends no DefectType: the code's own type is taken
		jDefect.put("report_id", jAudit.getString("report_id"));
		jDefect.put("sample_no", objRequest.get("SampleNo"));
		jDefect.put("nature", sNature);
		jDefect.put("type_id", jCode.getString("type_id"));
		jDefect.put("code_id", jCode.getString("id"));
		jDefect.put("area_id", sArea);
		jDefect.put("client_datetime", objRequest.get("DateTime"));
		jDefect.put("user", objRequest.getUser());

		String sPictureData = objRequest.get("PictureData");

		if (sPictureData.trim().isEmpty() == false) {
			objRecords.keepPicture(jDefect, objRequest.get("Picture"), sPictureData);
		}

		return AuditServer.ok().put("DefectId", jDefect.getString("id")).put("Message", "Defect saved successfully");
	}

	/** The defect an earlier insert of this same request made, or null. */
	private JSONObject findRetry(String sAuditCode, Request objRequest) throws JSONException {
		JSONArray jsaDefects = objRecords.table("defects");

		for (int i = 0; i < jsaDefects.length(); i++) {
			JSONObject jDefect = jsaDefects.getJSONObject(i);

			if (jDefect.getString("audit_code").equals(sAuditCode)
					&& jDefect.getString("sample_no").equals(objRequest.get("SampleNo"))
					&& jDefect.getString("client_datetime").equals(objRequest.get("DateTime"))
					&& jDefect.getString("client_index").equals(objRequest.get("DefectIndex"))) {
				return jDefect;
			}
		}

		return null;
	}

	private int nextId() throws JSONException {
		JSONArray jsaDefects = objRecords.table("defects");
		int iId = 0;

		for (int i = 0; i < jsaDefects.length(); i++) {
			iId = Math.max(iId, Integer.parseInt(jsaDefects.getJSONObject(i).getString("id")));
		}

		return iId + 1;
	}
}
