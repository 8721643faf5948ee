package com.melvevex.memevoicevk.vk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.NetUtils;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.memevoicevk.db.DBHelper;
import com.melvevex.memevoicevk.vk.entities.VKSendMessage;
import com.vk.sdk.VKScope;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkApi {
	public Activity mActivity;
	private String mResponse;
	
	public final static int VK_NOT_AUTHORIZED = 5;
	public final static int ERROR_EMPTY_RESPONSE = -100;
	public final static int ERROR_REQUIRED_PERMISSIONS = -101;
	public final static int ERROR_BAD_TOKEN = -102;
	public final static String PERMISSIONS_TAG = "permissions"; //tag/key for save permisions;

	private final static String api_url = "https://api.vk.com/method/%s?v=%s&access_token=%s";

	public final static String api_version = "5.130";
	private static boolean isTokenValidated = false; //only for 1 request           
	private String api_v = api_version;
	private int mLastError = 0;
	private int mRetryCount = 0;

	//if call vkapi("method") and in the response was error, this object equals null
	private JSONObject mJsonResponseCompiled =null; 
	private boolean cancel = false; //canceller

	private String localToken = "";

	private static final Object lockCaptcha = new Object(); //pause lock for captcha

	static String mSelfId = "";  //getter mSelfId()

	public static String token = "";
	private final static String setting_user_id = "current_vk_id";

	int api_call_count = 0;
	private static long last_api_call=0;   //system timer

	private static int server_time_ts   = 0;   //server timestamp
	private static int server_time_local_from  = 0; //local timestamp if server_time_ts != 0


	private static ArrayList<String> grantedScopes = null; //parsed from permissions, see hasPermisson()
	private static int permissions = 0;  //      =  getPermissions()

	private JSONArray mCompiledResponseArray = null; //responce.array


	static List<VKSendMessage> mListToSend = Collections.synchronizedList(new ArrayList<VKSendMessage>());  //список для отправки сообщений
	private volatile static String LOCK_SEND = ""; //for messages order etc.


	public VkApi() {
		setToken();
	}
	public VkApi(Activity act) {
		mActivity = act;
		setToken();
	}
	public VkApi(Context ctx) {
		mActivity = UIUtils.scanForActivity(ctx);
		setToken();
	}

	/**another token, not a from settings
	 * */
	public VkApi(String tokenFriends) {
		// This constructor skips setToken() and has no Activity, so captcha requests from it
		// return the error without prompting.
		localToken = tokenFriends;
	}


	/**load saved token if needed and use it for this instance */
	private void setToken() {
		// The static token is read from settings once. Each instance copies it here, so later
		// changes to the static token do not affect existing instances.
		if(token.isEmpty())
			token = Sets.getString("token", "");
		localToken = token;
	}
	public String getToken() {return localToken;}

	/**
	 * check token valid or not. Set in mSelfId
	 * */
	public void checkTokenValid() {
		// The flag is static, so the check runs once per process until clearProfile() resets it.
		if(isTokenValidated) return;    //one time check;
		api("users.get");  	//mSelfId

		// Codes 5 and 113 are both treated as a rejected token, which is wiped from memory and
		// settings.
		if ((mLastError == VK_NOT_AUTHORIZED) || mLastError == 113)
		{
			mLastError = ERROR_BAD_TOKEN;   //marking error from the app
			token = "";
			clearProfile();
			return;
		}

		if(hasError() && mResponse.toLowerCase().contains("application is blocked")) {
			clearProfile();
			MyToast.toast(mActivity, mResponse);
			return;
		}

		try {   //set mSelfId
			mSelfId = getResponseArray().getJSONObject(0).getString("id"); //get id
			isTokenValidated =true;
			Sets.set(setting_user_id, mSelfId); //save user id in settings

			// Permissions are fetched from the server only when none are stored.
			if(getPermissions() == 0 ) {
				loadAppPermissions();
			}
			// Forces hasPermisson() to re-parse the current permission mask.
			grantedScopes = null;
		} catch (JSONException ignored) { ignored.printStackTrace();}
	}

	public void threadApi(final String method, final String... postfields) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				api(method, postfields);
			}
		}).start();
	}

	public void threadApi(final String method, final ArrayList<String> params) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				api(method, params);
			}
		}).start();
	}

	/**
	 * VKAPI invoke in new thread, VKCallback executes in the same background thread
	 * */
	public void apiThreadWithCallback(VKCallback callback, String method, String ...params) {
		final VKCallback captureCallback = callback;
		final String captureMethod = method;
		final String[] captureParams = params;

		new Thread() {
			@Override
			public void run() {
				api(captureMethod, captureParams);
				// A cancelled instance still finishes the request but never calls the callback.
				if(captureCallback != null && !cancel)
					captureCallback.onResult(VkApi.this);

			}
		}.start();
	}

	/**
	 * VKAPI invoke in new thread, callback execute on UI
	 * */
	public void apiThreadWithUiCallback(String method, String[] params, VKCallback callback) {
		apiThreadWithUiCallback(callback, method, params);
	}
	public void apiThreadWithUiCallback(VKCallback callback, final String method, final String ...params) {
		// The callback is posted through mActivity, so an Activity is required whenever a callback
		// is given.
		if(mActivity == null && callback != null) {
			throw new IllegalArgumentException("mActivity cannot be null for this method");
		}

		final VKCallback captureCallback = callback;
		new Thread() {
			@Override
			public void run() {
				api(method, params);
				if(captureCallback != null && !cancel) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							captureCallback.onResult(VkApi.this);
						}
					});
				}
			}
		}.start();
	}

	public void apiThreadWithUiCallback(String method, ArrayList<String> params, VKCallback callback) {
		apiThreadWithUiCallback(callback, method, stringListToArray(params)); //method and params
	}
	public void apiThreadWithCallback(String method, ArrayList<String> params, VKCallback callback) {
		apiThreadWithCallback(callback, method, stringListToArray(params)); //callback, method and params
	}
	private static String[] stringListToArray(ArrayList<String> params) {
		if(params == null) return new String[0];

		String[] paramsArr = new String[params.size()*2];
		int i = 0;

		for (String oneParam : params) {
			//split "key=value" into KEY and VALUE
			String[] keyVal = oneParam.split("=", 2);
			paramsArr[i] = keyVal[0];
			paramsArr[i+1] = keyVal[1];
			i = i+2;
		}
		return paramsArr;
	}


	/**get VK params as string for use in ArrayList
	 * Sample use: api("users.get", paramsAsList("key=value", ...);
	 * */
	public static ArrayList<String> paramsAsList(String ...fields) {
		return new ArrayList<>(Arrays.asList(fields));
	}


	/**
	 * Params as "key=value" entries
	 * */
	public void api(String method, ArrayList<String> params) {
		String[] paramsArray = stringListToArray(params);
		api(method, paramsArray);
	}


	/**
	 * Split "key=value" fields into key, value pairs
	 * and invoke api(method, cookedParams);
	 *
	 * */
	public String api_p(String method, String...fields) {
		final String[] rawFields = fields;
		String[] cookedFields = new String[fields.length*2]; //make one POST field

		int count = 0;
		for (String rawField: rawFields) {
			// Same rule as stringListToArray: each field needs an '='.
			String[] oneField = rawField.split("=", 2);
			cookedFields[count] = oneField[0];
			cookedFields[count+1] = oneField[1];

			count+=2;
		}

		return api(method, cookedFields);
	}


	/**
	 * Main api call method.<br> 
	 * <b>ApiCall params are key, value pairs</b><br>
	 * WARNING: magic
	 * */
	public String api(String method, String... postfields) {
		MyLog.log("request api " + method);
		synchronized (VkApi.class) {
			// Calls arriving less than 300 ms after the previous one from any instance are counted
			// per instance. The fourth such close call sleeps 300 ms while holding the class lock,
			// so every other thread's api() waits too.
			if (System.currentTimeMillis() - last_api_call < 300) { //magic
				if (api_call_count == 3) { //throttle bursts of calls
					Utils.sleep(300);
					api_call_count = 1;
					MyLog.log("api call sleep 300");
				} else {
					++api_call_count;
				}
			}
			last_api_call = System.currentTimeMillis();
		}

		// The token travels in the query string, not in the POST body. Method and version are
		// inserted unescaped.
		final String commandUrl = String.format(api_url, method, api_v, localToken);

		// Reset so getJsonResponse() and getResponseArray() parse the new response instead of
		// returning the previous one.
		mJsonResponseCompiled = null;
		mCompiledResponseArray = null;
		mLastError = 0;

		long startTime = System.currentTimeMillis();
		mResponse = getRequest(commandUrl, postfields);
		MyLog.log("method execute time: " + method + " " + (System.currentTimeMillis() - startTime) + " msec."); 


		//handle Error
		switch (checkResponseForError()) {
		case 14:  //captha have been
			// Without an Activity no captcha can be shown, so the error response is returned with
			// getError() == 14.
			if(mActivity == null) return mResponse;

			MyLog.log("captcha init:" + mResponse);
			final Captcha captcha;
			// lockCaptcha is static, so at most one thread constructs and shows a captcha at a
			// time.
			synchronized (lockCaptcha) {
				captcha = new Captcha(mActivity);
				captcha.showCaptcha(mResponse);
			}

			if(captcha.isCancelled) { //Abort requests
				return mResponse;
			}
			
			// The returned array ends with four empty slots reserved for the captcha pair. For
			// example, {"q","x","captcha_sid","1","captcha_key","a"} becomes
			// {"q","x",null,null,null,null}.
			String[] tempPostfields = paramsClearOldCaptchaValue(postfields); //remove old captcha values if it was
			
			
			int lastIndex = tempPostfields.length -4;
			tempPostfields[lastIndex] = "captcha_sid";
			tempPostfields[lastIndex+1] = captcha.captcha_sid;
			tempPostfields[lastIndex+2] = "captcha_key";
			tempPostfields[lastIndex+3] = captcha.captcha_key;

			if(cancel) return mResponse;
			// Repeats the request with the same instance, so mRetryCount carries over into this
			// call.
			return api(method, tempPostfields); 

		case -100: //error
			Utils.sleep(300);
			if(cancel) return ""; //canceller

			return retryApi(method, postfields);
		case 6:   //error - too much calls
			// The sleep holds the class lock, so all api() calls in the process pause for 1000 ms,
			// not only this one.
			synchronized (VkApi.class) { 
				Utils.sleep(1000);
				MyLog.log("Error 6 sleep(1000)");
			}
			if(cancel) return ""; //canceller

			return retryApi(method, postfields);

		case 10:   //error - internal server error
			Utils.sleep(550);
			if(cancel) return ""; //canceller

			return retryApi(method, postfields);
			
		case 17: //validation required 
			Validation validator = Validation.show(mActivity, this); //create and show validation
			if(validator.isCancelled()) return mResponse; //cancel by user
			
			return api(method, postfields); //do request again
		}

		// Any result not retried above, including other error codes, ends the retry sequence.
		mRetryCount = 0;
		return mResponse;
	}
	
	
	/**Api method sintax sugar <br>
	 * Get fileds as vararg.<br>
	 * Sample use: vkapi("account.allowMessagesFromGroup", "key=value");
	 * 
	 * */
	public VkApi vkapi(String method, String ...fields) {
		api_p(method, fields);
		return this;
	}

	/**
	 * vkapi() retutn VkApi instances for chain use, take arguments as key, value pairs
	 * 
	 * @param method
	 * */
	public VkApi vkapi_p(String method, String ...keyval) {
		api(method, keyval);
		return this;
	}
	
	/**
	 * vkapi() retutn VkApi instances for chain use, take arguments as ArrayList
	 * 
	 * @param method
	 * */
	public VkApi vkapi(String method, ArrayList<String> keyval) {
		api(method, keyval);
		return this;
	}

	/**
	 * Clear old entry fild captcha_id and captcha_key in arguments
	 * 
	 * @param params
	 * */
	private String[] paramsClearOldCaptchaValue(String []params) {
		
		// Key and value pairs go through a HashMap, so duplicate keys collapse (the last one wins)
		// and the original key order is not kept.
		Map<String, String> mapPostfields = new HashMap<>(params.length/2);
		
		int i = 0;
		while(i < params.length) { //write in map for 
			final String key = params[i]; 
			
			if(!key.equals("captcha_sid") && !key.equals("captcha_key"))
				mapPostfields.put(key, params[i+1]);
			
			i = i+2;
		}
		
		// Size is 2 entries per kept pair plus 4 slots that the caller fills with captcha_sid and
		// captcha_key.
		final String[] fixedPostfields = new String[4+mapPostfields.size()*2];	//sum not SMART arguments + captcha_sid + captcha_key			
			
		
		i = 0;
		for (Map.Entry<String, String> pair: mapPostfields.entrySet()) {
			fixedPostfields[i] = pair.getKey();
			fixedPostfields[i+1] = pair.getValue();
			i = i+2;
		}
		
		return fixedPostfields;
	}

	
	/**
	 * Retry request<br>
	 * It for re-request api when got errors.<br> 
	 * 
	 * */
	private String retryApi(String method, String... postfields) {
		// Counts retries for this instance. The first and second failures each trigger a new
		// request, and the third returns "", giving at most three requests. mLastError keeps the
		// last error code.
		++mRetryCount;
		if (mRetryCount >= 3) {
			mRetryCount = 0;
			return "";
		} else {
			mLastError = 0;
			mResponse = "";
			return api(method, postfields);
		}
	}


	/**
	 * Raw response of the last request
	 * */
	public String getResponse() {
		return mResponse;
	}

	/**
	 * Returns the "response" object of the last answer
	 * 
	 * @return
	 * 	JSONObject response content
	 * */
	public JSONObject getJsonResponse() throws JSONException {
		if(mJsonResponseCompiled == null)
			mJsonResponseCompiled = new JSONObject(mResponse).getJSONObject("response");
		return mJsonResponseCompiled;
	}

	/**
	 * Casting full api answer to JSONObject(whithout geting "response" object)
	 * */
	public JSONObject getResponseAsObject() throws JSONException {
		return new JSONObject(mResponse);
	}

	/**
	 * Gets a string value from the "<b>response</b>" object<br>
	 * 
	 * @param key
	 * 	key in the response object
	 * @return
	 * 	if key not in response return exeception
	 * */
	public String getResponseString(String key) throws JSONException {
		return getJsonResponse().getString(key);
	}

	public int getResponseInt(String key) throws JSONException {
		return getJsonResponse().getInt(key);
	}

	/**
	 * Get "response" as array
	 * */
	public JSONArray getResponseArray() throws JSONException {
		if(mCompiledResponseArray == null)
			mCompiledResponseArray = new JSONObject(mResponse).getJSONArray("response");
		return mCompiledResponseArray;
	}
	
	public JSONArray getArray(String arrayName) throws JSONException {
		return new JSONObject(mResponse).getJSONArray(arrayName);
	}

	/**
	 * Get Array from "response"
	 *  */
	public JSONArray getArrayFromResponse(String arrayName) throws JSONException {
		return getJsonResponse().getJSONArray(arrayName);
	}


	/**
	 * Search Error in response.
	 * 
	 * */
	private int checkResponseForError() {
		// Empty or null responses map to ERROR_EMPTY_RESPONSE (-100), which api() retries.
		if(TextUtils.isEmpty(mResponse))
			mLastError = ERROR_EMPTY_RESPONSE;
		else if (!mResponse.contains("error"))
			mLastError = 0;

		else {
			try {
				JSONObject jsn = new JSONObject(mResponse);
				if (jsn.has("error")) {
					JSONObject jsonErrorFiled = jsn.optJSONObject("error");
					// A non-object "error" value gives -1, and an error object without error_code
					// gives 1.
					if(jsonErrorFiled != null)
						mLastError = jsonErrorFiled.optInt("error_code", 1);
					else
						mLastError = -1;
					MyLog.log("api error code: " + mLastError);
				}
			} catch (JSONException e) {
				// A body that is not valid JSON counts as success.
				mLastError = 0; //drop error
			}

		}
		return mLastError;
	}
	public int getError() { return mLastError; }

	/** return status == true, when error == 0 */
	public boolean ok() {
		return mLastError == 0;
	}


	/** true when request succeeded and response equals 1 */
	public boolean response1isOk() {
		boolean result= false;

		try {
			// Requires both no error and a numeric "response" equal to 1. A parse failure counts
			// as false.
			if(ok() && getResponseAsObject().getInt("response") == 1)
				result = true;
		} catch (JSONException ignored) { }
		return result;
	}

	/** Return true, when error != 0 */
	public boolean hasError(){
		return getError() != 0;
	}

	/**Post file request as multipart
	 * @param path - url + query
	 * @param fieldName - post field name
	 * @param fileName - post field file name
	 * @param callback - progress listener
	 * **/
	public void uploadFile(String path, String filePath, String fieldName, String fileName, Callback callback) {
		clear();

		// This is a static switch, so it turns off redirects for every HttpURLConnection in the
		// process.
		HttpURLConnection.setFollowRedirects(false);
		HttpURLConnection connection = null;

		try {
			final URL url = new URL(path);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");

			final String boundary = "---------------------------boundary";
			final String tail = "\r\n--" + boundary + "--\r\n";
			final String contentType = "multipart/form-data; boundary=" + boundary;
			connection.setRequestProperty("Content-Type", contentType);
			connection.setDoOutput(true);

			// The opening delimiter must be "--" plus boundary, matching the closing delimiter in
			// tail.
			String hdr = "-----------------------------boundary\r\n";
			hdr += "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"\r\n";
			hdr += "Content-Type: application/octet-stream\r\n";
			hdr += "Content-Transfer-Encoding: binary\r\n";
			// The tail is counted here, so progress is measured against file plus tail and stays
			// just under 100 until the final call.
			final long fileLength = new File(filePath).length() + tail.length();

			String hdr2 = "Content-length: " + fileLength + "\r\n";
			hdr2 += "\r\n";

			// Fixed-length streaming needs the exact byte count. writeBytes writes one byte per
			// char, so fieldName and fileName must be single-byte text, and the body must stay
			// below Integer.MAX_VALUE bytes because of the int cast.
			final long dataLen = hdr.length() + hdr2.length() + fileLength;
			connection.setRequestProperty("Content-length", "" + dataLen);
			((HttpURLConnection)connection).setFixedLengthStreamingMode((int)dataLen);

			connection.connect();


			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			out.writeBytes(hdr);
			out.writeBytes(hdr2);
			out.flush();


			final int bufferSize = 1024;
			final byte[] buffer = new byte[bufferSize];
			int read = 0;
			int sum = 0;
			int percent;
			InputStream in = new BufferedInputStream(new FileInputStream(filePath));
			long lastProgressTimeOnChanged = System.currentTimeMillis();

			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				out.flush();
				sum += read;
				percent = (int) (100f / fileLength * sum);

				// With 1 KB chunks the same multiple of 5 can fire several times. The first
				// argument is the size of this chunk, not the running total.
				if(callback != null && (System.currentTimeMillis() - lastProgressTimeOnChanged > 500 ||  percent % 5 == 0)) {
					lastProgressTimeOnChanged = System.currentTimeMillis();
					callback.onCallback(read, percent); 
				}
				
				if(isCanceled()) {
					MyLog.log("upload file canceled. " + filePath);
					in.close();
					// A cancelled upload skips the tail and checkResponseForError(), leaving
					// mResponse empty and mLastError 0 from clear().
					return;
				}
				
			}
			in.close();
			out.writeBytes(tail);
			out.flush();
			out.close();

			//report completion
			if(callback != null)
				callback.onCallback(null, 100);

			final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line;
			StringBuilder builder = new StringBuilder();


			line = reader.readLine();
			while (line != null) {
				builder.append(line);

				line = reader.readLine();
				// Response lines are joined with '\r'.
				if(line != null)
					builder.append('\r');
			}


			mResponse = builder.toString();
		} catch(Exception e) {
			MyLog.log(e);
		}
		finally {
			if(connection != null)
				connection.disconnect();	
		}
		// If an exception left mResponse empty, this sets ERROR_EMPTY_RESPONSE.
		checkResponseForError();
	}

	public void uploadPhoto(String path, String imgPath, Callback callback) {
		uploadFile(path, imgPath, "photo", "image.jpg", callback);
	}

	/**Get current user id, loaded from settings if not set
	 * */
	public static String getUserId() {
		if(TextUtils.isEmpty(mSelfId))
			mSelfId = Sets.getString(setting_user_id, "");
		return mSelfId;
	}
	/**
	 * Set mSelfId and save its in default SharedPreferences
	 * @param userId
	 * 	Set userId
	 * */
	public static void setUserId (String userId) {
		mSelfId = userId;
		Sets.set(setting_user_id, userId);
	}


	public static String getRequest(String path, String... postfields)  {
		return NetUtils.postRequest(path, postfields);
	}


	/**
	 * Return current server unixtime<ul>
	 * <li>If server_time currently == 0 - get from server and save
	 * <li>When server_time currently !=0 - get quick from memory + seconds
	 * from system, after called last call getServerTime();
	 * */
	public static int getServerTime() {
		// Extrapolates from the cached server time using local seconds elapsed. For example,
		// server 1000 fetched at local 500 gives 1030 when local reads 530.
		if(server_time_ts != 0) //if  call before
			return (int)(server_time_ts +((int)(System.currentTimeMillis()/1000) - server_time_local_from));

		VkApi vkApi = new VkApi();
		vkApi.api("utils.getServerTime");
		if(vkApi.ok()) {
			try {
				server_time_local_from = (int)(System.currentTimeMillis()/1000);
				server_time_ts = vkApi.getResponseAsObject().getInt("response");
				return server_time_ts;
			} catch (JSONException ignored) {}
		}
		// Failures return 0 and cache nothing, so the next call asks the server again.
		return 0;
	}
	/** Get int permissions from setting
	 * see {@link VkApi#loadAppPermissions()}
	 * */
	public static int getPermissions() {
		if(permissions == 0)
			permissions = Sets.getInteger(PERMISSIONS_TAG, 0);
		return permissions;
	}


	/** this method reload access tokens permissions from server
	 * <br> @return (int)response*/
	public static int loadAppPermissions() {
		try {
			permissions = new VkApi().vkapi("account.getAppPermissions")
					.getResponseAsObject()
					.getInt("response");

			grantedScopes = null;
			Sets.set(PERMISSIONS_TAG, permissions);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return permissions;
	}

	/** return true, when currently PACKED permissions granted. A single permission always gets a unique number. 
	 * */
	public static boolean hasPermisson(String ...fields) {
		if(grantedScopes == null) {
			if(permissions == 0)
				getPermissions();

			// The parsed scope list is cached until permissions change through
			// loadAppPermissions(), savePermissionsInt() or clearProfile().
			grantedScopes = VKScope.parseVkPermissionsFromInteger(permissions);
		}


		// With no fields given, the result is true.
		for (String oneField : fields) {
			if(!grantedScopes.contains(oneField))
				return false;
		}

		return true;
	}

	/**
	 * Clear profile and clear object getter.
	 * */
	public static void clearProfile() {
		isTokenValidated = false;
		token = "";
		grantedScopes = null;
		permissions = 0;
		mSelfId = "";

		Sets.removeSetting("token");
		Sets.removeSetting("VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH");
		Sets.removeSetting(setting_user_id);
		Sets.removeSetting(PERMISSIONS_TAG);
	}

	/**
	 * Clear mJsonResponseCompiled and responce, error.
	 * */
	public void clear() {
		mJsonResponseCompiled = null;
		mCompiledResponseArray = null;
		mResponse = "";
		mLastError = 0;

		mRetryCount = 0;
	}

	public String getErrorDescription() {
		String errMsg = "";

		try {
			final JSONObject errObject = getResponseAsObject().getJSONObject("error");
			errMsg =  errObject.getString("error_msg");
		} catch (Exception ignored) {
			// Falls back to the code and the raw body when there is no error object or error_msg.
			errMsg = "Error code: " + getError() + "\n" + mResponse;
		}

		return errMsg;
	}


	/**Add message to send queue, and starting sending one by one.
	 * <p> Sending is serialized on LOCK_SEND
	 * */
	public static void sendMessage(VKSendMessage msg) {
		// Messages are added outside the lock, to a synchronized list. Whichever thread holds
		// LOCK_SEND drains the whole queue in insertion order, so a message may be sent and
		// reported from another caller's thread.
		mListToSend.add(msg);


		synchronized (LOCK_SEND) {
			while(!mListToSend.isEmpty()) {
				VKSendMessage message = mListToSend.remove(0);

				final ArrayList<String> fields = paramsAsList(
						"peer_id=" + message.peer_id,  //user_id alias peer_id
						"message=" + message.getText(),
						"random_id=" + message.guid
						);

				if(message.send_as_group_id != null)
					fields.add("group_id=" + message.send_as_group_id);

				if(!message.mForwardMessagesIds.isEmpty()) {
					// reply_to takes a single id. A comma-separated list is always forwarded
					// instead.
					if(message.is_reply_to && !message.mForwardMessagesIds.contains(","))
						fields.add("reply_to=" + message.mForwardMessagesIds);
					else
						fields.add("forward_messages=" + message.mForwardMessagesIds);
				}

				if(message.msg_attaches != null ) {
					String attachs = "";
					
					for (Map.Entry<String, MsgAttach> one: message.msg_attaches.entrySet()) {
						attachs += one.getValue().getId() + ",";
					}
					
					// A non-null attachment map must not be empty, since the last character is cut
					// off to drop the trailing comma.
					fields.add("attachment=" + attachs.substring(0, attachs.length()-1)); //remove "," from string
				}
				
				
				message.mVkApi.api("messages.send", fields);

				if(message.mVkApi.ok()) {
					try {
						// Stores the returned message id, or 0 when the response field is missing.
						message.id = message.mVkApi.getResponseAsObject().optInt("response", 0); //get message id
						message.canEdit = true;
					} catch (JSONException e) {
						MyLog.log(e);
					}

					message.send_state = VKSendMessage.SEND_STATE.SENDED;

				} else {
					message.send_state = VKSendMessage.SEND_STATE.ERROR;
				}	
				message.onMessageSended();
			}
		}
	}


	public void setCanceled() {
		cancel = true;
	}
	public boolean isCanceled() {
		return cancel;
	}
	
	public static boolean isAuthorized(){
		// True if a token is in memory or still stored in settings, even if it has not been
		// validated.
		return !token.isEmpty() || Sets.has("token");
	}
	
	/**Save app permissions and update inside getter*/
	public static void savePermissionsInt(int value) {
		Sets.set(PERMISSIONS_TAG, value);
		
		permissions = value; //update object field
		// Without this reset, hasPermisson() would keep answering from the old scope list.
		grantedScopes = null; //reset parsed scopes (for correct return in hasPermission method)
	}

	/** Remove token and delete the current profile from DB
	 * **/
	public static void setNotAuthorized() {
		token = "";
		Sets.removeSetting("token");
		DBHelper.getInstance().deleteProfile(getUserId());
	}
	
	public void setVersion(String version) {
		api_v = version;
	}
}
