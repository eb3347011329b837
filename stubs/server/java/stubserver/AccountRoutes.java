/*
 * Part of the stand-in for the app's backend (see AuditServer): the account and global calls of
 * SERVER-API.md 2.1 (login.php, version.php, location.php, password.php).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

final class AccountRoutes {
	/** The device fields App sends at login, kept on the user as "device". */
	private static final String[] DEVICE_FIELDS = { "RegistrationId", "ImeiNo", "SimOperator", "Manufacturer",
			"Model", "OsVersion", "ApiLevel", "AppCode", "AppVersion" };

	private final Records objRecords;

	AccountRoutes(Records objRecords) {
		this.objRecords = objRecords;
	}

	void register(Map<String, AuditServer.Route> mRoutes) {
		mRoutes.put("login.php", this::login);
		mRoutes.put("version.php", this::version);
		mRoutes.put("location.php", this::location);
		mRoutes.put("password.php", this::password);
	}

	private JSONObject login(Request objRequest) throws JSONException {
		JSONObject jUser = objRecords.find("users", "username", objRequest.get("Username").trim(), true);

		if (jUser == null || jUser.getString("password").equals(objRequest.get("Password")) == false) {
			return AuditServer.error("Invalid Username or Password");
		}

		JSONObject jDevice = new JSONObject();
		for (String sField : DEVICE_FIELDS) {
			jDevice.put(sField, objRequest.get(sField));
		}
		jDevice.put("DateTime", Records.now());
		jUser.put("device", jDevice);

		JSONObject jReply = AuditServer.ok();
		jReply.put("User", jUser.getString("token"));
		jReply.put("Email", jUser.getString("email"));
		jReply.put("Countries", objRecords.map("countries", "id", "name"));
		jReply.put("Vendors", objRecords.map("vendors", "id", "name"));
		jReply.put("Units", objRecords.map("units", "id", "name"));
		jReply.put("VendorUnits", objRecords.group("units", "vendor_id", "id"));
		jReply.put("Brands", objRecords.map("brands", "id", "name"));
		jReply.put("BrandVendors", objRecords.group("brand_vendors", "brand_id", "vendor_id"));
		jReply.put("Reports", objRecords.rows("reports", "id", "id", "name", "name", "stages", "stage_codes", "brands", "brand_ids"));
		jReply.put("ReportsDr", objRecords.map("reports", "id", "dr_limit"));
		jReply.put("Stages", objRecords.map("stages", "code", "name"));
		jReply.put("AuditStages", objRecords.rows("stages", "code", "code", "name", "name", "position", "position"));
		jReply.put("Results", objRecords.map("results", "code", "label"));
		jReply.put("DefectTypes", objRecords.rows("defect_types", "id", "id", "name", "name", "position", "position",
				"stages", "stage_codes", "reports", "report_ids"));
		jReply.put("DefectCodes", getDefectCodes());
		jReply.put("DefectAreas", objRecords.rows("defect_areas", "id", "id", "name", "name", "reports", "report_ids"));
		jReply.put("DefectRates", objRecords.map("defect_rates", "key", "label"));
		jReply.put("Auditors", objRecords.map("users", "num_id", "name"));
		jReply.put("AuditorTypes", objRecords.map("auditor_types", "id", "label"));
		jReply.put("AuditsManager", jUser.getString("is_manager"));
		jReply.put("PasswordChanged", jUser.getString("password_changed"));
		jReply.put("PasswordAge", String.valueOf(Records.daysSince(jUser.getString("password_changed"))));

		return jReply;
	}

	/** [{"report", "codes":[{"id","type","defect":"<code> - <name>","stages"}]}], one block per report with codes. */
	private JSONArray getDefectCodes() throws JSONException {
		JSONArray jsaReports = objRecords.table("reports");
		JSONArray jsaCodes = objRecords.table("defect_codes");
		JSONArray jsaBlocks = new JSONArray();

		for (int i = 0; i < jsaReports.length(); i++) {
			String sReportId = jsaReports.getJSONObject(i).getString("id");
			JSONArray jsaReportCodes = new JSONArray();

			for (int j = 0; j < jsaCodes.length(); j++) {
				JSONObject jCode = jsaCodes.getJSONObject(j);

				if (jCode.getString("report_id").equals(sReportId)) {
					JSONObject jTemp = Records.row(jCode, "id", "id", "type", "type_id", "stages", "stage_codes");
					jTemp.put("defect", jCode.getString("code") + " - " + jCode.getString("name"));
					jsaReportCodes.put(jTemp);
				}
			}

			if (jsaReportCodes.length() > 0) {
				jsaBlocks.put(new JSONObject().put("report", sReportId).put("codes", jsaReportCodes));
			}
		}

		return jsaBlocks;
	}

	private JSONObject version(Request objRequest) throws JSONException {
		JSONObject jVersion = objRecords.jData.getJSONObject("version");

		return AuditServer.ok().put("Version", jVersion.getString("version")).put("Code", jVersion.getString("code"));
	}

	private JSONObject location(Request objRequest) throws JSONException {
		JSONObject jUser = objRecords.findUser(objRequest.getUser());
		String sLatitude = objRequest.get("Latitude").trim();
		String sLongitude = objRequest.get("Longitude").trim();

		if (jUser == null) {
			return AuditServer.error("Invalid User");
		}

		try {
			Double.parseDouble(sLatitude);
			Double.parseDouble(sLongitude);
		}
		catch (NumberFormatException nfe) {
			return AuditServer.error("Invalid Location");
		}

		JSONObject jLocation = new JSONObject();
		jLocation.put("user", jUser.getString("token"));
		jLocation.put("device_id", objRequest.get("DeviceId"));
		jLocation.put("lat", sLatitude);
		jLocation.put("lng", sLongitude);
		jLocation.put("datetime", Records.now());
		objRecords.table("locations").put(jLocation);

		return AuditServer.ok();
	}

	private JSONObject password(Request objRequest) throws JSONException {
		JSONObject jUser = objRecords.findUser(objRequest.getUser());
		String sNewPassword = objRequest.get("NewPassword");

		if (jUser == null) {
			return AuditServer.error("Invalid User");
		}
		else if (jUser.getString("password").equals(objRequest.get("OldPassword")) == false) {
			return AuditServer.error("Invalid Current Password");
		}
		else if (sNewPassword.isEmpty()) {
			return AuditServer.error("Please enter the New Password");
		}

		jUser.put("password", sNewPassword);
		jUser.put("password_changed", Records.now());

		return AuditServer.ok().put("PasswordChanged", jUser.getString("password_changed"));
	}
}
