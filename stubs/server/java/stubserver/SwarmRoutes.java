/*
 * Part of the stand-in for the app's backend (see AuditServer): the map calls of SwarmMode
 * (SERVER-API.md 2.1, locations.php and quonda2/audit-locations.php).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class SwarmRoutes {
	private final Records objRecords;

	SwarmRoutes(Records objRecords) {
		this.objRecords = objRecords;
	}

	void register(Map<String, AuditServer.Route> mRoutes) {
		mRoutes.put("locations.php", this::locations);
		mRoutes.put("quonda2/audit-locations.php", this::auditLocations);
	}

	/** Every auditor at the last location he sent, with its time; the stats count all audits. */
	private JSONObject locations(Request objRequest) throws JSONException {
		if (objRecords.findUser(objRequest.getUser()) == null) {
			return AuditServer.error("Invalid User");
		}

		JSONArray jsaUsers = objRecords.table("users");
		JSONArray jsaAuditors = new JSONArray();

		for (int i = 0; i < jsaUsers.length(); i++) {
			JSONObject jLocation = lastLocation(jsaUsers.getJSONObject(i).getString("token"));

			if (jLocation != null) {
				jsaAuditors.put(auditor(jsaUsers.getJSONObject(i), jLocation).put("DateTime", jLocation.getString("datetime")));
			}
		}

		return reply(jsaAuditors, audits("All"));
	}

	/** The auditors (at their last location) who have audits in the state sent as Status, with those audits. */
	private JSONObject auditLocations(Request objRequest) throws JSONException {
		String sStatus = objRequest.get("Status");

		if (objRecords.findUser(objRequest.getUser()) == null) {
			return AuditServer.error("Invalid User");
		}
		else if (sStatus.matches("All|Current|Fail|Final") == false) {
			return AuditServer.error("Invalid Status");
		}

		List<JSONObject> lAudits = audits(sStatus);
		JSONArray jsaUsers = objRecords.table("users");
		JSONArray jsaAuditors = new JSONArray();

		for (int i = 0; i < jsaUsers.length(); i++) {
			JSONObject jUser = jsaUsers.getJSONObject(i);
			JSONObject jLocation = lastLocation(jUser.getString("token"));
			JSONArray jsaAudits = new JSONArray();

			for (JSONObject jAudit : lAudits) {
				if (jAudit.getString("auditor_token").equals(jUser.getString("token"))) {
					JSONObject jTemp = new JSONObject();
					jTemp.put("AuditCode", jAudit.getString("audit_code"));
					jTemp.put("Auditor", jUser.getString("name"));
					jTemp.put("Po", poNumbers(jAudit.getString("po_ids")));
					jTemp.put("AuditResult", jAudit.getString("audit_result"));
					jsaAudits.put(jTemp);
				}
			}

			if (jLocation != null && jsaAudits.length() > 0) {
				jsaAuditors.put(auditor(jUser, jLocation).put("Audits", jsaAudits));
			}
		}

		return reply(jsaAuditors, lAudits);
	}

	/** The vendors with coordinates, the auditors given, and the audits given counted by vendor country. */
	private JSONObject reply(JSONArray jsaAuditors, List<JSONObject> lAudits) throws JSONException {
		JSONArray jsaVendors = objRecords.table("vendors");
		JSONArray jsaReplyVendors = new JSONArray();
		int iPakistan = 0, iBangladesh = 0;

		for (int i = 0; i < jsaVendors.length(); i++) {
			JSONObject jVendor = jsaVendors.getJSONObject(i);

			if (jVendor.optString("lat").isEmpty() == false && jVendor.optString("lng").isEmpty() == false) {
				jsaReplyVendors.put(Records.row(jVendor, "Name", "name", "Latitude", "lat", "Longitude", "lng", "Address", "address"));
			}
		}

		for (JSONObject jAudit : lAudits) {
			JSONObject jVendor = objRecords.find("vendors", "id", jAudit.getString("vendor_id"));
			JSONObject jCountry = (jVendor == null) ? null : objRecords.find("countries", "id", jVendor.getString("country_id"));
			String sCountry = (jCountry == null) ? "" : jCountry.getString("name");

			iPakistan += sCountry.equalsIgnoreCase("Pakistan") ? 1 : 0;
			iBangladesh += sCountry.equalsIgnoreCase("Bangladesh") ? 1 : 0;
		}

		JSONObject jStats = new JSONObject();
		jStats.put("Total", String.valueOf(lAudits.size()));
		jStats.put("Pakistan", String.valueOf(iPakistan));
		jStats.put("Bangladesh", String.valueOf(iBangladesh));

		return AuditServer.ok().put("Vendors", jsaReplyVendors).put("Auditors", jsaAuditors).put("Stats", jStats);
	}

	/**
	 * The audits not deleted in a state: All, Current (on going: started and not completed), Fail
	 * (result F) or Final (at the last stage).
	 */
	private List<JSONObject> audits(String sStatus) throws JSONException {
		JSONArray jsaAudits = objRecords.table("audits");
		List<JSONObject> lAudits = new ArrayList<>();

		for (int i = 0; i < jsaAudits.length(); i++) {
			JSONObject jAudit = jsaAudits.getJSONObject(i);
			boolean bOnGoing = (jAudit.optString("sample_checked", "0").matches("0*") == false
					|| jAudit.optString("start_datetime").isEmpty() == false) && jAudit.optString("completed").equals("Y") == false;

			if (jAudit.optString("deleted").equals("Y")
					|| (sStatus.equals("Current") && bOnGoing == false)
					|| (sStatus.equals("Fail") && jAudit.optString("audit_result").equals("F") == false)
					|| (sStatus.equals("Final") && jAudit.getString("stage_code").equals(finalStage()) == false)) {
				continue;
			}

			lAudits.add(jAudit);
		}

		return lAudits;
	}

	/** The code of the stage with the highest position. */
	private String finalStage() throws JSONException {
		JSONArray jsaStages = objRecords.table("stages");
		String sCode = "";
		int iPosition = Integer.MIN_VALUE;

		for (int i = 0; i < jsaStages.length(); i++) {
			if (Integer.parseInt(jsaStages.getJSONObject(i).getString("position")) > iPosition) {
				iPosition = Integer.parseInt(jsaStages.getJSONObject(i).getString("position"));
				sCode = jsaStages.getJSONObject(i).getString("code");
			}
		}

		return sCode;
	}

	/** The latest location row (location.php) of the user, or null. */
	private JSONObject lastLocation(String sToken) throws JSONException {
		JSONArray jsaLocations = objRecords.table("locations");
		JSONObject jLast = null;

		for (int i = 0; i < jsaLocations.length(); i++) {
			JSONObject jLocation = jsaLocations.getJSONObject(i);

			if (jLocation.getString("user").equals(sToken)
					&& (jLast == null || jLocation.getString("datetime").compareTo(jLast.getString("datetime")) >= 0)) {
				jLast = jLocation;
			}
		}

		return jLast;
	}

	/** A location row carries no address; the auditor's marker has only the time it was recorded. */
	private static JSONObject auditor(JSONObject jUser, JSONObject jLocation) throws JSONException {
		return new JSONObject().put("Name", jUser.getString("name")).put("Latitude", jLocation.getString("lat"))
				.put("Longitude", jLocation.getString("lng")).put("Address", "");
	}

	/** The PO numbers of a comma list of PO ids, e.g. "PO-45001,PO-45002". */
	private String poNumbers(String sPoIds) throws JSONException {
		List<String> lNumbers = new ArrayList<>();

		for (String sPoId : sPoIds.split(",")) {
			JSONObject jPo = objRecords.find("pos", "id", sPoId.trim());

			if (jPo != null) {
				lNumbers.add(jPo.getString("po_no"));
			}
		}

		return String.join(",", lNumbers);
	}
}
