/*
 * Exercises EmailReport for audit A26-0995 with imran logged in. setUp builds the screen as the
 * Dashboard starts it and waits until the recipient list has rows. Each test checks boxes or types
 * addresses, presses Email, and then looks at the toast, whether the screen finished, and the
 * server's email_logs records.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.AuditServer;

/** EmailReport: the audit's possible recipients (audit-emails.php) and the mail (email-qa-report.php). */
@RunWith(RobolectricTestRunner.class)
public class EmailReportTest {
	private AuditServer objServer;
	private EmailReport aEmail;
	private LinearLayout llEmails;

	@Before
	public void setUp() throws Exception {
		objServer = Host.startServer();
		Host.grantPermissions();
		Host.login("imran", "audit123");

		// as the Dashboard's "Email Report" item starts it
		Intent inEmail = new Intent(RuntimeEnvironment.getApplication(), EmailReport.class).putExtra("AuditCode", "A26-0995");
		aEmail = Robolectric.buildActivity(EmailReport.class, inEmail).setup().get();
		llEmails = aEmail.findViewById(R.id.llEmails);
		// The wait's result is not checked; if no rows come, each test's own asserts fail instead.
		Host.waitFor(() -> llEmails.getChildCount() > 0);
	}

	@After
	public void tearDown() {
		objServer.stop();
	}

	@Test
	public void theCheckedAndTypedAddressesGetTheReport() throws Exception {
		String sScreen = Host.screenText(aEmail);
		assertTrue(sScreen, sScreen.contains("AUDIT CODE: A26-0995\n"));
		assertTrue(sScreen, sScreen.contains("Style:\nNL-TS-1001\nPO:\nPO-45001\nBrand:\nNorthline\nVendor:\nCrescent Knitwear\n"));
		assertTrue(sScreen, sScreen.contains("Imran Qureshi <imran.qureshi@qa-portal.example>\nSadia Malik <sadia.malik@qa-portal.example>\n"
				+ "Rahim Uddin <rahim.uddin@qa-portal.example>\n"));

		// Child 1 is the second listed recipient, sadia, so hers is the checked address in the
		// mail.
		llEmails.getChildAt(1).performClick();
		((EditText) aEmail.findViewById(R.id.etOthers)).setText("qa@crescent.example");
		aEmail.findViewById(R.id.btnEmail).performClick();

		assertTrue(Host.waitFor(() -> aEmail.isFinishing()));
		assertEquals("QA Report Emailed Successfully", ShadowToast.getTextOfLatestToast());
		JSONObject jMail = objServer.getData().getJSONArray("email_logs").getJSONObject(0);
		assertEquals("A26-0995", jMail.getString("audit_code"));
		// Compared as JSON text, so order counts: checked recipients first, then the typed
		// address.
		assertEquals(new JSONArray("['sadia.malik@qa-portal.example','qa@crescent.example']").toString(), jMail.getJSONArray("to").toString());
	}

	@Test
	public void checkAllSendsToEveryRecipient() throws Exception {
		aEmail.findViewById(R.id.cbCheckAll).performClick();
		// Check All also checks the third row, the last recipient listed.
		assertTrue(((CheckBox) llEmails.getChildAt(2)).isChecked());
		aEmail.findViewById(R.id.btnEmail).performClick();

		assertTrue(Host.waitFor(() -> aEmail.isFinishing()));
		// All three listed recipients, with nothing typed, make three addresses.
		assertEquals(3, objServer.getData().getJSONArray("email_logs").getJSONObject(0).getJSONArray("to").length());
	}

	@Test
	public void withoutARecipientTheScreenAsksForOne() throws Exception {
		// With nothing checked and nothing typed, the screen refuses at once without calling the
		// server.
		aEmail.findViewById(R.id.btnEmail).performClick();

		assertEquals("Please select at-least one Recipient", ShadowToast.getTextOfLatestToast());
		assertFalse(aEmail.isFinishing());
		// No mail was logged by the server.
		assertEquals(0, objServer.getData().getJSONArray("email_logs").length());
	}

	@Test
	public void aTypedAddressTheServerRefusesIsShown() throws Exception {
		((EditText) aEmail.findViewById(R.id.etOthers)).setText("qa.crescent.example");
		aEmail.findViewById(R.id.btnEmail).performClick();

		assertTrue(Host.waitFor(() -> "Invalid Email Address: qa.crescent.example".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(aEmail.findViewById(R.id.btnEmail).isEnabled());
		assertFalse(aEmail.isFinishing());
	}
}
