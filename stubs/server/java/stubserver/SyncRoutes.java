/*
 * Part of the stand-in for the app's backend (see AuditServer): the upload calls SyncService makes
 * for an audit done offline (SERVER-API.md 2.4: audit-progress.php, save-sample-inspection.php,
 * save-defect-picture.php) and the support dump request-support.php (2.1). Every call is keyed by
 * AuditCode, since a restarted process sends no logged-in User.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

final class SyncRoutes {
	private final Records objRecords;

	SyncRoutes(Records objRecords) {
		this.objRecords = objRecords;
	}

	void register(Map<String, AuditServer.Route> mRoutes) {
		mRoutes.put("quonda2/audit-progress.php", this::auditProgress);
		mRoutes.put("quonda2/save-sample-inspection.php", this::saveSamples);
		mRoutes.put("quonda2/save-defect-picture.php", this::saveDefectPicture);
		mRoutes.put("request-support.php", this::requestSupport);
	}

	/** The audit of the request, or null if unknown or deleted. */
	private JSONObject findAudit(Request objRequest) throws JSONException {
		JSONObject jAudit = objRecords.find("audits", "audit_code", objRequest.get("AuditCode"));

		return (jAudit == null || jAudit.optString("deleted").equals("Y")) ? null : jAudit;
	}

	private JSONObject auditProgress(Request objRequest) throws JSONException {
		JSONObject jAudit = findAudit(objRequest);

		if (jAudit == null) {
			return AuditServer.error("Audit Deleted");
		}

		jAudit.put("sample_checked", objRequest.get("Current"));
		jAudit.put("start_datetime", objRequest.get("StartDateTime"));
		jAudit.put("end_datetime", objRequest.get("EndDateTime"));

		return AuditServer.ok().put("Message", "Progress Updated");
	}

	/** Upserts each sample by (audit_code, sample_no). */
	private JSONObject saveSamples(Request objRequest) throws JSONException {
		JSONObject jAudit = findAudit(objRequest);

		if (jAudit == null) {
			return AuditServer.error("Audit Deleted");
		}

		int iSamples = Integer.parseInt(objRequest.get("Samples").trim());

		for (int i = 0; i < iSamples; i++) {
			String sSampleNo = objRequest.get("SampleNo" + i);
			JSONObject jSample = null;
			JSONArray jsaSamples = objRecords.table("samples");

			for (int j = 0; j < jsaSamples.length() && jSample == null; j++) {
				JSONObject jTemp = jsaSamples.getJSONObject(j);

				if (jTemp.getString("audit_code").equals(jAudit.getString("audit_code")) && jTemp.getString("sample_no").equals(sSampleNo)) {
					jSample = jTemp;
				}
			}

			if (jSample == null) {
				jSample = new JSONObject().put("audit_code", jAudit.getString("audit_code")).put("sample_no", sSampleNo);
				jsaSamples.put(jSample);
			}

			jSample.put("sample_color", objRequest.get("SampleColor" + i));
			jSample.put("datetime", objRequest.get("DateTime" + i));
			jSample.put("user", objRequest.getUser());
		}

		return AuditServer.ok().put("Message", "Samples Saved");
	}

	/** The defect of the audit whose sField is sValue, or null. */
	private JSONObject findDefect(String sAuditCode, String sField, String sValue) throws JSONException {
		JSONArray jsaDefects = objRecords.table("defects");

		for (int i = 0; i < jsaDefects.length(); i++) {
			JSONObject jDefect = jsaDefects.getJSONObject(i);

			if (jDefect.getString("audit_code").equals(sAuditCode) && sValue.isEmpty() == false && jDefect.optString(sField).equals(sValue)) {
				return jDefect;
			}
		}

		return null;
	}

	/** Stores a defect's picture, found by DefectId, else by Picture, else by (SampleNo, DateTime). */
	private JSONObject saveDefectPicture(Request objRequest) throws Exception {
		JSONObject jAudit = findAudit(objRequest);

		if (jAudit == null) {
			return AuditServer.error("Audit Deleted");
		}

		String sAuditCode = jAudit.getString("audit_code");
		JSONObject jDefect = findDefect(sAuditCode, "id", objRequest.get("DefectId").trim().replaceFirst("^0$", ""));

		if (jDefect == null) {
			jDefect = findDefect(sAuditCode, "picture_name", objRequest.get("Picture"));
		}
		if (jDefect == null) {
			jDefect = findDefect(sAuditCode, "client_datetime", objRequest.get("DateTime"));
		}
		if (jDefect == null) {
			return AuditServer.error("Defect not found");
		}
		if (objRequest.get("PictureData").trim().isEmpty()) {
			return AuditServer.error("No Picture Data");
		}

		objRecords.keepPicture(jDefect, objRequest.get("Picture"), objRequest.get("PictureData"));

		return AuditServer.ok().put("DefectId", jDefect.getString("id")).put("Message", "Picture Saved");
	}

	/** Keeps the support dump: the audit's text files, the user and the last error. */
	private JSONObject requestSupport(Request objRequest) throws JSONException {
		int iFiles = Integer.parseInt(objRequest.get("Files").trim());
		JSONObject jFiles = new JSONObject();

		for (int i = 1; i <= iFiles; i++) {
			jFiles.put(objRequest.get("File" + i + "Name"), objRequest.get("File" + i + "Data"));
		}

		JSONObject jDump = new JSONObject();
		jDump.put("audit_code", objRequest.get("AuditCode"));
		jDump.put("datetime", objRequest.get("DateTime"));
		jDump.put("user", objRequest.getUser());
		jDump.put("error", objRequest.get("Error"));
		jDump.put("files", jFiles);
		objRecords.table("support_dumps").put(jDump);

		return AuditServer.ok().put("Message", "Support Requested");
	}
}
