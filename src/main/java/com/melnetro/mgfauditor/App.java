/*
 * Runs the login screen, which signs the user in by password or fingerprint and then hands off to
 * Dashboard or Password. On create it starts Firebase crash reporting and fetches a messaging
 * token. It also prepares fingerprint login and requests runtime permissions. Each resume does one
 * of three things: it clears a stale session and restarts, it forwards a stored user to Dashboard,
 * or it shows the form and checks the server's latest version. Typed logins and fingerprint logins
 * both go through ValidateLogin. ValidateLogin either posts credentials and device details, or,
 * when offline, replays the saved login.txt response for matching stored credentials. Public
 * static fields hold the session user, the FCM token and the last location fix.
 */
package com.melnetro.mgfauditor;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends Activity {
	
	public static final String SERVER = "https://app.auditor-server.example/";
	
	public static final String LOG_TAG = "MGF Auditor";
	public static final String APP_DIR = "mgfAuditor";
	public static final String IMAGES_DIR = "MGF-Images";
	public static final String USER_INFO = "MgfInfo";
	/**
	 * Fixed zone used to parse the server's PasswordChanged timestamp, so the expiry check in
	 * onResume does not depend on the device's own zone.
	 */
	public static final String TIME_ZONE = "GMT+05:00";
	
	public static boolean bDebugging = true;
	
	/**
	 * alRequests is emptied on every successful login in ValidateLogin.onPostExecute;
	 * alRequestsDelay is not touched in this class.
	 */
	public static ArrayList<String> alRequests = new ArrayList<String>();
	public static ArrayList<String> alRequestsDelay = new ArrayList<String>();
	
	public static final int NOTIFICATION_ID = 1;
	
	public static boolean bServiceRunning = false;
	
	public static final int DEFECT_IMG_MAX_SIZE = 800;
	public static final int DEFECT_IMG_QUALITY = 90;
	public static final int PACKING_IMG_MAX_SIZE = 1600;
	public static final int PACKING_IMG_QUALITY = 80;
	
	public static final String ANN_TAYLOR_BRAND = "565";
	public static final String LOFT_BRAND = "566";
	public static final String STF_BRAND = "483";
	
	public static final String MGF_REPORT = "14";
	public static final String ASC_REPORT = "48";
	public static final String STF_REPORT = "47";
	
	private String GOOGLE_API_PROJECT_NO = "YOUR_GCM_SENDER_ID";
	
	private ProgressBox pbLoading;
	/**
	 * A non-empty sUser means a session exists: onResume skips the form and goes to Dashboard, and
	 * location fixes are only posted while it is set.
	 */
	public static String sUser = "";
	public static String sEmail = "";
	private SharedPreferences spSettings;
	/**
	 * Second path segment of the launching intent's data URI; it stays empty when there is none,
	 * and then Dashboard gets no AuditCode or KpiMode extra.
	 */
	private String sAuditCode="";
	
	/**
	 * Decimal strings from the last fix; checkUserLocation and onProviderDisabled reset them to
	 * empty, so empty means no current fix.
	 */
	public static String LATITUDE = "";
	public static String LONGITUDE = "";
	protected LocationManager objLocationManager;
	public static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 100;
	/**
	 * Update requests ask for at most one fix per 1000*60*30 = 1,800,000 ms (30 minutes) and per
	 * 100 metres of movement.
	 */
	public static final long MINIMUM_TIME_BETWEEN_UPDATES = 1000*60*30;
	
	/**
	 * FCM token; it is only filled while still empty and is sent with every online login request.
	 */
	public static String sRegistrationId = "";
	
	private FingerprintHandler objFingerprintLogin;
	private FingerprintManager objFingerprintManager;
	/**
	 * Set by generateKey; cipherInit calls load on it, so generateKey must have run first, which
	 * intiFingerPrint does only when fingerprint login is possible.
	 */
	private KeyStore objKeyStore;
	private Cipher objCipher;
	/**
	 * Alias of the AES key in the Android keystore, shared by generateKey and cipherInit.
	 */
	private static final String KEY_NAME = "MgfAuditor";
	
	/**
	 * Request code that onRequestPermissionsResult matches against.
	 */
	public static final int PERMISSIONS_DIALOG_BOX = 99999;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.login);
		
		FirebaseApp.initializeApp(App.this);
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
		
		// These flags let the login screen turn the screen on, stay lit and show above the lock
		// screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		
		try {
			// For a data path like "/audit/1234" the segments are ["audit","1234"], giving "1234".
			// If there is no data URI or fewer than two segments, an exception is thrown and
			// caught, and sAuditCode stays empty.
			sAuditCode = getIntent().getData().getPathSegments().get(1);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
	    FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(@NonNull Task<String> task) {
						if (!task.isSuccessful()) {
							return;
						}

						// Get new FCM registration token
						String token = task.getResult();
						
						// Only the first token fills sRegistrationId; a later token does not
						// replace a non-empty value.
						if (sRegistrationId.equalsIgnoreCase("")) {
							sRegistrationId = token;
						}
						
						Log.e("FCMid", sRegistrationId);
					}
		});
		
		EditText etPassword = (EditText) findViewById(R.id.etPassword);
		// Pressing Enter on the password field submits just like the Login button; returning true
		// consumes that key press.
		etPassword.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    login(null);
					
                    return true;
                }
				
                return false;
            }
        });
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		spSettings = getSharedPreferences(USER_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = spSettings.edit();
		// SyncService is forced to "N" each time the activity is created.
		spEditor.putString("SyncService", "N");
		spEditor.commit();
		
		// Decides whether the fingerprint button is shown and, when it is, creates the keystore
		// key that cipherInit later needs.
		intiFingerPrint();
		
		// Receives the fingerprint success broadcast; the matching unregister is in onDestroy.
		LocalBroadcastManager.getInstance(App.this).registerReceiver(brFingerprintLogin, new IntentFilter("FINGERPRINT_LOGIN"));
		
		// If any one of the five permissions is missing, all five are requested together.
		if (ContextCompat.checkSelfPermission(App.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(App.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(App.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(App.this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(App.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			
			ActivityCompat.requestPermissions(App.this, new String[] {
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.USE_FINGERPRINT,
				Manifest.permission.CAMERA
				}, PERMISSIONS_DIALOG_BOX);
		}
    }
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_DIALOG_BOX: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					App.this.finish();
					
					Intent inHome = new Intent(getApplicationContext(), App.class);
					App.this.startActivity(inHome);
				}
				else {
					Toast.makeText(getBaseContext(), "Requested Permissions are required for this App to Operate.", Toast.LENGTH_LONG).show();
					
					App.this.finish();
				}
				
				return;
			}
		}
	}
	
	protected void onResume() {
		super.onResume();
		
		// Location updates are requested again on every resume, and this also clears LATITUDE and
		// LONGITUDE until the next fix.
		checkUserLocation();
		
		spSettings = getSharedPreferences(USER_INFO, Context.MODE_PRIVATE);
		sUser = spSettings.getString("User", "");
		sEmail = spSettings.getString("Email", "");
		
		// A stored value of 0 (nothing saved yet) never triggers the version reset below, because
		// the check requires iOldAppVersion > 0.
		int iOldAppVersion = spSettings.getInt("AppVersion", 0);
		int iAppVersion = getAppVersionCode(getBaseContext());
		
		Boolean blLogout = false;
		// The password-change timestamp is stored per user, under the key sUser +
		// "_PasswordChanged", by ValidateLogin.onPostExecute.
		String sPasswordChanged = spSettings.getString(sUser + "_PasswordChanged", "");
		
		// Expiry is checked only when online and a timestamp was saved; if parsing fails, blLogout
		// stays false.
		if (Common.checkInternetConnection(getBaseContext()) && sPasswordChanged.equalsIgnoreCase("") == false) {
			try {
				SimpleDateFormat dfPasswordChanged = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				dfPasswordChanged.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
				
				// Log the user out once this interval has passed since the last password change
				long iPasswordChanged = dfPasswordChanged.parse(sPasswordChanged).getTime() + 889032704L;
				
				// The session is dropped once the current time is past the parsed change time plus
				// the fixed millisecond offset.
				long iCurrentTime = System.currentTimeMillis();
				
				if (iCurrentTime > iPasswordChanged) {
					blLogout = true;
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		// The reset clears User and Email but keeps Username and Password, so the form is
		// prefilled and offline or fingerprint login can still match. It also deletes the cached
		// files, so offline login fails until the next online login rewrites login.txt.
		if ((iOldAppVersion > 0 && iOldAppVersion != iAppVersion) || blLogout) {
			SharedPreferences.Editor spEditor = spSettings.edit();
			spEditor.putInt("AppVersion", iAppVersion);
			spEditor.putString("SyncService", "N");
			spEditor.putString("User", "");
			spEditor.putString("Email", "");
			spEditor.commit();
			
			String sSavePath = Common.getAppDir(App.this);
			File fFolder = new File(sSavePath);
			
			File fLogin = new File(sSavePath, "login.txt");
			if (fLogin.exists()) {
				fLogin.delete();
			}
			
			File fAuditorSchedule = new File(sSavePath, "auditor-schedule.txt");
			if (fAuditorSchedule.exists()) {
				fAuditorSchedule.delete();
			}
			
			File fManagerSchedule = new File(sSavePath, "manager-schedule.txt");
			if (fManagerSchedule.exists()) {
				fManagerSchedule.delete();
			}
			
			File fDashboard = new File(sSavePath, "dashboard.txt");
			if (fDashboard.exists()) {
				fDashboard.delete();
			}
			
			sUser = "";
			sEmail = "";

			// After finish and the restart, this method carries on with sUser empty, so the
			// login-form branch below still runs on this instance.
			App.this.finish();
			
			Intent inHome = new Intent(getApplicationContext(), App.class);
			inHome.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			inHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			App.this.startActivity(inHome);
		}
		
		// A stored user skips the form. Syncing starts, and Dashboard opens in KPI mode for the
		// audit code when the activity was launched from a link.
		if (sUser.equalsIgnoreCase("") == false) {
			Common.syncAudits(getBaseContext(), App.this);
			
			Intent inHome = new Intent(getApplicationContext(), Dashboard.class);
			if (sAuditCode.equalsIgnoreCase("") == false) {
				inHome.putExtra("AuditCode", sAuditCode);
				inHome.putExtra("KpiMode", "Y");
			}
			
			inHome.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			inHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			App.this.startActivity(inHome);
			App.this.finish();
		}
		else {
			EditText etUsername = (EditText) findViewById(R.id.etUsername);
			EditText etPassword = (EditText) findViewById(R.id.etPassword);
			Button btnLogin = (Button) findViewById(R.id.btnLogin);
			
			// Username survives logouts, so focus goes to the password field whenever a name is
			// prefilled.
			String sUsername = spSettings.getString("Username", "");
			etUsername.setText(sUsername); 
			etPassword.setText(""); 
			
			if (sUsername.equalsIgnoreCase("")) {
				etUsername.requestFocus();
			}
			else {
				etPassword.requestFocus();
			}
			
			btnLogin.setEnabled(true);
			btnLogin.setText(" Login ");
			
			// Only the form branch checks the server version; GetVersion fills tvVersion and hides
			// pbVersion.
			new GetVersion().execute();
		}
		
		FirebaseCrashlytics objCrashlytics = FirebaseCrashlytics.getInstance();
		objCrashlytics.setCrashlyticsCollectionEnabled(true);
		// The crash-report user id is the stored User, and the UserType key carries the stored
		// Username value.
		objCrashlytics.setUserId(spSettings.getString("User", ""));
		objCrashlytics.setCustomKey("UserType", spSettings.getString("Username", ""));
		objCrashlytics.setCustomKey("Email", spSettings.getString("Email", ""));
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(App.this).unregisterReceiver(brFingerprintLogin);
		
		super.onDestroy();
	}
	
	/**
	 * Empty fields show a toast and focus the field without contacting the server. Otherwise the
	 * button is disabled to block repeat taps until ValidateLogin re-enables it on failure, and
	 * pbLoading is shown until onPostExecute dismisses it.
	 */
	public void login(View v) {
		EditText etUsername = (EditText) findViewById(R.id.etUsername);
		EditText etPassword = (EditText) findViewById(R.id.etPassword);
		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		
		String sUsername = etUsername.getText().toString();
		String sPassword = etPassword.getText().toString();
		
		if (sUsername.length() == 0) {
			Toast.makeText(getBaseContext(), "Please enter your Username", Toast.LENGTH_LONG).show();
			etUsername.requestFocus();
			
			return;
		}
		else if (sPassword.length() == 0) {
			Toast.makeText(getBaseContext(), "Please enter your Password", Toast.LENGTH_LONG).show();
			etPassword.requestFocus();
			
			return;
		}
		else {
			btnLogin.setEnabled(false);
			pbLoading = ProgressBox.show(this); 
			
			new ValidateLogin().execute(sUsername, sPassword);
		}
	}
	
	private class ValidateLogin extends AsyncTask<String, Void, String> {
		/**
		 * Keeps the submitted username and password so onPostExecute can store them after a
		 * successful online login.
		 */
		private String[] sLogin;

		protected String doInBackground(String... params) {
			sLogin = params;

			// When offline, the typed values must equal the stored Username and Password (ignoring
			// case), and then the last saved server response from login.txt is replayed. An empty
			// file gives the no-connection error. A missing file or a read error falls through to
			// the same error.
			if (Common.checkInternetConnection(getBaseContext()) == false) {
				String sUsername = spSettings.getString("Username", "");
				String sPassword = spSettings.getString("Password", "");
				
				if (sUsername.equalsIgnoreCase("") == false && sUsername.equalsIgnoreCase(params[0]) && sPassword.equalsIgnoreCase("") == false && sPassword.equalsIgnoreCase(params[1])) {
					String sSavePath = Common.getAppDir(App.this);
					File fFolder = new File(sSavePath);
					
					File fLogin = new File(sSavePath, "login.txt");
					try {
						StringBuilder builder = new StringBuilder();
						BufferedReader reader = new BufferedReader(new FileReader(fLogin));
						
						String line = "";
						while ((line = reader.readLine()) != null) {
							builder.append(line);
						}
						
						reader.close();
						
						if (builder.toString().equalsIgnoreCase("") == false) {
							return builder.toString();
						}
						else {
							// org.json accepts these single-quoted strings, so onPostExecute
							// parses this error like a server reply and shows its Message.
							return "{'Status':'ERROR','Message':'Unable to Login, no Internet Connection found!'}";
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				
				return "{'Status':'ERROR','Message':'Unable to Login, no Internet Connection found!'}";
			}
			
			String sDeviceImeiNumber = "";
			String sSimOperatorName = "";
			String sManufacturer = "";
			String sModel = "";
			String sOsVersion = "";
			String sApiLevel = "";
			
			try {
				// If the telephony call throws SecurityException, the Build fields below are
				// skipped too and stay empty in the request.
				TelephonyManager tmTelephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				sSimOperatorName = tmTelephony.getSimOperatorName();
				
				sManufacturer = Build.MANUFACTURER;
				sModel = Build.MODEL;
				sOsVersion = Build.VERSION.RELEASE;
				sApiLevel = String.valueOf(Build.VERSION.SDK_INT);
			}
			catch (SecurityException sex) {
				sex.printStackTrace();
				
			}
			
			sDeviceImeiNumber = Common.getDeviceId(App.this);
			
			ContentValues cvContentValue = new ContentValues();
			cvContentValue.put("Username", params[0]);
			cvContentValue.put("Password", params[1]);
			cvContentValue.put("RegistrationId", sRegistrationId);
			cvContentValue.put("ImeiNo", sDeviceImeiNumber);
			cvContentValue.put("SimOperator", sSimOperatorName);
			cvContentValue.put("Manufacturer", sManufacturer);
			cvContentValue.put("Model", sModel);
			cvContentValue.put("OsVersion", sOsVersion);
			cvContentValue.put("ApiLevel", sApiLevel);
			cvContentValue.put("AppCode", String.valueOf(getAppVersionCode(getApplicationContext())));
			cvContentValue.put("AppVersion", getAppVersion(getApplicationContext()));
			
			// The reply body is handed to onPostExecute, which expects JSON with at least Status,
			// and Message on failure.
			return API.POST("login.php", cvContentValue, false);
		}

		/**
		 * Runs on the UI thread. Any JSON error re-enables the button and shows a generic toast,
		 * and the progress box is dismissed in every case.
		 */
		protected void onPostExecute(String result) {
			JSONObject jTemp = null;
			
			try {
				jTemp = new JSONObject(result);
				if (jTemp.getString("Status").equalsIgnoreCase("OK")) {
					sUser = jTemp.getString("User");
					sEmail = jTemp.getString("Email");
					
					// Pending requests in the shared list are dropped for the newly signed-in
					// user.
					alRequests.clear();
					
					if (Common.checkInternetConnection(getBaseContext())) {
						// only a login the server accepted is kept for offline and fingerprint logins
						spSettings.edit().putString("Username", sLogin[0]).putString("Password", sLogin[1]).commit();
						
						String sSavePath = Common.getAppDir(App.this);
						File fFolder = new File(sSavePath);
						
						// login.txt holds the raw successful response, which the offline branch of
						// doInBackground returns as is.
						File fLogin = new File(sSavePath, "login.txt");
						try {
							BufferedWriter writer = new BufferedWriter(new FileWriter(fLogin));
							writer.write(result);		
							writer.close();	
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					
					// Each getString throws when a key is missing, which jumps to the catch before
					// commit, so none of these lists are saved; sUser and sEmail were already
					// assigned above.
					SharedPreferences.Editor spEditor = spSettings.edit();
					spEditor.putString("User", sUser);
					spEditor.putString("Email", jTemp.getString("Email"));
					spEditor.putString("Countries", jTemp.getString("Countries"));
					spEditor.putString("Vendors", jTemp.getString("Vendors"));
					spEditor.putString("Units", jTemp.getString("Units"));
					spEditor.putString("VendorUnits", jTemp.getString("VendorUnits"));
					spEditor.putString("Brands", jTemp.getString("Brands"));
					spEditor.putString("BrandVendors", jTemp.getString("BrandVendors"));
					spEditor.putString("Reports", jTemp.getString("Reports"));
					spEditor.putString("ReportsDr", jTemp.getString("ReportsDr"));
					spEditor.putString("Stages", jTemp.getString("Stages"));
					spEditor.putString("Results", jTemp.getString("Results"));
					spEditor.putString("DefectTypes", jTemp.getString("DefectTypes"));
					spEditor.putString("DefectCodes", jTemp.getString("DefectCodes"));
					spEditor.putString("DefectAreas", jTemp.getString("DefectAreas"));
					spEditor.putString("DefectRates", jTemp.getString("DefectRates"));
					spEditor.putString("AuditsManager", jTemp.getString("AuditsManager"));
					spEditor.putString("Auditors", jTemp.getString("Auditors"));
					spEditor.putString("AuditorTypes", jTemp.getString("AuditorTypes"));
					spEditor.putString("AuditStages", jTemp.getString("AuditStages"));

					// Feeds the password-expiry check in onResume.
					spEditor.putString(sUser + "_PasswordChanged", jTemp.getString("PasswordChanged"));

					spEditor.commit();
					
					// A PasswordAge above 60 forces the Password screen; exactly 60 still goes to
					// Dashboard.
					if (jTemp.getInt("PasswordAge") > 60){
						Intent inHome = new Intent(getApplicationContext(), Password.class);
						App.this.startActivity(inHome);
						App.this.finish();
					}
					else {
						Intent inHome = new Intent(getApplicationContext(), Dashboard.class);
						if (sAuditCode.equalsIgnoreCase("") == false) {
							inHome.putExtra("AuditCode", sAuditCode);
							inHome.putExtra("KpiMode", "Y");
						}
						
						App.this.startActivity(inHome);
						App.this.finish();
					}
					
					// These run after finish() has been requested, while this instance is still
					// alive.
					checkUserLocation();
					Common.syncAudits(getBaseContext(), App.this);
				}
				else {
					Toast.makeText(getBaseContext(), jTemp.getString("Message"), Toast.LENGTH_LONG).show();
					
					App.this.findViewById(R.id.etUsername).requestFocus();
					App.this.findViewById(R.id.btnLogin).setEnabled(true);
				}
			}
			catch(JSONException jex) {
				Log.e("exception", jex.toString());
				
				App.this.findViewById(R.id.btnLogin).setEnabled(true);
				
				Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
			}
			
			// pbLoading is shown by login or by the fingerprint receiver before ValidateLogin
			// starts; errors while dismissing it are only logged.
			try {
				pbLoading.hide();
				pbLoading.dismiss();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Compares the installed versionCode with the server's latest Code. The text turns green when
	 * installed ≥ latest; for example, installed 42 and latest 42 is green, while installed 40 and
	 * latest 42 shows both names in red. A failed package lookup leaves the code at 0, which also
	 * takes the red branch.
	 */
	private class GetVersion extends AsyncTask<Void, Void, String> {
		protected String doInBackground(Void... params) {
			return API.POST("version.php", null, false);
		}

		protected void onPostExecute(String result) {
			try {
				JSONObject jTemp = new JSONObject(result);
				
				if (jTemp.getString("Status").equalsIgnoreCase("OK")) {
					String sVersion = jTemp.getString("Version");
					int iVersionCode = Integer.parseInt(jTemp.getString("Code"));
					
					String sAppVersion = "";
					int iAppVersionCode = 0;
					try {
						sAppVersion = App.this.getPackageManager().getPackageInfo(App.this.getPackageName(), 0).versionName;
						iAppVersionCode = App.this.getPackageManager().getPackageInfo(App.this.getPackageName(), 0).versionCode;
					}
					catch (NameNotFoundException nnf) {
						nnf.printStackTrace();
					}
					
					if (iAppVersionCode > 0 && iVersionCode > 0 && iAppVersionCode >= iVersionCode) {
						((TextView) App.this.findViewById(R.id.tvVersion)).setText("Version: " + sVersion);
						((TextView) App.this.findViewById(R.id.tvVersion)).setTextColor(Color.parseColor("#6f9017"));
					}
					else {
						((TextView) App.this.findViewById(R.id.tvVersion)).setText("Installed Version: " + sAppVersion + "\nLatest     Version: " + sVersion);
						((TextView) App.this.findViewById(R.id.tvVersion)).setTextColor(Color.parseColor("#d60000"));
					}
				}
			}
			catch (JSONException jex) {
				((TextView) App.this.findViewById(R.id.tvVersion)).setTextColor(Color.parseColor("#d60000"));
			}
			
			// The version spinner is hidden whether or not the reply parsed.
			App.this.findViewById(R.id.pbVersion).setVisibility(View.GONE);
		}
	}

	public void playStore(View v) {
    	// Opens the store listing for this package through the market URI scheme.
    	Intent objPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.melnetro.mgfauditor"));
    	startActivity(objPlayStore);
    }
	
	
	/**
	 * Prefers GPS, falls back to the network provider, and otherwise asks the user to enable
	 * location. A SecurityException from a missing location permission is only logged.
	 */
	private void checkUserLocation() {
		LATITUDE = "";
		LONGITUDE = "";
		
     	objLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
     	
     	try {
         	if (objLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
         		objLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINIMUM_TIME_BETWEEN_UPDATES, MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, objLocationListner);
         	}
         	else if (objLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
         		objLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MINIMUM_TIME_BETWEEN_UPDATES, MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, objLocationListner);
         	}
         	else {
         		Toast.makeText(getBaseContext(), "Please enable the GPS (Location) Feature on your device.", Toast.LENGTH_LONG).show(); 
         	}
     	}
     	catch (SecurityException sec) {
     		sec.printStackTrace();
     	}
     }
	
	/**
	 * The same listener instance is passed on every request, and it updates the shared LATITUDE
	 * and LONGITUDE fields.
	 */
	private final LocationListener objLocationListner = new LocationListener() {
		
		public void onProviderDisabled(String provider) {
			LATITUDE = "";
			LONGITUDE = "";
		}
	
		public void onProviderEnabled(String provider) {}
	
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	
		public void onLocationChanged(Location location) {
			LATITUDE = String.valueOf(location.getLatitude());
			LONGITUDE = String.valueOf(location.getLongitude());
			
			Log.e(LOG_TAG, "Latitude: " + LATITUDE + "  , Longitude: " + LONGITUDE);
			
			// Fixes are reported to the server only while a user is signed in.
			if (sUser.equalsIgnoreCase("") == false) {
				new SaveLocation().execute(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
			}
		}
	};
	
	private class SaveLocation extends AsyncTask<String, Void, String> {
        /**
         * Offline it returns "" without posting; onPostExecute ignores the result either way.
         */
        protected String doInBackground(String... params) {
        	if (Common.checkInternetConnection(getBaseContext()) == false) {
        		return "";
        	}
        	
        	String sDeviceImeiNumber = Common.getDeviceId(App.this);
        	
        	ContentValues cvContentValue = new ContentValues();
        	cvContentValue.put("Latitude", params[0]);
			cvContentValue.put("Longitude", params[1]);
			cvContentValue.put("DeviceId", sDeviceImeiNumber);
        	
        	return API.POST("location.php", cvContentValue, false);
        }
        
        protected void onPostExecute(String result) {}
    }
	
	/**
	 * Returns the stored id only if the stored AppVersion equals the installed version code; for
	 * example, stored 5 and installed 6 returns "". A missing id also returns "".
	 */
	private String getRegistrationId(Context context) {
        String registrationId = spSettings.getString("RegistrationId", "");  
        if (registrationId.isEmpty()) {
            return "";
        }
        
        // Ignore the stored registration ID if the app version has changed
        int registeredVersion = spSettings.getInt("AppVersion", 0);
        int currentVersion = getAppVersionCode(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        
        return registrationId;
    }
	
	/**
	 * Returns "" when the package lookup fails.
	 */
	private static String getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            return packageInfo.versionName;
        }
        catch (NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Returns 0 when the lookup fails, which onResume and GetVersion treat as an unknown version.
     */
    private static int getAppVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            return packageInfo.versionCode;
        }
        catch (NameNotFoundException e) {
            return 0;
        }
    }
    
    /**
     * Requires credentials stored by an earlier successful online login. If cipherInit returns
     * false, the panel is shown but no scan is started. A successful scan is expected to arrive as
     * the FINGERPRINT_LOGIN broadcast handled by brFingerprintLogin.
     */
    public void fingerprint(View v) {
    	String sUsername = spSettings.getString("Username", "");
    	String sPassword = spSettings.getString("Password", "");
    	
    	if (sUsername.equalsIgnoreCase("") == false && sPassword.equalsIgnoreCase("") == false) {
    		findViewById(R.id.llFingerPrint).setVisibility(View.VISIBLE);
    		findViewById(R.id.ibFingerPrint).setVisibility(View.INVISIBLE);
    		
    		if (cipherInit()) {
    			FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(objCipher);
    			objFingerprintLogin = new FingerprintHandler(App.this);
    			objFingerprintLogin.startAuth(objFingerprintManager, cryptoObject);
    		}
    	}
    	else {
    		Toast.makeText(getBaseContext(), "Please Login once to enable this Feature.", Toast.LENGTH_LONG).show();
    	}
    }
    
    public void closeFingerprint(View v) {
    	findViewById(R.id.ibFingerPrint).setVisibility(View.VISIBLE);
		findViewById(R.id.llFingerPrint).setVisibility(View.GONE);
	
    	// No scan was started when the key could not be used
    	if (objFingerprintLogin != null) {
    		objFingerprintLogin.cancel();
    	}
    }
    
    /**
     * Shows the fingerprint button only on API 23+ with hardware present, USE_FINGERPRINT granted,
     * at least one enrolled fingerprint and a secure lock screen. Only that path creates the key,
     * which cipherInit and the objKeyStore field depend on.
     */
    public void intiFingerPrint() {
    	 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			objFingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
			
			if(objFingerprintManager == null || !objFingerprintManager.isHardwareDetected()) {
				findViewById(R.id.ibFingerPrint).setVisibility(View.GONE);
			}
			else {
				if (ActivityCompat.checkSelfPermission(App.this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
					findViewById(R.id.ibFingerPrint).setVisibility(View.GONE);
				}
				else if (objFingerprintManager.hasEnrolledFingerprints() == false) {
					findViewById(R.id.ibFingerPrint).setVisibility(View.GONE);
				}
				else if (keyguardManager.isKeyguardSecure() == false) {
					findViewById(R.id.ibFingerPrint).setVisibility(View.GONE);
				}
				else {
					generateKey();
				}
			}
		}
    	else {
    		findViewById(R.id.ibFingerPrint).setVisibility(View.GONE);
    	}
    }
    
    @TargetApi(Build.VERSION_CODES.M)
    protected void generateKey() {
		try {
			objKeyStore = KeyStore.getInstance("AndroidKeyStore");
		}
		catch (Exception e) {
				e.printStackTrace();
		}
			
		KeyGenerator keyGenerator;
		try {
			keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		}
		catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			throw new RuntimeException("Failed to get KeyGenerator instance", e);
		}
			
		try {
			objKeyStore.load(null);
			
			keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(true).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
			
			keyGenerator.generateKey();
		}
		catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
			throw new RuntimeException(exc);
		}
    }
    
    @TargetApi(Build.VERSION_CODES.M)
	public boolean cipherInit() {
		try {
			objCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
		}
		catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			throw new RuntimeException("Failed to get Cipher", e);
		}

		try {
			objKeyStore.load(null);
			SecretKey key = (SecretKey) objKeyStore.getKey(KEY_NAME, null);
			objCipher.init(Cipher.ENCRYPT_MODE, key);
			
			return true;
		}
		catch (KeyPermanentlyInvalidatedException e) {
			return false;
		}
		catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | InvalidKeyException e) {
			throw new RuntimeException("Failed to init Cipher", e);
		}
	}
    
    /**
     * Acts only on Login="Y" and only while the fingerprint panel is visible. It cancels the scan
     * and shows the progress box. After 1000 ms it restores the button and runs ValidateLogin with
     * the stored credentials, so fingerprint logins take the same online or offline path as typed
     * ones.
     */
    private BroadcastReceiver brFingerprintLogin = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String sFingerPrintLogin = intent.getStringExtra("Login");  
			
			if (sFingerPrintLogin != null && sFingerPrintLogin.equalsIgnoreCase("Y")) {
				if (findViewById(R.id.llFingerPrint).getVisibility() == View.VISIBLE) {
					objFingerprintLogin.cancel();
					
					pbLoading = ProgressBox.show(App.this);
					
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.ibFingerPrint).setVisibility(View.VISIBLE);
							findViewById(R.id.llFingerPrint).setVisibility(View.GONE);
							
							String sUsername = spSettings.getString("Username", "");
							String sPassword = spSettings.getString("Password", "");
							
							new ValidateLogin().execute(sUsername, sPassword);
						}
					}, 1000);
				}
			}
		}
	};
}
