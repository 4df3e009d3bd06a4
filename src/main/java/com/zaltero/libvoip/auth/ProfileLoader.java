/*
 * Logs a user in against a profile server and passes the resulting profile to a callback. login
 * starts a ProfileTask, whose background step builds the URL from host and port, posts the mobile
 * and password as JSON through postLogin, parses the reply into this object's fields and returns 0
 * or -1. onPostExecute then calls onLoginSuccess with those fields, or onError with the translated
 * failureMessage. The profile fields and failureMessage are shared between the task's background
 * step and its callback step.
 */
package com.zaltero.libvoip.auth;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileLoader {

	public interface ProfileCallback {
		
		void onLoginSuccess(String employeeId, String employeeName, String prioritySpeaker, String profileName, String domain, String leaderMobile, String leaderName, String pttIp, String pttPort);
		
		void onError(String errorMessage);
		
	}
	
	private String mobile;
	private String password;
	private String host;
	private String port;
	private ProfileCallback callback;
	
	/**
	 * Default error text, reported for any failure other than a transport error. postLogin
	 * replaces it when execute throws IOException, and the replacement stays on this instance.
	 */
	private String failureMessage = "账号或密码错";
	
	public ProfileLoader(ProfileCallback callback, String mobile, String password, String host, String port) {
		this.callback = callback;
		this.mobile = mobile;
		this.password = password;
		this.host = host;
		this.port = port;
	}

	/**
	 * Reads the whole body line by line and appends a newline after each line, so a one-line body
	 * comes back with one trailing newline. On an IOException it keeps what was read so far, and
	 * it closes the stream either way.
	 */
	private String readStream(InputStream is) {
	    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder stringBuilder = new StringBuilder();
	    String line = null;
	    
	    try {
	        while ( (line = bufferedReader.readLine()) != null ) {
	            stringBuilder.append(line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    
	    return stringBuilder.toString();
	}
	
	/**
	 * Replaces a message containing either of the two known server substrings with a fixed text,
	 * passes any other message through unchanged and returns null for null.
	 */
	private String translateMessage(String err) {
		if (err == null) return null;
		if (err.contains("user is not exist")) {
			return "账号不存在";
		} else if (err.contains("password error")) {
			return "密码错误";
		}
		
		return err;
	}
	
	private String postLogin(String url) {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		
		httppost.setHeader("Accept", "application/json");
		httppost.setHeader("Content-type", "application/json");
		
		// JSONObject holder for login
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("mobile", mobile);
			jsonObj.put("password", password);						
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Log.i("ISRAndroidSDK", "Login : mobile = " + mobile);
		
		try {
			httppost.setEntity(new StringEntity(jsonObj.toString(), HTTP.UTF_8));
		} catch (java.nio.charset.UnsupportedCharsetException e) {
			e.printStackTrace();
		}
		
		long t = System.currentTimeMillis();
		
		try {
			HttpResponse response = httpclient.execute(httppost);
			
			long elapse = System.currentTimeMillis() - t;
			Log.v("ISRAndroidSDK", "Login : HTTPResponse received in [" + elapse + "ms]");
			
			Log.i("ISRAndroidSDK", "Login : " + response.getStatusLine().toString());

			// The check is a substring test on the whole status line, so "HTTP/1.1 200 OK" passes.
			// A 200 reply with no entity, or a reply without 200 in its status line, falls through
			// to null and leaves failureMessage unchanged.
			if (response.getStatusLine().toString().contains("200")) {
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null) {
					InputStream is = resEntity.getContent();
						
					String resp = readStream(is);					
					is.close();
	
					Log.i("ISRAndroidSDK", "Login : resp = " + resp);
					return resp;
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			failureMessage = "服务器无响应";
		}
		
		return null;
	}
	
	/**
	 * Does nothing unless the callback and all four connection values are non-null, so in that
	 * case neither callback method fires.
	 */
	public void login() {
		if (callback != null && mobile != null && password != null && host != null && port != null) {
			new ProfileTask().execute();
		}
    }

	/**
	 * Filled by doInBackground and read by onPostExecute; AsyncTask makes the background writes
	 * visible to the main-thread callback.
	 */
	private String profileName;
	private String employeeName;
	private String employeeId;
	private String domain;
	private String leaderMobile;
	private String leaderName;
	private String prioritySpeaker;


	private String pttIp;
	private String pttPort;
	private class ProfileTask extends AsyncTask<String, Integer, Integer> {
	
		@Override
		protected Integer doInBackground(String... param) {
			
			String url = "http://" + host + ":" + port + "/api/profiles.json";
			Log.i("ISRAndroidSDK", "Login : start ... [url=" + url + "]");
			
			String resp = postLogin(url);
			if (resp != null) { 
				try {
					// A missing key makes getString throw JSONException, which ends in -1 like any
					// other parse failure.
					JSONObject item = new JSONObject(resp);
					String errCode = item.getString("errCode");
					Log.i("ISRAndroidSDK", "Login : errCode = " + errCode + " len=" + errCode.length());
					if (errCode != null && errCode.contentEquals("0")) {
						profileName = item.getString("name");	
						domain = item.getString("domain");
						employeeName = item.getString("employee_name");
						employeeId = item.getString("employee_id");
						leaderMobile = item.getString("leader_mobile");
						leaderName = item.getString("leader_name");
						prioritySpeaker = item.getString("is_priority_speaker");
						
						pttIp = item.getString("ptt_ip");
						pttPort = item.getString("ptt_port");						

						Log.i("ISRAndroidSDK", "Login : name = " + profileName);
						Log.i("ISRAndroidSDK", "Login : domain = " + domain);
						Log.i("ISRAndroidSDK", "Login : employee_name = " + employeeName);
						Log.i("ISRAndroidSDK", "Login : employee_id = " + employeeId);
						Log.i("ISRAndroidSDK", "Login : is_priority_speaker = " + prioritySpeaker);
						
						Log.i("ISRAndroidSDK", "Login : ptt_ip = " + pttIp);
						Log.i("ISRAndroidSDK", "Login : ptt_port = " + pttPort);

						
						// Success also needs a non-empty domain and a pttPort that parses to a
						// positive int. "0" gives -1, and a non-numeric port throws
						// NumberFormatException, which is caught below and also gives -1.
						if (domain.length() > 0 && Integer.valueOf(pttPort) > 0) {
							return 0;
						}
					}
				} catch (JSONException | NumberFormatException e) {
					e.printStackTrace();
				}
			}			
	
			return -1;
		}
		
		protected void onPostExecute(Integer result) {
	    	super.onPostExecute(result);
	    	
	    	// Runs on the main thread. An errCode other than "0" leads to onError with
	    	// failureMessage, not the server's own error text.
	    	if (result == 0) {
	    		callback.onLoginSuccess(employeeId, employeeName, prioritySpeaker, profileName, domain, leaderMobile, leaderName, pttIp, pttPort);
	    	} else {
	    		callback.onError(translateMessage(failureMessage));
	    	}
	    	
		}
  		
	}
	
}
