/*
 * Wraps the app's HTTP calls to the business-phone service and its network-state checks. Each of
 * the three post methods builds its own DefaultHttpClient and sends form fields, with whitespace
 * removed, to one path under server. On status 200 it returns the response body; otherwise it
 * returns the text "Error:" followed by the status code, or 0 when no response arrived, and
 * callers tell success from failure by that prefix. The validate and call requests also carry an
 * X-sign header built by Global.computeHash from the device id and the posted values. The
 * connectivity helpers only query Android's ConnectivityManager and share no state with the HTTP
 * methods.
 */
package es.pellelix.call2world;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Connection {

	/** Base address of the business-phone web service; the system property call2world.server overrides it. */
	static String server = System.getProperty("call2world.server", "https://api01.voiceapi.example");


	/**
	 * Registers a number. A 200 reply returns its body, any other status returns a string such as
	 * "Error:404", and a protocol or I/O failure before a status is read returns "Error:0".
	 */
	public static String postPhoneValidate(String connectTo){
		int codehttp = 0;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(server + "/business-phone/register");

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// All whitespace is removed, so "600 11 22" is sent as "6001122".
			nameValuePairs.add(new BasicNameValuePair("connectTo", connectTo.replaceAll("\\s","")));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			codehttp = response.getStatusLine().getStatusCode();

			if(codehttp==200)
				return EntityUtils.toString(response.getEntity());

		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} finally {
			// Runs on every path, including the return inside try, so each call's client is shut
			// down. No client is reused between calls.
			httpclient.getConnectionManager().shutdown();
		}

		return "Error:" + String.valueOf(codehttp);
	}

	/**
	 * Follows the same request and reply pattern as postPhoneValidate, plus a signature. Encoding
	 * and hashing exceptions reach the caller because the hash is computed before the try block.
	 */
	public static String postValidateCode(String id_device,String connectTo,String code) throws UnsupportedEncodingException, NoSuchAlgorithmException{
		int codehttp = 0;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(server + "/business-phone/validate");

		String mConnectTo = connectTo.replaceAll("\\s","");
		String mCode = code.replaceAll("\\s","");

		// The signed text joins device id, stripped number and stripped code with no separator.
		// These are the same stripped values that go into the form, so the signature covers
		// exactly the posted fields.
		String textSignature = id_device + mConnectTo + mCode;
		String signature = Global.computeHash(textSignature);
		httppost.setHeader("X-sign", signature);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("connectTo", mConnectTo));
			nameValuePairs.add(new BasicNameValuePair("code", mCode));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			codehttp = response.getStatusLine().getStatusCode();

			if(codehttp==200)
				return EntityUtils.toString(response.getEntity());

		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		return "Error:" + String.valueOf(codehttp);
	}

	/**
	 * Posts connectTo and callTo, signed over id_device, connectTo and callTo in that order.
	 * Returns the body on 200, otherwise "Error:" plus the status, or 0 when no status was read.
	 */
	public static String postCall(String id_device,String connectTo,String callTo) throws UnsupportedEncodingException, NoSuchAlgorithmException{
		int codehttp = 0;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(server + "/business-phone/call");


		String mConnectTo = connectTo.replaceAll("\\s","");
		String mcallTo = callTo.replaceAll("\\s","");

		String textSignature = id_device + mConnectTo + mcallTo;
		String signature = Global.computeHash(textSignature);
		httppost.setHeader("X-sign", signature);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("connectTo", mConnectTo));
			nameValuePairs.add(new BasicNameValuePair("callTo", mcallTo));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// These log the values as passed in, before whitespace removal.
			Log.e("connectTo=", connectTo);
			Log.e("callTo=", callTo);
			HttpResponse response = httpclient.execute(httppost);
			codehttp = response.getStatusLine().getStatusCode();

			Log.e("codehttp", codehttp+"");

			if(codehttp==200)
				return EntityUtils.toString(response.getEntity());

		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		return "Error:" + String.valueOf(codehttp);
	}

	/**
	 * True when any network is reported active; it does not check whether that network is
	 * connected.
	 */
	public static boolean isNetworkAvailable(final Context context) {
		final ConnectivityManager connectivityManager = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE));

		return connectivityManager.getActiveNetworkInfo() != null;

	}

	/**
	 * This and isMobileNetworkConnected return false when the platform reports no network of that
	 * type.
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager mgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return (wifiInfo != null && wifiInfo.isConnected());
	}

	public static boolean isMobileNetworkConnected(Context context) {
	    ConnectivityManager mgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = mgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    return networkInfo != null && networkInfo.isConnected();
	}

}
