/*
 * Part of the stand-in for the app's backend (see AuditServer): the report calls of SERVER-API.md 2.3
 * (audits.php, publish-report.php, finalize-report.php, audit-emails.php, email-qa-report.php), the
 * QA report PDF (qa-report.php) and the audits' pictures ("audit_pictures", whose "@server/" URLs
 * are made absolute at start). The PDF and the pictures are not JSON, so they get their own contexts.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

final class ReportRoutes {
	private static final int PAGE_SIZE = 25;

	private final Records objRecords;

	ReportRoutes(Records objRecords, HttpServer objServer) {
		this.objRecords = objRecords;

		String sBaseUrl = "http://127.0.0.1:" + objServer.getAddress().getPort() + "/";

		try {
			JSONArray jsaPictures = objRecords.table("audit_pictures");

			for (int i = 0; i < jsaPictures.length(); i++) {
				JSONObject jPicture = jsaPictures.getJSONObject(i);
				jPicture.put("url", jPicture.getString("url").replaceFirst("^@server/", sBaseUrl));
			}
		}
		catch (JSONException jex) {
			throw new IllegalStateException("Bad audit_pictures: " + jex.getMessage(), jex);
		}

		objServer.createContext("/quonda2/qa-report.php", objExchange -> reply(objExchange, "application/pdf", this::qaReport));
		objServer.createContext("/pictures/", objExchange -> reply(objExchange, "image/png", this::picture));
	}

	void register(Map<String, AuditServer.Route> mRoutes) {
		mRoutes.put("quonda2/audits.php", this::audits);
		mRoutes.put("quonda2/publish-report.php", this::publishReport);
		mRoutes.put("quonda2/finalize-report.php", this::finalizeReport);
		mRoutes.put("quonda2/audit-emails.php", this::auditEmails);
		mRoutes.put("quonda2/email-qa-report.php", this::emailQaReport);
	}

	/** The completed audits matching the filters, newest first, one page of 25. */
	private JSONObject audits(Request objRequest) throws JSONException {
		List<JSONObject> lAudits = new ArrayList<>();
		JSONArray jsaAudits = objRecords.table("audits");

		for (int i = 0; i < jsaAudits.length(); i++) {
			JSONObject jAudit = jsaAudits.getJSONObject(i);

			if (jAudit.getString("completed").equals("Y") && jAudit.getString("deleted").equals("Y") == false
					&& matches(jAudit, objRequest)) {
				lAudits.add(jAudit);
			}
		}

		lAudits.sort((jA, jB) -> (jB.optString("audit_date") + jB.optString("start_time") + jB.optString("audit_code"))
				.compareTo(jA.optString("audit_date") + jA.optString("start_time") + jA.optString("audit_code")));

		int iPage = Math.max(1, Integer.parseInt("0" + objRequest.get("PageId").replaceAll("\\D", "")));
		JSONArray jsaPage = new JSONArray();

		for (int i = (iPage - 1) * PAGE_SIZE; i < Math.min(lAudits.size(), iPage * PAGE_SIZE); i++) {
			jsaPage.put(auditRow(lAudits.get(i)));
		}

		return AuditServer.ok().put("Audits", jsaPage);
	}

	/** The filters of SERVER-API.md 2.3; MasterId is taken as the id of one of the audit's POs. */
	private boolean matches(JSONObject jAudit, Request objRequest) throws JSONException {
		JSONObject jVendor = objRecords.find("vendors", "id", jAudit.getString("vendor_id"));
		JSONObject jAuditor = objRecords.findUser(jAudit.getString("auditor_token"));
		JSONObject jStyle = objRecords.find("styles", "id", jAudit.getString("style_id"));
		String sDate = jAudit.getString("audit_date");
		String sDefectRate = objRequest.get("DefectRate");

		return (objRequest.get("FromDate").isEmpty() || sDate.compareTo(objRequest.get("FromDate")) >= 0)
				&& (objRequest.get("ToDate").isEmpty() || sDate.compareTo(objRequest.get("ToDate")) <= 0)
				&& isAny(objRequest.get("Country"), (jVendor == null) ? "" : jVendor.getString("country_id"))
				&& isAny(objRequest.get("Vendor"), jAudit.getString("vendor_id"))
				&& isAny(objRequest.get("Brand"), jAudit.getString("brand_id"))
				&& isAny(objRequest.get("AuditorType"), (jAuditor == null) ? "" : jAuditor.getString("auditor_type_id"))
				&& isAny(objRequest.get("Auditor"), (jAuditor == null) ? "" : jAuditor.getString("num_id"))
				&& isAny(objRequest.get("AuditorId"), jAudit.getString("auditor_token"))
				&& isAny(objRequest.get("StyleId"), jAudit.getString("style_id"))
				&& inList(objRequest.get("ReportType"), jAudit.getString("report_id"))
				&& inList(objRequest.get("AuditStage"), jAudit.getString("stage_code"))
				&& inList(objRequest.get("AuditResult"), jAudit.getString("audit_result"))
				&& inList(objRequest.get("MasterId"), jAudit.getString("po_ids"))
				&& contains(jAudit.getString("audit_code"), objRequest.get("AuditCode"))
				&& contains(getPos(jAudit), objRequest.get("Po"))
				&& contains((jStyle == null) ? "" : jStyle.getString("style_no"), objRequest.get("Style"))
				&& (sDefectRate.matches("[\\d.]+-[\\d.]+") == false || inRange(getDefectRate(jAudit), sDefectRate));
	}

	/** "" or "0" is any value. */
	private static boolean isAny(String sFilter, String sValue) {
		return sFilter.isEmpty() || sFilter.equals("0") || sFilter.equalsIgnoreCase(sValue);
	}

	/** sFilter and sValues are comma lists; "" is any value. */
	private static boolean inList(String sFilter, String sValues) {
		if (sFilter.trim().isEmpty()) {
			return true;
		}

		List<String> lFilter = Arrays.asList(sFilter.toUpperCase(Locale.ROOT).split("\\s*,\\s*"));

		for (String sValue : sValues.toUpperCase(Locale.ROOT).split("\\s*,\\s*")) {
			if (lFilter.contains(sValue)) {
				return true;
			}
		}

		return false;
	}

	private static boolean contains(String sValue, String sFilter) {
		return sValue.toLowerCase(Locale.ROOT).contains(sFilter.trim().toLowerCase(Locale.ROOT));
	}

	/** sRange such as "2-5": from 2 up to 5 %. */
	private static boolean inRange(double fRate, String sRange) {
		String[] sLimits = sRange.split("-");

		return fRate >= Double.parseDouble(sLimits[0]) && fRate <= Double.parseDouble(sLimits[1]);
	}

	/** One element of audits.php Audits (all 22 keys). */
	private JSONObject auditRow(JSONObject jAudit) throws JSONException {
		JSONObject jStage = objRecords.find("stages", "code", jAudit.getString("stage_code"));
		JSONObject jStyle = objRecords.find("styles", "id", jAudit.getString("style_id"));
		JSONObject jReport = objRecords.find("reports", "id", jAudit.getString("report_id"));
		JSONObject jAuditor = objRecords.findUser(jAudit.getString("auditor_token"));
		JSONObject jPo = objRecords.find("pos", "id", jAudit.getString("po_ids").split(",")[0]);
		int iDefects = getDefects(jAudit.getString("audit_code")).size();
		int iChecked = Integer.parseInt("0" + jAudit.getString("sample_checked"));

		JSONObject jRow = getSummary(jAudit);
		jRow.put("AuditCode", jAudit.getString("audit_code"));
		jRow.put("EtdRequired", (jPo == null) ? "" : jPo.getString("etd_required"));
		jRow.put("Season", (jStyle == null) ? "" : jStyle.getString("season"));
		jRow.put("AuditStage", (jStage == null) ? "" : jStage.getString("name"));
		jRow.put("AuditStageCode", jAudit.getString("stage_code"));
		jRow.put("SampleSize", jAudit.getString("sample_size"));
		jRow.put("Defects", String.valueOf(iDefects));
		jRow.put("Dhu", String.format(Locale.US, "%.2f", iDefects * 100.0 / Math.max(iChecked, 1)));
		jRow.put("ReportType", (jReport == null) ? "" : jReport.getString("name"));
		jRow.put("AuditorMd5Id", jAudit.getString("auditor_token"));
		jRow.put("AuditDate", jAudit.getString("audit_date"));
		jRow.put("AuditDir", jAudit.getString("audit_date").replace("-", "/") + "/");
		jRow.put("Color", (jStage == null) ? "#999999" : jStage.getString("color"));
		jRow.put("AuditorId", (jAuditor == null) ? "0" : jAuditor.getString("num_id"));
		jRow.put("ReportId", jAudit.getString("report_id"));
		jRow.put("Published", jAudit.getString("published"));

		return jRow;
	}

	/** Style, Po, Brand, Vendor, AuditResult and Picture of an audit (audit-emails.php Audit). */
	private JSONObject getSummary(JSONObject jAudit) throws JSONException {
		JSONObject jStyle = objRecords.find("styles", "id", jAudit.getString("style_id"));
		JSONObject jBrand = objRecords.find("brands", "id", jAudit.getString("brand_id"));
		JSONObject jVendor = objRecords.find("vendors", "id", jAudit.getString("vendor_id"));
		JSONObject jPicture = objRecords.find("audit_pictures", "audit_code", jAudit.getString("audit_code"));

		JSONObject jSummary = new JSONObject();
		jSummary.put("Style", (jStyle == null) ? "" : jStyle.getString("style_no"));
		jSummary.put("Po", getPos(jAudit));
		jSummary.put("Brand", (jBrand == null) ? "" : jBrand.getString("name"));
		jSummary.put("Vendor", (jVendor == null) ? "" : jVendor.getString("name"));
		jSummary.put("AuditResult", jAudit.getString("audit_result"));
		jSummary.put("Picture", (jPicture == null) ? "" : jPicture.getString("url"));

		return jSummary;
	}

	/** The PO numbers of an audit, e.g. "PO-45001, PO-45002". */
	private String getPos(JSONObject jAudit) throws JSONException {
		StringBuilder sbPos = new StringBuilder();

		for (String sPoId : jAudit.getString("po_ids").split(",")) {
			JSONObject jPo = objRecords.find("pos", "id", sPoId.trim());

			if (jPo != null) {
				sbPos.append((sbPos.length() > 0) ? ", " : "").append(jPo.getString("po_no"));
			}
		}

		return sbPos.toString();
	}

	private List<JSONObject> getDefects(String sAuditCode) throws JSONException {
		List<JSONObject> lDefects = new ArrayList<>();
		JSONArray jsaDefects = objRecords.table("defects");

		for (int i = 0; i < jsaDefects.length(); i++) {
			if (jsaDefects.getJSONObject(i).getString("audit_code").equals(sAuditCode)) {
				lDefects.add(jsaDefects.getJSONObject(i));
			}
		}

		return lDefects;
	}

	/** Defective samples (major or critical) per 100 samples of the sample size (or of those checked). */
	private double getDefectRate(JSONObject jAudit) throws JSONException {
		List<String> lDefective = new ArrayList<>();

		for (JSONObject jDefect : getDefects(jAudit.getString("audit_code"))) {
			if (jDefect.getString("nature").equals("0") == false && lDefective.contains(jDefect.getString("sample_no")) == false) {
				lDefective.add(jDefect.getString("sample_no"));
			}
		}

		int iSampleSize = Integer.parseInt("0" + jAudit.getString("sample_size"));
		int iSamples = (iSampleSize == 0) ? Integer.parseInt("0" + jAudit.getString("sample_checked")) : iSampleSize;

		return lDefective.size() * 100.0 / Math.max(iSamples, 1);
	}

	private JSONObject findAudit(String sAuditCode) throws JSONException {
		JSONObject jAudit = objRecords.find("audits", "audit_code", sAuditCode.trim());

		return (jAudit == null || jAudit.getString("deleted").equals("Y")) ? null : jAudit;
	}

	/** As ScheduleRoutes (AuditorMode's publish) answers it, so that either registration gives the same. */
	private JSONObject publishReport(Request objRequest) throws JSONException {
		JSONObject jAudit = findAudit(objRequest.get("AuditCode"));

		if (jAudit == null) {
			return AuditServer.error("Invalid Audit Code");
		}
		else if (jAudit.getString("completed").equals("Y") == false) {
			return AuditServer.error("The Audit has not been completed yet.");
		}

		jAudit.put("published", "Y");

		return AuditServer.ok().put("Message", "The Audit Report " + jAudit.getString("audit_code") + " has been Published successfully.");
	}

	private JSONObject finalizeReport(Request objRequest) throws JSONException {
		JSONObject jUser = objRecords.findUser(objRequest.getUser());
		JSONObject jAudit = findAudit(objRequest.get("AuditCode"));

		if (jUser == null || jUser.getString("is_manager").equals("Y") == false) {
			return AuditServer.error("Only a Manager can Finalize Audit Reports");
		}
		else if (jAudit == null) {
			return AuditServer.error("Invalid Audit Code");
		}
		else if (jAudit.getString("published").equals("Y") == false) {
			return AuditServer.error("Audit Report is not Published yet");
		}

		jAudit.put("finalized", "Y");

		return AuditServer.ok().put("Message", "Audit Report Finalized Successfully");
	}

	/** The audit's summary and every user with an e-mail address, as possible recipients. */
	private JSONObject auditEmails(Request objRequest) throws JSONException {
		JSONObject jAudit = findAudit(objRequest.get("AuditCode"));
		JSONArray jsaUsers = objRecords.table("users");
		JSONArray jsaEmails = new JSONArray();

		if (jAudit == null) {
			return AuditServer.error("Invalid Audit Code");
		}

		for (int i = 0; i < jsaUsers.length(); i++) {
			JSONObject jUser = jsaUsers.getJSONObject(i);

			if (jUser.getString("email").isEmpty() == false) {
				jsaEmails.put(new JSONObject().put("Id", jUser.getString("num_id"))
						.put("Name", jUser.getString("name") + " <" + jUser.getString("email") + ">"));
			}
		}

		return AuditServer.ok().put("Audit", getSummary(jAudit)).put("Emails", jsaEmails);
	}

	/** Records in email_logs the mail that would go out: to the chosen users' and the typed addresses. */
	private JSONObject emailQaReport(Request objRequest) throws JSONException {
		JSONObject jAudit = findAudit(objRequest.get("AuditCode"));
		JSONArray jsaTo = new JSONArray();

		if (jAudit == null) {
			return AuditServer.error("Invalid Audit Code");
		}

		for (String sId : objRequest.get("Users").split(",")) {
			JSONObject jUser = objRecords.find("users", "num_id", sId.trim());

			if (sId.trim().isEmpty() == false) {
				if (jUser == null || jUser.getString("email").isEmpty()) {
					return AuditServer.error("Invalid Recipient: " + sId.trim());
				}

				jsaTo.put(jUser.getString("email"));
			}
		}

		for (String sEmail : objRequest.get("Others").trim().split("[\\s,;]+")) {
			if (sEmail.isEmpty() == false) {
				if (sEmail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") == false) {
					return AuditServer.error("Invalid Email Address: " + sEmail);
				}

				jsaTo.put(sEmail);
			}
		}

		if (jsaTo.length() == 0) {
			return AuditServer.error("Please select at-least one Recipient");
		}

		JSONObject jMail = new JSONObject();
		jMail.put("audit_code", jAudit.getString("audit_code"));
		jMail.put("user", objRequest.getUser());
		jMail.put("to", jsaTo);
		jMail.put("subject", "QA Report: " + jAudit.getString("audit_code"));
		jMail.put("attachment", jAudit.getString("audit_code") + ".pdf");
		jMail.put("datetime", Records.now());
		objRecords.table("email_logs").put(jMail);

		return AuditServer.ok().put("Message", "QA Report Emailed Successfully");
	}

	/** A body maker for a non-JSON reply; null means not found. */
	private interface Body {
		byte[] make(String sPath, Request objRequest) throws Exception;
	}

	private void reply(HttpExchange objExchange, String sType, Body objBody) throws IOException {
		byte[] bReply;

		try {
			Request objRequest = new Request(objExchange.getRequestURI().getRawQuery(), "");

			synchronized (objRecords.jData) {
				bReply = objBody.make(objExchange.getRequestURI().getPath(), objRequest);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			bReply = null;
		}

		AuditServer.send(objExchange, bReply, sType);
	}

	/** qa-report.php?User=..&AuditCode=..: a one-page PDF of the audit's record and its defects. */
	private byte[] qaReport(String sPath, Request objRequest) throws JSONException {
		JSONObject jAudit = findAudit(objRequest.get("AuditCode"));

		if (jAudit == null || objRecords.findUser(objRequest.getUser()) == null) {
			return null;
		}

		JSONObject jRow = auditRow(jAudit);
		JSONObject jResult = objRecords.find("results", "code", jAudit.getString("audit_result"));
		List<String> lLines = new ArrayList<>();

		lLines.add("QA Report: " + jRow.getString("AuditCode"));
		lLines.add("Report: " + jRow.getString("ReportType") + "   Stage: " + jRow.getString("AuditStage"));
		lLines.add("Audit Date: " + jRow.getString("AuditDate"));
		lLines.add("Vendor: " + jRow.getString("Vendor") + "   Brand: " + jRow.getString("Brand"));
		lLines.add("PO: " + jRow.getString("Po") + "   Style: " + jRow.getString("Style") + " (" + jRow.getString("Season") + ")");
		lLines.add("Sample Size: " + jRow.getString("SampleSize") + "   Checked: " + jAudit.getString("sample_checked"));
		lLines.add("Defects: " + jRow.getString("Defects") + "   DHU: " + jRow.getString("Dhu") + " %");
		lLines.add("Result: " + ((jResult == null) ? jAudit.getString("audit_result") : jResult.getString("label")));
		lLines.add("Comments: " + jAudit.getString("comments"));

		for (JSONObject jDefect : getDefects(jAudit.getString("audit_code"))) {
			JSONObject jCode = objRecords.find("defect_codes", "id", jDefect.getString("code_id"));

			lLines.add("Sample " + jDefect.getString("sample_no") + ": " + ((jCode == null) ? "" : jCode.getString("code")
					+ " - " + jCode.getString("name")) + " (" + new String[] { "Minor", "Major", "Critical" }[Integer.parseInt(jDefect.getString("nature"))] + ")");
		}

		StringBuilder sbText = new StringBuilder("BT /F1 11 Tf 50 790 Td 16 TL\n");

		for (String sLine : lLines) {
			sbText.append('(').append(sLine.replaceAll("[^\\x20-\\x7e]", "?").replaceAll("([\\\\()])", "\\\\$1")).append(") Tj T*\n");
		}
		sbText.append("ET\n");

		String[] sObjects = {
			"<< /Type /Catalog /Pages 2 0 R >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
			"<< /Length " + sbText.length() + " >>\nstream\n" + sbText + "endstream",
			"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
		};
		StringBuilder sbPdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder sbXref = new StringBuilder("xref\n0 " + (sObjects.length + 1) + "\n0000000000 65535 f \n");

		for (int i = 0; i < sObjects.length; i++) {
			sbXref.append(String.format("%010d 00000 n \n", sbPdf.length()));
			sbPdf.append(i + 1).append(" 0 obj\n").append(sObjects[i]).append("\nendobj\n");
		}

		int iXref = sbPdf.length();
		sbPdf.append(sbXref).append("trailer\n<< /Size ").append(sObjects.length + 1).append(" /Root 1 0 R >>\n")
				.append("startxref\n").append(iXref).append("\n%%EOF\n");

		return sbPdf.toString().getBytes(StandardCharsets.US_ASCII);
	}

	/** An audit's picture (audit_pictures url): a small PNG in its stage's colour. */
	private byte[] picture(String sPath, Request objRequest) throws Exception {
		JSONObject jPicture = null;
		JSONArray jsaPictures = objRecords.table("audit_pictures");

		for (int i = 0; i < jsaPictures.length(); i++) {
			if (jsaPictures.getJSONObject(i).getString("url").endsWith(sPath)) {
				jPicture = jsaPictures.getJSONObject(i);
			}
		}

		JSONObject jAudit = (jPicture == null) ? null : findAudit(jPicture.getString("audit_code"));
		JSONObject jStage = (jAudit == null) ? null : objRecords.find("stages", "code", jAudit.getString("stage_code"));

		if (jStage == null) {
			return null;
		}

		BufferedImage biPicture = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);

		for (int x = 0; x < 48; x++) {
			for (int y = 0; y < 32; y++) {
				biPicture.setRGB(x, y, (y < 8) ? Color.WHITE.getRGB() : Color.decode(jStage.getString("color")).getRGB());
			}
		}

		ByteArrayOutputStream baosPicture = new ByteArrayOutputStream();
		ImageIO.write(biPicture, "png", baosPicture);

		return baosPicture.toByteArray();
	}
}
