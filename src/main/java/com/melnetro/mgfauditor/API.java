/*
 * Builds server URLs and sends blocking HTTP GET and form-encoded POST requests through one shared
 * OkHttp client, returning the response body as a string. getServer lets a system property replace
 * the host part of the URL, and getApiServer appends the endpoint path to that base. GET and POST
 * each build the client on first use when it is still null, so whichever runs first fixes its
 * timeouts for every later call. On any exception both return a fixed JSON-like error string
 * instead of throwing, so callers always get text to parse.
 */
package com.melnetro.mgfauditor;

import android.content.ContentValues;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Class API
 *
 */
public class API {

    /**
     * Shared by all calls and built lazily; once set it is never rebuilt, so timeouts chosen by
     * the first builder stay in effect for the process.
     */
    private static OkHttpClient objClient;


    public void API() {

        if (objClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(10, TimeUnit.SECONDS);
            builder.writeTimeout(10, TimeUnit.SECONDS);
            builder.readTimeout(300, TimeUnit.SECONDS);
            objClient = builder.build();
        }
    }

    /**
     * The result is the server base from getServer followed directly by sFileName, so sFileName
     * must not start with a slash; "quonda2/save-defect.php" is appended as is.
     */
    public static String getApiServer( String sFileName,boolean allProtocol ) {

        String sApiServerUrl = getServer("https://qa-portal.example/");

        return sApiServerUrl + sFileName;
    }

    /**
     * The Java system property mgfauditor.server, where it is set, takes the place of the scheme
     * and host of every server URL, so that the app reaches that server instead.
     */
    public static String getServer(String sUrl) {
        String sServer = System.getProperty("mgfauditor.server");

        // The regex also consumes the slash after the host, so the property value should end with
        // "/" for the path to stay separated; "$" and "\" in the value are treated as replacement
        // syntax by replaceFirst.
        return (sServer == null) ? sUrl : sUrl.replaceFirst("^https://[^/]+/", sServer);
    }

    public static String getApiServer( String sFileName ) {

        return getApiServer(sFileName,false);
    }

    /**
     * Runs synchronously, so it must be called off the main thread; a non-2xx reply is not an
     * exception here and its body is returned as is.
     */
    public static String GET(String sURL) {
	    
        String sResponse = null;
    
        if ( objClient == null ) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(10, TimeUnit.SECONDS);
            builder.writeTimeout(10, TimeUnit.SECONDS);
            builder.readTimeout(300, TimeUnit.SECONDS);
            objClient = builder.build();
        }

        try {
            Request objRequest = new Request.Builder().url( getApiServer(sURL) ).build();
            Response objResponse = objClient.newCall(objRequest).execute();
            sResponse = objResponse.body().string();

        } catch (Exception e) {
            // Uses single quotes, which org.json's lenient parser accepts, so callers can still
            // read Status and Message from it.
            sResponse = "{'Status':'ERROR','Message':'An ERROR occurred while processing your request'}";
        }

        return sResponse;
    }


    /**
     * Shortcut with allProtocol set to false, so no UserEmail field is added.
     */
    public static String POST(String sURL,ContentValues objData,boolean bDebug) {
        return POST( sURL, objData ,false,bDebug);
    }

    /**
     * Every entry of objData becomes a form field, then App, User (if none was given) and, when
     * allProtocol is set, UserEmail are appended; a null objData just sends those extra fields.
     */
    public static String POST(String sURL, ContentValues objData ,boolean allProtocol,boolean bDebug) {
        String sResponse = null;

        if ( objClient == null ) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(10, TimeUnit.SECONDS);
            builder.writeTimeout(100, TimeUnit.SECONDS);
            builder.readTimeout(300, TimeUnit.SECONDS);
            objClient = builder.build();
        }

        try {

            if ( objData == null ) { objData = new ContentValues(); }
            FormBody.Builder objBuilder = new FormBody.Builder();
            String sUser = "";

            // Null values are sent as empty strings, and a User key is matched case-insensitively;
            // an explicit empty User is still added here, so the body then carries two User
            // fields.
            for (Map.Entry<String, Object> entry : objData.valueSet()) {
                String key = entry.getKey();
                String value = ( entry.getValue() == null ) ? ("") : entry.getValue().toString() ;


                if ( key.equalsIgnoreCase("User") && ! value.equalsIgnoreCase("") ) {
                    sUser = value;
                    Log.e("syncUser",value+" : ");
                }
                objBuilder.add(key, value);
                if (App.bDebugging && bDebug) {
                    Log.e("syncingParams", sURL + " : " + key + " : " + value);
                }
            }

            objBuilder.add("App", "MgfAuditor");

            // Fall back to the logged-in user when none was passed
            if ( sUser.equalsIgnoreCase("") ) {
                objBuilder.add("User",App.sUser);
            }

            if (allProtocol) {
                objBuilder.add("UserEmail",App.sEmail);
            }

            Request objRequest = new Request.Builder().url(getApiServer(sURL,allProtocol)).post(objBuilder.build()).build();
            Response objResponse = objClient.newCall(objRequest).execute();
            sResponse = objResponse.body().string();

        } catch (Exception e) {
            Log.e("exception --api",e.toString());
            // bDebug picks the Status so callers can tell a debug-flagged call's failure (DERROR)
            // from a normal one (ERROR).
            if ( bDebug ) {
                sResponse = "{'Status':'DERROR','Message':'An ERROR occurred while processing your request'}";
            } else {
                sResponse = "{'Status':'ERROR','Message':'An ERROR occurred while processing your request'}";
            }
        }

        return sResponse;
    }
}
