/*
 * Part of the stand-in for the app's backend (see AuditServer): the fields of one request, from the
 * query string and the form-encoded POST body, in the order sent.
 */
package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class Request {
	private final List<String[]> lFields = new ArrayList<>();

	Request(String sRawQuery, String sBody) {
		parse(sRawQuery);
		parse(sBody);
	}

	private void parse(String sEncoded) {
		if (sEncoded == null || sEncoded.isEmpty()) {
			return;
		}

		for (String sPair : sEncoded.split("&")) {
			if (sPair.isEmpty()) {
				continue;
			}

			int iEquals = sPair.indexOf('=');
			String sKey = (iEquals < 0) ? sPair : sPair.substring(0, iEquals);
			String sValue = (iEquals < 0) ? "" : sPair.substring(iEquals + 1);

			lFields.add(new String[] { decode(sKey), decode(sValue) });
		}
	}

	private static String decode(String sText) {
		return URLDecoder.decode(sText, StandardCharsets.UTF_8);
	}

	/** The last value sent under sKey (exact case), or "" if none. */
	String get(String sKey) {
		String sValue = "";

		for (String[] sField : lFields) {
			if (sField[0].equals(sKey)) {
				sValue = sField[1];
			}
		}

		return sValue;
	}

	/**
	 * The last non-empty User (key in any case): the app sends the caller's User first and its own
	 * App.sUser after it, so a caller's User="" is followed by the logged-in one (SERVER-API.md 1.1).
	 */
	String getUser() {
		String sUser = "";

		for (String[] sField : lFields) {
			if (sField[0].equalsIgnoreCase("User") && sField[1].isEmpty() == false) {
				sUser = sField[1];
			}
		}

		return sUser;
	}
}
