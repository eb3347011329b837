/*
 * Part of the stand-in for the app's backend (see AuditServer): the KPI pages and calls of
 * SERVER-API.md 1.3 and 2.3. The pages kpis.php, defect-types.php, audit-progression.php and
 * brand-progression.php are plain HTML made from the records, whose links and buttons call the app's
 * JavaScript bridge "Android"; key-stats.php, defect-pictures.php and delete-audit-picture.php answer
 * in JSON (delete-audit-defect.php, which DefectImages calls too, is another group's). The pictures
 * they name are the uploads served at quonda2/files/ (AttachmentRoutes), or, for records without an
 * upload, drawn by picture.php. The pages and the pictures are not JSON: they get their own contexts.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class KpiRoutes {
	/** The filters every KPI page and call takes, in the order the bridge methods take them. */
	private static final String[] FILTERS = { "Brand", "Vendor", "DateRange", "Audits", "AuditCode" };
	private static final String[] NATURES = { "Minor", "Major", "Critical" };
	/** key-stats.php's picture lists and the delete Type of each, by file kind. */
	private static final String[][] KINDS = { { "P", "Packing", "PACK" }, { "L", "Labs", "LAB" }, { "M", "Misc", "MISC" } };
	/** The sketch shown for a style without one; the app does not open it. */
	private static final String NO_SKETCH = "default.jpg";

	private static final String HTML = "text/html; charset=utf-8";

	private final Records objRecords;
	private final String sBaseUrl;

	KpiRoutes(Records objRecords, HttpServer objServer) {
		this.objRecords = objRecords;
		this.sBaseUrl = "http://127.0.0.1:" + objServer.getAddress().getPort() + "/";

		objServer.createContext("/quonda2/kpis.php", objExchange -> reply(objExchange, HTML, this::kpis));
		objServer.createContext("/quonda2/defect-types.php", objExchange -> reply(objExchange, HTML, this::defectTypes));
		objServer.createContext("/quonda2/audit-progression.php", objExchange -> reply(objExchange, HTML, this::auditProgression));
		objServer.createContext("/quonda2/brand-progression.php", objExchange -> reply(objExchange, HTML, this::brandProgression));
		objServer.createContext("/quonda2/picture.php", objExchange -> reply(objExchange, "image/png", this::picture));
	}

	void register(Map<String, AuditServer.Route> mRoutes) {
		mRoutes.put("quonda2/key-stats.php", this::keyStats);
		mRoutes.put("quonda2/defect-pictures.php", this::defectPictures);
		mRoutes.put("quonda2/delete-audit-picture.php", this::deleteAuditPicture);
	}

	// ---------------------------------------------------------------------------------------------
	// Pages
	// ---------------------------------------------------------------------------------------------

	private byte[] kpis(Request objRequest) throws JSONException {
		JSONObject jUser = objRecords.findUser(objRequest.getUser());

		if (jUser == null) {
			return page("KPIs", "<p>Invalid User</p>");
		}

		List<JSONObject> lAudits = getAudits(objRequest, jUser);
		String[] sFilters = getFilters(objRequest);
		StringBuilder sbBody = new StringBuilder();

		sbBody.append("<h3>KPIs: ").append(html(jUser.getString("name"))).append("</h3>");
		sbBody.append(describe(sFilters));
		sbBody.append("<table><tr><th>Audits</th><th>Completed</th><th>Passed</th><th>Failed</th><th>Defects</th><th>Defective</th><th>DR</th></tr>");
		sbBody.append("<tr><td>").append(lAudits.size()).append("</td><td>").append(count(lAudits, "completed", "Y"));
		sbBody.append("</td><td>").append(count(lAudits, "audit_result", "P")).append("</td><td>").append(count(lAudits, "audit_result", "F"));
		sbBody.append("</td><td>").append(getDefects(lAudits, "").size()).append("</td><td>").append(getDefective(lAudits));
		sbBody.append("</td><td>").append(getDr(lAudits)).append(" %</td></tr></table>");

		sbBody.append("<p>");
		sbBody.append(button("showDefectTypes", sFilters, "Defect Types")).append(' ');
		sbBody.append(button("showDefectImages", sFilters, "Defect Images")).append(' ');
		sbBody.append(button("showAuditProgression", sFilters, "Audit Progression")).append(' ');
		sbBody.append(button("showBrandProgression", sFilters, "Brand Progression"));
		sbBody.append("</p>");

		Map<String, List<JSONObject>> mBrands = getBrands(lAudits);

		sbBody.append("<h4>Brands</h4><table><tr><th>Brand</th><th>Audits</th><th>DR</th><th></th></tr>");
		for (Map.Entry<String, List<JSONObject>> meBrand : mBrands.entrySet()) {
			String[] sBrandFilters = { meBrand.getKey(), sFilters[1], sFilters[2], sFilters[3], sFilters[4] };

			sbBody.append("<tr><td>").append(html(name("brands", meBrand.getKey()))).append("</td><td>").append(meBrand.getValue().size());
			sbBody.append("</td><td>").append(getDr(meBrand.getValue())).append(" %</td><td>");
			sbBody.append(button("showDefectTypes", sBrandFilters, "Defect Types")).append("</td></tr>");
		}
		sbBody.append("</table>");

		sbBody.append("<h4>Audits</h4><table><tr><th>Audit</th><th>Date</th><th>Brand</th><th>Vendor</th><th>Stage</th><th>Result</th><th>Defects</th><th>DR</th></tr>");
		for (JSONObject jAudit : lAudits) {
			List<JSONObject> lAudit = List.of(jAudit);
			String sBrandUrl = "kpis.php?User=" + jUser.getString("token") + "&Brand=" + jAudit.getString("brand_id");

			sbBody.append("<tr><td>").append(button("showDefectImages", new String[] { "", "", "", "", jAudit.getString("audit_code") }, jAudit.getString("audit_code")));
			sbBody.append("</td><td>").append(jAudit.getString("audit_date"));
			sbBody.append("</td><td><a href=\"").append(html(sBrandUrl)).append("\">").append(html(name("brands", jAudit.getString("brand_id")))).append("</a>");
			sbBody.append("</td><td>").append(html(name("vendors", jAudit.getString("vendor_id"))));
			sbBody.append("</td><td>").append(html(stage(jAudit)));
			sbBody.append("</td><td>").append(html(result(jAudit)));
			sbBody.append("</td><td>").append(getDefects(lAudit, "").size());
			sbBody.append("</td><td>").append(getDr(lAudit)).append(" %</td></tr>");
		}
		sbBody.append("</table>");

		if (lAudits.isEmpty()) {
			sbBody.append("<p>No Audit Found</p>");
		}

		return page("KPIs", sbBody.toString());
	}

	private byte[] defectTypes(Request objRequest) throws JSONException {
		JSONObject jUser = objRecords.findUser(objRequest.getUser());

		if (jUser == null) {
			return page("Defect Types", "<p>Invalid User</p>");
		}

		List<JSONObject> lAudits = getAudits(objRequest, jUser);
		List<JSONObject> lDefects = getDefects(lAudits, "");
		String[] sFilters = getFilters(objRequest);
		String sDefectType = objRequest.get("DefectType");
		StringBuilder sbBody = new StringBuilder();

		sbBody.append("<h3>Defect Types</h3>").append(describe(sFilters));
		sbBody.append("<table><tr><th>Defect Type</th><th>Defects</th><th>Share</th><th></th></tr>");

		JSONArray jsaTypes = objRecords.table("defect_types");
		for (int i = 0; i < jsaTypes.length(); i++) {
			JSONObject jType = jsaTypes.getJSONObject(i);
			int iDefects = getDefects(lAudits, jType.getString("id")).size();

			if (iDefects > 0) {
				String[] sArguments = { sFilters[0], sFilters[1], sFilters[2], sFilters[3], sFilters[4], jType.getString("id") };

				sbBody.append("<tr><td>").append(html(jType.getString("name"))).append("</td><td>").append(iDefects);
				sbBody.append("</td><td>").append(percent(iDefects, lDefects.size())).append(" %</td><td>");
				sbBody.append(button("showDefectTypePictures", sArguments, "Pictures")).append("</td></tr>");
			}
		}
		sbBody.append("</table>");

		if (lDefects.isEmpty()) {
			sbBody.append("<p>No Defect Found</p>");
		}

		// the defect codes of the type whose pictures are shown
		if (sDefectType.isEmpty() == false && objRecords.find("defect_types", "id", sDefectType) != null) {
			Map<String, Integer> mCodes = new LinkedHashMap<>();

			for (JSONObject jDefect : getDefects(lAudits, sDefectType)) {
				mCodes.merge(code(jDefect.getString("code_id")), 1, Integer::sum);
			}

			sbBody.append("<h4>").append(html(name("defect_types", sDefectType))).append("</h4><table><tr><th>Defect</th><th>Defects</th></tr>");
			for (Map.Entry<String, Integer> meCode : mCodes.entrySet()) {
				sbBody.append("<tr><td>").append(html(meCode.getKey())).append("</td><td>").append(meCode.getValue()).append("</td></tr>");
			}
			sbBody.append("</table>");
		}

		sbBody.append("<p>").append(button("backToDefectRateGraph", sFilters, "Back to Defect Rate")).append("</p>");

		return page("Defect Types", sbBody.toString());
	}

	private byte[] auditProgression(Request objRequest) throws JSONException {
		JSONObject jUser = objRecords.findUser(objRequest.getUser());

		if (jUser == null) {
			return page("Audit Progression", "<p>Invalid User</p>");
		}

		List<JSONObject> lAudits = getAudits(objRequest, jUser);
		StringBuilder sbBody = new StringBuilder();

		sbBody.append("<h3>Audit Progression</h3>").append(describe(getFilters(objRequest)));
		sbBody.append("<table><tr><th>Audit</th><th>Date</th><th>Stage</th><th>Samples</th><th>Progress</th><th>Status</th></tr>");
		for (JSONObject jAudit : lAudits) {
			int iChecked = Integer.parseInt(jAudit.getString("sample_checked"));
			int iSampleSize = Integer.parseInt(jAudit.getString("sample_size"));
			String sStatus = jAudit.getString("completed").equals("Y") ? "Completed" : (iChecked > 0 || jAudit.getString("start_datetime").isEmpty() == false) ? "In Progress" : "Planned";

			sbBody.append("<tr><td>").append(html(jAudit.getString("audit_code"))).append("</td><td>").append(jAudit.getString("audit_date"));
			sbBody.append("</td><td>").append(html(stage(jAudit))).append("</td><td>").append(iChecked).append(" of ").append(iSampleSize);
			sbBody.append("</td><td>").append(percent(iChecked, iSampleSize)).append(" %</td><td>").append(sStatus).append("</td></tr>");
		}
		sbBody.append("</table>");

		if (lAudits.isEmpty()) {
			sbBody.append("<p>No Audit Found</p>");
		}

		return page("Audit Progression", sbBody.toString());
	}

	private byte[] brandProgression(Request objRequest) throws JSONException {
		JSONObject jUser = objRecords.findUser(objRequest.getUser());

		if (jUser == null) {
			return page("Brand Progression", "<p>Invalid User</p>");
		}

		List<JSONObject> lAudits = getAudits(objRequest, jUser);
		Map<String, List<JSONObject>> mBrands = getBrands(lAudits);
		StringBuilder sbBody = new StringBuilder();

		sbBody.append("<h3>Brand Progression</h3>").append(describe(getFilters(objRequest)));
		sbBody.append("<table><tr><th>Brand</th><th>Audits</th><th>Completed</th><th>Passed</th><th>Failed</th><th>Defective</th><th>DR</th></tr>");
		for (Map.Entry<String, List<JSONObject>> meBrand : mBrands.entrySet()) {
			List<JSONObject> lBrand = meBrand.getValue();

			sbBody.append("<tr><td>").append(html(name("brands", meBrand.getKey()))).append("</td><td>").append(lBrand.size());
			sbBody.append("</td><td>").append(count(lBrand, "completed", "Y")).append("</td><td>").append(count(lBrand, "audit_result", "P"));
			sbBody.append("</td><td>").append(count(lBrand, "audit_result", "F")).append("</td><td>").append(getDefective(lBrand));
			sbBody.append("</td><td>").append(getDr(lBrand)).append(" %</td></tr>");
		}
		sbBody.append("</table>");

		if (lAudits.isEmpty()) {
			sbBody.append("<p>No Audit Found</p>");
		}

		return page("Brand Progression", sbBody.toString());
	}

	// ---------------------------------------------------------------------------------------------
	// JSON calls
	// ---------------------------------------------------------------------------------------------

	/** The header and the four picture tabs of DefectImages for the audits the filters select. */
	private JSONObject keyStats(Request objRequest) throws JSONException {
		JSONObject jUser = objRecords.findUser(objRequest.getUser());

		if (jUser == null) {
			return AuditServer.error("Invalid User");
		}

		List<JSONObject> lAudits = getAudits(objRequest, jUser);

		if (lAudits.isEmpty()) {
			return AuditServer.error("No Audit Found");
		}

		Set<String> setBrands = new LinkedHashSet<>(), setVendors = new LinkedHashSet<>(), setPos = new LinkedHashSet<>(), setStyles = new LinkedHashSet<>();

		for (JSONObject jAudit : lAudits) {
			setBrands.add(name("brands", jAudit.getString("brand_id")));
			setVendors.add(name("vendors", jAudit.getString("vendor_id")));
			setStyles.add(field("styles", jAudit.getString("style_id"), "style_no"));

			for (String sPoId : jAudit.getString("po_ids").split(",")) {
				if (sPoId.trim().isEmpty() == false) {
					setPos.add(field("pos", sPoId.trim(), "po_no"));
				}
			}
		}

		List<String> lPos = new ArrayList<>(setPos);
		StringBuilder sbAdditionalPos = new StringBuilder();

		for (int i = 1; i < lPos.size(); i++) {
			sbAdditionalPos.append("<br />").append(html(lPos.get(i)));
		}

		JSONObject jStyle = objRecords.find("styles", "id", lAudits.get(0).getString("style_id"));
		String sSketch = (jStyle == null || jStyle.getString("sketch_url").isEmpty()) ? drawnUrl("", NO_SKETCH) : jStyle.getString("sketch_url");

		JSONObject jReply = AuditServer.ok();
		jReply.put("Brand", String.join(", ", setBrands));
		jReply.put("Vendor", String.join(", ", setVendors));
		jReply.put("Po", lPos.isEmpty() ? "" : lPos.get(0));
		jReply.put("AdditionalPos", sbAdditionalPos.toString());
		jReply.put("Style", String.join(", ", setStyles));
		jReply.put("SampleSize", String.valueOf(getSamples(lAudits)));
		jReply.put("Defective", String.valueOf(getDefective(lAudits)));
		jReply.put("Sketch", sSketch);
		jReply.put("Defects", getDefectRows(lAudits));

		for (String[] sKind : KINDS) {
			JSONArray jsaUrls = new JSONArray();

			for (JSONObject jFile : getFiles(lAudits, sKind[0])) {
				jsaUrls.put(fileUrl(jFile));
			}
			jReply.put(sKind[1], jsaUrls);
		}

		return jReply;
	}

	/**
	 * One heading row per defect type (Picture "", DefectsCount = its defects), each followed by a row
	 * for each of its defects that has a picture.
	 */
	private JSONArray getDefectRows(List<JSONObject> lAudits) throws JSONException {
		JSONArray jsaRows = new JSONArray();
		JSONArray jsaTypes = objRecords.table("defect_types");

		for (int i = 0; i < jsaTypes.length(); i++) {
			String sTypeId = jsaTypes.getJSONObject(i).getString("id");
			String sType = jsaTypes.getJSONObject(i).getString("name");
			List<JSONObject> lDefects = getDefects(lAudits, sTypeId);

			if (lDefects.isEmpty()) {
				continue;
			}

			jsaRows.put(defectRow(sType, String.valueOf(lDefects.size()), null, ""));

			for (JSONObject jDefect : lDefects) {
				if (jDefect.getString("picture_name").isEmpty() == false) {
					jsaRows.put(defectRow(sType, "1", jDefect, pictureUrl(jDefect, false)));
				}
			}
		}

		return jsaRows;
	}

	private JSONObject defectRow(String sType, String sCount, JSONObject jDefect, String sPicture) throws JSONException {
		JSONObject jRow = new JSONObject();
		JSONObject jAudit = (jDefect == null) ? null : objRecords.find("audits", "audit_code", jDefect.getString("audit_code"));

		jRow.put("DefectType", sType);
		jRow.put("DefectsCount", sCount);
		jRow.put("DefectName", (jDefect == null) ? "" : code(jDefect.getString("code_id")));
		jRow.put("DefectArea", (jDefect == null) ? "" : name("defect_areas", jDefect.getString("area_id")));
		jRow.put("DefectNature", (jDefect == null) ? "" : NATURES[Integer.parseInt(jDefect.getString("nature"))]);
		jRow.put("Line", "");
		jRow.put("Picture", sPicture);
		jRow.put("Vendor", (jAudit == null) ? "" : name("vendors", jAudit.getString("vendor_id")));
		jRow.put("Brand", (jAudit == null) ? "" : name("brands", jAudit.getString("brand_id")));
		jRow.put("Po", (jAudit == null) ? "" : field("pos", jAudit.getString("po_ids").split(",")[0].trim(), "po_no"));
		jRow.put("Style", (jAudit == null) ? "" : field("styles", jAudit.getString("style_id"), "style_no"));
		jRow.put("Id", (jDefect == null) ? "" : jDefect.getString("id"));

		return jRow;
	}

	/** The defect pictures (thumbnails) of the audits the filters select, of one type when given. */
	private JSONObject defectPictures(Request objRequest) throws JSONException {
		JSONObject jUser = objRecords.findUser(objRequest.getUser());

		if (jUser == null) {
			return AuditServer.error("Invalid User");
		}

		JSONArray jsaPictures = new JSONArray();

		for (JSONObject jDefect : getDefects(getAudits(objRequest, jUser), objRequest.get("DefectType"))) {
			if (jDefect.getString("picture_name").isEmpty() == false) {
				String sArea = name("defect_areas", jDefect.getString("area_id"));
				String sTitle = "<b>" + html(code(jDefect.getString("code_id"))) + "</b><br />" + html(jDefect.getString("audit_code"))
						+ ", Sample " + jDefect.getString("sample_no") + (sArea.isEmpty() ? "" : ", " + html(sArea));

				jsaPictures.put(new JSONObject().put("Title", sTitle).put("URL", pictureUrl(jDefect, true)));
			}
		}

		return AuditServer.ok().put("Pictures", jsaPictures);
	}

	/** Deletes a packing, lab or misc picture of an audit, named by its URL as key-stats.php gave it. */
	private JSONObject deleteAuditPicture(Request objRequest) throws JSONException {
		String sKind = "";

		for (String[] sTemp : KINDS) {
			if (sTemp[2].equals(objRequest.get("Type"))) {
				sKind = sTemp[0];
			}
		}

		JSONArray jsaFiles = objRecords.table("files");

		for (int i = 0; i < jsaFiles.length(); i++) {
			JSONObject jFile = jsaFiles.getJSONObject(i);

			if (jFile.getString("audit_code").equals(objRequest.get("AuditCode")) && jFile.getString("kind").equals(sKind)
					&& fileUrl(jFile).equals(objRequest.get("Picture"))) {
				jsaFiles.remove(i);

				return AuditServer.ok().put("Message", "Picture Deleted");
			}
		}

		return AuditServer.error("Picture Not Found");
	}

	/**
	 * A picture named in the records without an upload (a defect's or an audit file's) or the missing
	 * sketch, drawn in a colour of its own; Name may start with the thumbnail's "thumbs/".
	 */
	private byte[] picture(Request objRequest) throws JSONException, IOException {
		String sName = objRequest.get("Name").replaceFirst("^thumbs/", "");

		if (sName.isEmpty() || (sName.equals(NO_SKETCH) == false && objRecords.find("defects", "picture_name", sName) == null
				&& objRecords.find("files", "file_name", sName) == null)) {
			return null;
		}

		return png(sName.hashCode() & 0xffffff, sName.equals(NO_SKETCH) ? 0xcccccc : 0xffffff);
	}

	// ---------------------------------------------------------------------------------------------
	// Lookups
	// ---------------------------------------------------------------------------------------------

	/** The filter values sent, in FILTERS order ("" for one not sent). */
	private static String[] getFilters(Request objRequest) {
		String[] sFilters = new String[FILTERS.length];

		for (int i = 0; i < FILTERS.length; i++) {
			sFilters[i] = objRequest.get(FILTERS[i]).trim();
		}

		return sFilters;
	}

	/**
	 * The audits the user may see (a manager all, an auditor his own) that the filters select: Brand and
	 * Vendor ids, DateRange "from:to" on the audit date, Audits a list of codes, AuditCode one code.
	 */
	private List<JSONObject> getAudits(Request objRequest, JSONObject jUser) throws JSONException {
		String[] sFilters = getFilters(objRequest);
		String[] sDates = sFilters[2].split(":");
		List<String> lCodes = List.of(sFilters[3].split("\\s*,\\s*"));
		List<JSONObject> lAudits = new ArrayList<>();
		JSONArray jsaAudits = objRecords.table("audits");

		for (int i = 0; i < jsaAudits.length(); i++) {
			JSONObject jAudit = jsaAudits.getJSONObject(i);
			String sDate = jAudit.getString("audit_date");

			if (jAudit.getString("deleted").equals("Y")
					|| (jUser.getString("is_manager").equals("Y") == false && jAudit.getString("auditor_token").equals(jUser.getString("token")) == false)
					|| (sFilters[0].isEmpty() == false && jAudit.getString("brand_id").equals(sFilters[0]) == false)
					|| (sFilters[1].isEmpty() == false && jAudit.getString("vendor_id").equals(sFilters[1]) == false)
					|| (sFilters[2].isEmpty() == false && (sDate.compareTo(sDates[0]) < 0 || sDate.compareTo(sDates[sDates.length - 1]) > 0))
					|| (sFilters[3].isEmpty() == false && lCodes.contains(jAudit.getString("audit_code")) == false)
					|| (sFilters[4].isEmpty() == false && jAudit.getString("audit_code").equals(sFilters[4]) == false)) {
				continue;
			}

			lAudits.add(jAudit);
		}

		return lAudits;
	}

	/** The audits grouped by brand id, in the order the brands first come. */
	private static Map<String, List<JSONObject>> getBrands(List<JSONObject> lAudits) throws JSONException {
		Map<String, List<JSONObject>> mBrands = new LinkedHashMap<>();

		for (JSONObject jAudit : lAudits) {
			mBrands.computeIfAbsent(jAudit.getString("brand_id"), sKey -> new ArrayList<>()).add(jAudit);
		}

		return mBrands;
	}

	/** The defects of the audits, of one type when sTypeId is not "". */
	private List<JSONObject> getDefects(List<JSONObject> lAudits, String sTypeId) throws JSONException {
		Set<String> setCodes = new LinkedHashSet<>();
		List<JSONObject> lDefects = new ArrayList<>();
		JSONArray jsaDefects = objRecords.table("defects");

		for (JSONObject jAudit : lAudits) {
			setCodes.add(jAudit.getString("audit_code"));
		}

		for (int i = 0; i < jsaDefects.length(); i++) {
			JSONObject jDefect = jsaDefects.getJSONObject(i);

			if (setCodes.contains(jDefect.getString("audit_code")) && (sTypeId.isEmpty() || jDefect.getString("type_id").equals(sTypeId))) {
				lDefects.add(jDefect);
			}
		}

		return lDefects;
	}

	/** The audit files of one kind (P, L, M) of the audits. */
	private List<JSONObject> getFiles(List<JSONObject> lAudits, String sKind) throws JSONException {
		List<JSONObject> lFiles = new ArrayList<>();
		JSONArray jsaFiles = objRecords.table("files");

		for (JSONObject jAudit : lAudits) {
			for (int i = 0; i < jsaFiles.length(); i++) {
				JSONObject jFile = jsaFiles.getJSONObject(i);

				if (jFile.getString("audit_code").equals(jAudit.getString("audit_code")) && jFile.getString("kind").equals(sKind)) {
					lFiles.add(jFile);
				}
			}
		}

		return lFiles;
	}

	/** Samples with a major or critical defect, counted per audit. */
	private int getDefective(List<JSONObject> lAudits) throws JSONException {
		Set<String> setSamples = new LinkedHashSet<>();

		for (JSONObject jDefect : getDefects(lAudits, "")) {
			if (Integer.parseInt(jDefect.getString("nature")) > 0) {
				setSamples.add(jDefect.getString("audit_code") + "/" + jDefect.getString("sample_no"));
			}
		}

		return setSamples.size();
	}

	/** The sample sizes of the audits (samples checked where the size is 0, a custom size). */
	private static int getSamples(List<JSONObject> lAudits) throws JSONException {
		int iSamples = 0;

		for (JSONObject jAudit : lAudits) {
			int iSize = Integer.parseInt(jAudit.getString("sample_size"));
			iSamples += (iSize > 0) ? iSize : Integer.parseInt(jAudit.getString("sample_checked"));
		}

		return iSamples;
	}

	/** Defect rate: defective samples out of the samples checked (none for an audit only planned). */
	private String getDr(List<JSONObject> lAudits) throws JSONException {
		int iChecked = 0;

		for (JSONObject jAudit : lAudits) {
			iChecked += Integer.parseInt(jAudit.getString("sample_checked"));
		}

		return percent(getDefective(lAudits), iChecked);
	}

	private static int count(List<JSONObject> lAudits, String sField, String sValue) throws JSONException {
		int iCount = 0;

		for (JSONObject jAudit : lAudits) {
			iCount += jAudit.getString(sField).equals(sValue) ? 1 : 0;
		}

		return iCount;
	}

	private static String percent(int iPart, int iWhole) {
		return String.format("%.1f", (iWhole == 0) ? 0.0 : iPart * 100.0 / iWhole);
	}

	/** A field of the row of sTable with that id, or "" when there is none. */
	private String field(String sTable, String sId, String sField) throws JSONException {
		JSONObject jRow = objRecords.find(sTable, "id", sId);

		return (jRow == null) ? "" : jRow.getString(sField);
	}

	private String name(String sTable, String sId) throws JSONException {
		return field(sTable, sId, "name");
	}

	/** "<code> - <name>" of a defect code. */
	private String code(String sCodeId) throws JSONException {
		JSONObject jCode = objRecords.find("defect_codes", "id", sCodeId);

		return (jCode == null) ? "" : jCode.getString("code") + " - " + jCode.getString("name");
	}

	private String stage(JSONObject jAudit) throws JSONException {
		JSONObject jStage = objRecords.find("stages", "code", jAudit.getString("stage_code"));

		return (jStage == null) ? jAudit.getString("stage_code") : jStage.getString("name");
	}

	private String result(JSONObject jAudit) throws JSONException {
		JSONObject jResult = objRecords.find("results", "code", jAudit.getString("audit_result"));

		return (jResult == null) ? "" : jResult.getString("label");
	}

	/**
	 * The URL of a defect's picture: its upload's (quonda2/files/) when it has one, else the drawn one. A
	 * thumbnail's URL differs by a "thumbs/" that the app removes for the picture.
	 */
	private String pictureUrl(JSONObject jDefect, boolean bThumb) throws JSONException {
		String sThumbs = bThumb ? "thumbs/" : "";

		if (jDefect.optString("picture_path").isEmpty()) {
			return drawnUrl(sThumbs, jDefect.getString("picture_name"));
		}

		return sBaseUrl + "quonda2/files/" + URLEncoder.encode(jDefect.getString("audit_code"), StandardCharsets.UTF_8) + "/" + sThumbs
				+ URLEncoder.encode(jDefect.getString("picture_name"), StandardCharsets.UTF_8).replace("+", "%20");
	}

	private String drawnUrl(String sThumbs, String sName) {
		return sBaseUrl + "quonda2/picture.php?Name=" + sThumbs + URLEncoder.encode(sName, StandardCharsets.UTF_8);
	}

	/** An audit file's URL: its upload's when it has one, else the drawn one. */
	private String fileUrl(JSONObject jFile) throws JSONException {
		String sUrl = jFile.optString("url");

		return sUrl.isEmpty() ? drawnUrl("", jFile.getString("file_name")) : sUrl;
	}

	// ---------------------------------------------------------------------------------------------
	// HTML and pictures
	// ---------------------------------------------------------------------------------------------

	/** A page or a picture made from the request's query; null when there is none. */
	private interface Body {
		byte[] make(Request objRequest) throws Exception;
	}

	private void reply(HttpExchange objExchange, String sType, Body objBody) throws IOException {
		byte[] bReply;

		try {
			Request objRequest = new Request(objExchange.getRequestURI().getRawQuery(), "");

			synchronized (objRecords.jData) {
				bReply = objBody.make(objRequest);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			bReply = null;
		}

		AuditServer.send(objExchange, bReply, sType);
	}

	private static byte[] page(String sTitle, String sBody) {
		String sPage = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
				+ "<title>" + html(sTitle) + "</title><style>body{font-family:sans-serif;color:#333333}table{border-collapse:collapse;margin:6px 0}"
				+ "td,th{border:1px solid #cccccc;padding:4px 6px;text-align:left}</style></head>\n"
				+ "<body onload=\"if (window.Android &amp;&amp; Android.hideProgressBox) Android.hideProgressBox();\">\n" + sBody + "\n</body></html>\n";

		return sPage.getBytes(StandardCharsets.UTF_8);
	}

	/** A button that calls the bridge method with these string arguments. */
	private static String button(String sMethod, String[] sArguments, String sLabel) {
		StringBuilder sbCall = new StringBuilder("Android.").append(sMethod).append('(');

		for (int i = 0; i < sArguments.length; i++) {
			sbCall.append((i > 0) ? ", '" : "'").append(sArguments[i].replace("\\", "\\\\").replace("'", "\\'")).append('\'');
		}
		sbCall.append(')');

		return "<button type=\"button\" onclick=\"" + html(sbCall.toString()) + "\">" + html(sLabel) + "</button>";
	}

	/** The filters in words, e.g. "Brand: Kidsville · Audit: A26-0980"; "All Audits" without any. */
	private String describe(String[] sFilters) throws JSONException {
		List<String> lParts = new ArrayList<>();

		if (sFilters[0].isEmpty() == false) lParts.add("Brand: " + name("brands", sFilters[0]));
		if (sFilters[1].isEmpty() == false) lParts.add("Vendor: " + name("vendors", sFilters[1]));
		if (sFilters[2].isEmpty() == false) lParts.add("Dates: " + sFilters[2].replace(":", " to "));
		if (sFilters[3].isEmpty() == false) lParts.add("Audits: " + sFilters[3]);
		if (sFilters[4].isEmpty() == false) lParts.add("Audit: " + sFilters[4]);

		return "<p>" + html(lParts.isEmpty() ? "All Audits" : String.join(" \u00b7 ", lParts)) + "</p>";
	}

	private static String html(String sText) {
		return sText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A 64 x 48 PNG: a frame of iFrame around a field of iColor (both 0xrrggbb). */
	private static byte[] png(int iColor, int iFrame) throws IOException {
		ByteArrayOutputStream baosPixels = new ByteArrayOutputStream();

		try (DeflaterOutputStream dosPixels = new DeflaterOutputStream(baosPixels)) {
			for (int y = 0; y < 48; y++) {
				dosPixels.write(0);

				for (int x = 0; x < 64; x++) {
					int iPixel = (x < 4 || y < 4 || x >= 60 || y >= 44) ? iFrame : iColor;

					dosPixels.write(new byte[] { (byte) (iPixel >> 16), (byte) (iPixel >> 8), (byte) iPixel });
				}
			}
		}

		ByteArrayOutputStream baosPng = new ByteArrayOutputStream();
		DataOutputStream dosPng = new DataOutputStream(baosPng);

		dosPng.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(dosPng, "IHDR", new byte[] { 0, 0, 0, 64, 0, 0, 0, 48, 8, 2, 0, 0, 0 });
		chunk(dosPng, "IDAT", baosPixels.toByteArray());
		chunk(dosPng, "IEND", new byte[0]);

		return baosPng.toByteArray();
	}

	private static void chunk(DataOutputStream dosPng, String sType, byte[] bData) throws IOException {
		CRC32 objCrc = new CRC32();
		byte[] bType = sType.getBytes(StandardCharsets.US_ASCII);

		objCrc.update(bType);
		objCrc.update(bData);
		dosPng.writeInt(bData.length);
		dosPng.write(bType);
		dosPng.write(bData);
		dosPng.writeInt((int) objCrc.getValue());
	}
}
