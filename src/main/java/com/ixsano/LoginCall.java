/*
 * Runs a login screen. It checks that the user name and password fields are filled, sends them
 * with device details as a form POST over a TLS connection built from a bundled keystore, and
 * reads the JSON reply. A reply with a nickname stores settings and the login record, shows a
 * toast, and after three seconds starts the activity named by nextActivity and finishes. Any other
 * reply shows the server's error and hint. The prev* fields carry text from onSaveInstanceState
 * through initialize to setupScreen, so initialize must run first. Back and cancel finish the
 * screen, opening Explore first when nextActivity is one of the listed names.
 */
package com.ixsano;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginCall extends Activity {
	@SuppressWarnings("unused")
	private static final String TAG = "LoginCall";

	/*
	 * Used to save the Activity's state 
	 */
	private static final String STATE_NAME = "com.ixsano.logincall.state_name";
	private static final String STATE_PASSWD = "com.ixsano.logincall.state_passwd";
	private static final String STATE_ERROR = "com.ixsano.logincall.state_error";
	private static final String STATE_HINT = "com.ixsano.logincall.state_hint";

	/**
	 * The launch extra and the saved-state key share one string. They live in different bundles:
	 * the intent extras and the saved state.
	 */
	private static final String EXTRA_NEXTACTIVITY = "com.ixsano.logincall.nextactivity";
	private static final String STATE_NEXTACTIVITY = "com.ixsano.logincall.nextactivity";
	
	/**
	 * Values restored from saved state. setupScreen applies each one to its view once and then
	 * clears it, so a later setupScreen call does not apply them again.
	 */
	String prevname = null;
	String prevpasswd = null;
	String preverror = null;
	String prevhint = null;
	
	/**
	 * Read from TelephonyManager on each login click and passed to the task as params 2 and 3.
	 */
	String phoneNumber, uid;
	
	/**
	 * When null, no activity is started after login, and back and cancel only finish.
	 */
	String nextActivity = null;

	private final Global myGlobal = new Global();
	private CheckConn cc = null;
	Menu thisMenu = null;
	
	private EditText username;
	private EditText password;
	private TextView mErrorMsg;
	private TextView mErrorMsgLabel;
	private TextView mHint;
	private TextView mHintLabel;
	private TextView header = null;
	private Button backButton = null;
	private Button loginButton = null;
	private Button cancelButton = null;
	private Button newaccountButton = null;
	/**
	 * Cached user agent. It is fetched from myGlobal on the first login click and reused on later
	 * clicks.
	 */
	String device = null;
	
    /** A task that performs the asynchronous call to the server. */
	private UserTask<String, Void, String> mTask;
	private Activity thisActivity;

	/**
	 * Switched by index. hideProgress moves off child 0, and showProgress moves on from any later
	 * child.
	 */
	ViewAnimator mSwitcher = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	thisActivity = this;
    	// initialize must run before setupScreen, which reads the prev* fields and nextActivity
    	// that it fills.
    	initialize(savedInstanceState);
    	
    	// Set up the view
    	setupScreen();
    	
    	if(cc != null){// Thread running,
    		cc.interrupt();
    	}
    	
    	// Start thread to check for Internet connection
    	cc = new CheckConn(thisActivity, true, TAG);
    	cc.start();
	}
	
	private void setupScreen(){
    	setContentView(R.layout.login);
    	
    	ImageView geogadname = (ImageView)findViewById(R.id.geogadname);
    	// Tapping the logo always opens Explore and finishes, whatever nextActivity holds.
    	geogadname.setOnClickListener(new View.OnClickListener(){
 			public void onClick(View v){
				Explore.show(thisActivity);
				finish();
			}
    	});
    	
    	backButton = (Button)findViewById(R.id.header_left_button);
    	backButton.setVisibility(View.VISIBLE);
    	backButton.setOnClickListener(new View.OnClickListener(){
    		
    		public void onClick(View v){
				// Go to appropriate activity
				if(nextActivity != null){
					if(nextActivity.equals("Account")){
						Explore.show(thisActivity);
					} else if (nextActivity.equals("MyTS")) {
						Explore.show(thisActivity);
					} else if (nextActivity.equals("MyT")) {
						Explore.show(thisActivity);
					} else if (nextActivity.equals("MyCT")) {
						Explore.show(thisActivity);
					} else if (nextActivity.equals("MyFaveTS")) {
						Explore.show(thisActivity);
					} else if (nextActivity.equals("MyFaveT")) {
						Explore.show(thisActivity);
					} else if (nextActivity.equals("MyFaveCT")) {
						Explore.show(thisActivity);
					} else if (nextActivity.equals("Uploads")) {
						Explore.show(thisActivity);
					} else if (nextActivity.equals("GetVideoFile")) {
						Explore.show(thisActivity);
					}
				}

				finish();
    		}
    	});
    	header = (TextView)findViewById(R.id.header_label);
    	header.setVisibility(View.VISIBLE);
    	header.setText("Login");

    	mSwitcher = (ViewAnimator)findViewById(R.id.switcher_menu);
        mSwitcher.setAnimateFirstView(true);

    	loginButton = (Button) findViewById(R.id.login_button);
    	cancelButton = (Button) findViewById(R.id.cancel_button);
    	newaccountButton = (Button) findViewById(R.id.newaccount_button);
        username = (EditText)findViewById(R.id.login_username);
        password = (EditText)findViewById(R.id.login_password);
        mErrorMsg = (TextView)findViewById(R.id.login_error);
        mHint = (TextView)findViewById(R.id.login_hint);
        mErrorMsgLabel = (TextView)findViewById(R.id.login_error_label);
        mHintLabel = (TextView)findViewById(R.id.login_hint_label);
       
        // Sets the focus order: username, password, login, cancel, new account, then back to
        // username.
        username.setNextFocusDownId(R.id.login_password);
        password.setNextFocusDownId(R.id.login_button);
        loginButton.setNextFocusDownId(R.id.cancel_button);
        cancelButton.setNextFocusDownId(R.id.newaccount_button);
        newaccountButton.setNextFocusDownId(R.id.login_username);
        
		// Each restored value is applied once and then cleared.
		if(prevname != null){
			username.setText(prevname);
			prevname = null;
		}

        if(prevpasswd != null){
			password.setText(prevpasswd);
			prevpasswd = null;
		}

        if(preverror != null){
			showError(preverror);
			preverror = null;
		}

        if(prevhint != null){
			showHint(prevhint);
			prevhint = null;
		}
		
        cancelButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Go to appropriate activity
				if(nextActivity != null){
					if(nextActivity.equals("Account")){
						Explore.show(thisActivity);
					} else if (nextActivity.equals("MyTS")) {
						Explore.show(thisActivity);
					} else if (nextActivity.equals("MyT")) {
						Explore.show(thisActivity);
					} else if (nextActivity.equals("MyCT")) {
						Explore.show(thisActivity);
					} else if (nextActivity.equals("MyFaveTS")) {
						Explore.show(thisActivity);
					} else if (nextActivity.equals("MyFaveT")) {
						Explore.show(thisActivity);
					} else if (nextActivity.equals("MyFaveCT")) {
						Explore.show(thisActivity);
					} else if (nextActivity.equals("Uploads")) {
						Explore.show(thisActivity);
					} else if (nextActivity.equals("GetVideoFile")) {
						Explore.show(thisActivity);
					}
				}
				
				finish();
			}
        });
        
        newaccountButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				NewAccount.show(thisActivity, nextActivity);
				finish();
			}
        });
        
        loginButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
		    	// first check that required fields have data,
		    	// then log in on the server - if error stay here
		        String name = username.getText().toString().trim();
		        String passwd = password.getText().toString().trim();

		        StringBuffer errorMsg = new StringBuffer();
		        // The text was trimmed above, so an empty or all-space field fails the length
		        // check.
		        if(name == null || name.length() < 1){
		        	errorMsg.append("Enter your user name or email.\n");
		        }
		        if(passwd == null || passwd.length() < 1){
		        	errorMsg.append("Enter your password.\n");
		        }

		        // Any appended message is longer than one character, so this holds whenever either
		        // field is empty. When both are empty, the error shows two lines.
		        if(errorMsg.length() > 1){
					showError(errorMsg.toString());
		        } else {
		        	// The switcher moves before the request starts. onPostExecute calls
		        	// hideProgress on every path it takes.
		        	showProgress();
		        	
		        	// Get uid & phonenumber from mobile
					TelephonyManager mTM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					// The task leaves out a null or blank phone number or device id instead of
					// sending an empty field.
					phoneNumber = mTM.getLine1Number();
					
					uid = mTM.getDeviceId(); // like IMEI for GSM - MEID or ESN for CDMA
					
					if(device == null){
						device = myGlobal.getUserAgent(thisActivity);
					}
					
					// The argument order must match the indices read in doInBackground: name,
					// password, uid, phone number, user agent.
					mTask = new LoginUserTask().execute(name, passwd, uid, phoneNumber, device);
		        }
			}
        });
		// Called last, so the screen opens with the switcher past child 0.
		hideProgress();
    }

    /**
     * Reached only when the task returns null, which happens when the login URL string is empty.
     */
    private void onError(){
		hideProgress();
		showError(getString(R.string.networkerror));
    }
    
	/**
	 * Sets the text on every call, but fades in the label and message only when they are not
	 * already visible, so repeated errors do not replay the animation.
	 */
	private void showError(String error){
		mErrorMsg.setText(error);
		if(mErrorMsgLabel.getVisibility() != View.VISIBLE){
			Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			mErrorMsgLabel.setVisibility(View.VISIBLE);
			mErrorMsgLabel.startAnimation(fadeIn);
		}
		if(mErrorMsg.getVisibility() != View.VISIBLE){
			Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			mErrorMsg.setVisibility(View.VISIBLE);
			mErrorMsg.startAnimation(fadeIn);
		}
		// Focusing the label and scrolling scroll_block to the top brings the error into view
		// after a tap lower on the screen.
		mErrorMsgLabel.requestFocus();
		ScrollView scrollView = (ScrollView)thisActivity.findViewById(R.id.scroll_block);
		scrollView.fullScroll(View.FOCUS_UP);
	}

	/*
	 * Hides error message
	 */
	private void hideError(){
    	// Each view fades out only if it is not already GONE, so repeated calls do not replay the
    	// animation.
    	if(mErrorMsgLabel.getVisibility() != View.GONE){
    		Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
    		mErrorMsgLabel.setVisibility(View.GONE);
    		mErrorMsgLabel.startAnimation(fadeOut);
    	}

    	if(mErrorMsg.getVisibility() != View.GONE){
    		Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
    		mErrorMsg.setVisibility(View.GONE);
    		mErrorMsg.startAnimation(fadeOut);
    	}
	}
	
	/*
	 * Shows hint message
	 */
	private void showHint(String hint){
    	mHint.setText(hint);
    	if(mHintLabel.getVisibility() != View.VISIBLE){
    		Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
    		mHintLabel.setVisibility(View.VISIBLE);
    		mHintLabel.startAnimation(fadeIn);
    	}

    	if(mHint.getVisibility() != View.VISIBLE){
    		Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
    		mHint.setVisibility(View.VISIBLE);
    		mHint.startAnimation(fadeIn);
    	}
	}
	
	/*
	 * Hides hint message
	 */
	private void hideHint(){
		if(mHintLabel.getVisibility() != View.GONE){
			Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			mHintLabel.setVisibility(View.GONE);
			mHintLabel.startAnimation(fadeOut);
		}
		
		if(mHint.getVisibility() != View.GONE){
			Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			mHint.setVisibility(View.GONE);
			mHint.startAnimation(fadeOut);
		}
	}

	private void hideProgress(){
		// Once the switcher is past child 0, calling this again does nothing.
		if(mSwitcher.getDisplayedChild() < 1){
			mSwitcher.showNext();
		}
	}

	private void showProgress(){
		// Advances only while a child after the first is shown.
		if(mSwitcher.getDisplayedChild() > 0){
			mSwitcher.showNext();
		}
	}

	/**
	 * doInBackground returns one of three things: the response body, null when the login URL is
	 * empty, or "Error" after a caught exception. onPostExecute turns each into screen state.
	 */
	private class LoginUserTask extends UserTask<String, Void, String> {
		/*
		 * url params:
		 * [0] = email address or user name
		 * [1] = password
		 * [2] = device uid
		 * [3] = phone number
		 * [4] = device user agent
		 */
		public String doInBackground(String... params) {

			HttpsURLConnection urlConnection = null;
			StringBuffer urlLink = new StringBuffer(getString(R.string.loginURL));
			
			// Don't call if blank
			if(urlLink.length() == 0){
				return null;
			}

			try{
		        // One raw BKS resource is loaded twice, once as the key store and once as the
		        // trust store, because each load consumes its stream.
		        KeyStore keyStore = KeyStore.getInstance("bks");
		        KeyStore trustStore = KeyStore.getInstance("bks");
	
		        // Get the raw resource, which contains the keystore
		        InputStream instream = getResources().openRawResource(R.raw.mobile_bks);
	
		        try {
		            // Initialize the keystore, providing the password of the keystore
		            keyStore.load(instream, "ixsano".toCharArray());
		        } finally {
		            instream.close();
		        }
	
		        instream = getResources().openRawResource(R.raw.mobile_bks);
		        try {
		            trustStore.load(instream, "ixsano".toCharArray());
		        } finally {
		            instream.close();
		        }
	
		        // Build an SSL context from the keystores
		        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		        kmf.init(keyStore, "ixsano".toCharArray());
		        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		        tmf.init(trustStore);
		        SSLContext sc = SSLContext.getInstance("TLS");
		        // With managers from both stores, the handshake can present the bundled client key
		        // and checks the server against the bundled certificates.
		        sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
	
				urlConnection = (HttpsURLConnection) new URL(urlLink.toString()).openConnection();
				// The connection takes its sockets from that context
				urlConnection.setSSLSocketFactory(sc.getSocketFactory());
	
			    urlConnection.setRequestMethod("POST");
			    urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
			    urlConnection.setUseCaches(false);
			    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");	// Type of data going up to server
				OutputStream os = null;  
	
			    StringBuffer urlParams = new StringBuffer();

		        // Fields 0 to 3 are sent only when non-null and not blank after trimming. Each
		        // pair can end with & because loginDevice is always appended last.
		        if(params[0] != null){
		        	String temp = params[0].trim();
		        	if(temp != null && temp.length() > 0){
		        		urlParams.append("loginEmail=" + URLEncoder.encode(temp, "utf-8") + "&");
		        	}
				}

		        if(params[1] != null){
		        	String temp = params[1].trim();
		        	if(temp != null && temp.length() > 0){
		        		urlParams.append("loginPasswd=" + URLEncoder.encode(temp, "utf-8") + "&");
		        	}
				}

		        if(params[2] != null){
		        	String temp = params[2].trim();
		        	if(temp != null && temp.length() > 0){
		        		urlParams.append("loginUID=" + URLEncoder.encode(temp, "utf-8") + "&");
		        	}
				}

		        if(params[3] != null){
		        	String temp = params[3].trim();
		        	if(temp != null && temp.length() > 0){
		        		urlParams.append("loginPhoneNumber=" + URLEncoder.encode(temp, "utf-8") + "&");
		        	}
				}

		        // Worked example: name "bob", password "a b" and no uid or phone give
		        // loginEmail=bob&loginPasswd=a+b&loginDevice=..., since URLEncoder turns a space
		        // into +.
		        urlParams.append("loginDevice=" + URLEncoder.encode(params[4].trim(), "utf-8"));
		        
				try{  
					os = urlConnection.getOutputStream();  
					// The body is sent as UTF-8 bytes, matching the encoding given to URLEncoder.
					byte[] parameterAsBytes = urlParams.toString().getBytes("utf-8");
					os.write(parameterAsBytes);
					os.flush();
				}	    
				finally{  
					if(os != null)  
						os.close();  
				}
	
				InputStream inputStream = null;
				StringBuffer data = new StringBuffer();

				try{
					inputStream = urlConnection.getInputStream();
					if (inputStream != null) {
						BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
	
						String string;
	
						// readLine drops line breaks, so a multi-line reply is joined into one
						// string.
						while ((string = reader.readLine()) != null) {
							data.append(string);
						}
					}
				}finally{
					if (inputStream != null) {
						inputStream.close();
					}
				}
				return data.toString();
			} catch (KeyStoreException e) {
				// Each caught failure is reported through myGlobal and then falls through to
				// return "Error".
				myGlobal.reportError2Ixsano(thisActivity, "Problem in Android." + TAG + ": KeyStoreException = " + e.getMessage());
			} catch (CertificateException e) {
				myGlobal.reportError2Ixsano(thisActivity, "Problem in Android." + TAG + ": CertificateException = " + e.getMessage());
			} catch (NoSuchAlgorithmException e) {
				myGlobal.reportError2Ixsano(thisActivity, "Problem in Android." + TAG + ": NoSuchAlgorithmException = " + e.getMessage());
		    } catch (UnrecoverableKeyException e) {
		    	myGlobal.reportError2Ixsano(thisActivity, "Problem in Android." + TAG + ": UnrecoverableKeyException = " + e.getMessage());
			} catch (KeyManagementException e) {
				myGlobal.reportError2Ixsano(thisActivity, "Problem in Android." + TAG + ": KeyManagementException = " + e.getMessage());
	        } catch (IOException e) {
	        	myGlobal.reportError2Ixsano(thisActivity, "Problem in Android." + TAG + ": IOException = " + e.getMessage());
			}

			// "Error" is not valid JSON, so onPostExecute catches a JSONException and shows
			// "Problem connecting to server." instead of the network error.
			return "Error";
		}

		public void onPostExecute(String data) {
			String name = null;
			String hint = null;
			String session = null;
			String error = null;
			int idnum = -1;

			// Only a null result, which comes from an empty login URL, reaches onError.
			if(data == null){
				onError();
			} else {
				try{
					JSONObject jsonObj = new JSONObject(data);

					// A missing key gives the fallback: null for the strings and -1 for
					// CustomerID.
					name = jsonObj.optString("Nickname", null);
					hint = jsonObj.optString("Hint", null);
					session = jsonObj.optString("Session", null);
					error = jsonObj.optString("errorMsg", null);
					idnum = jsonObj.optInt("CustomerID", -1);
					
					// A Nickname in the reply is the only sign of success; errorMsg and Hint are
					// used only when it is absent.
					if(name != null){ // Received response indicating successful login
						
						// Get settings preferences
				        String geoloctime = jsonObj.optString("GeoLocTime", "short");
				        myGlobal.setPrefGeoLocTime(thisActivity, geoloctime);
	
				        String lengthunit = jsonObj.optString("LengthUnit", "mi");
				        myGlobal.setPrefLengthUnit(thisActivity, lengthunit);
	
				        String videosize = jsonObj.optString("VideoRes", "low");
				        myGlobal.setPrefVideoRes(thisActivity, videosize);
	
				        String currLoc = jsonObj.optString("CurrLocAccess", "check");
				        myGlobal.setPrefCurrLocAccess(thisActivity, currLoc);

						// Store nickname & id number & session id
						setLoginInfo(idnum, name, session);
	
						// The login record is stored first, so it is saved before the delayed step
						// moves on.
						showLoginSuccess();
					} else {
						// Error and hint are each shown when present and hidden when absent, so
						// text from an earlier attempt does not linger.
						if(error != null){
							showError(error);
						} else {
							hideError();
						}
						if(hint != null){
							showHint(hint);
						} else {
							hideHint();
						}
					}
				} catch(JSONException e) {
					showError("Problem connecting to server.");
				}
			}
			// Runs after every branch, including onError and the JSON failure, so the switcher
			// always ends past child 0.
			hideProgress();
		}
	}
	
	/*
	 * Store login information in shared preferences.
	 */
	private void setLoginInfo(int custID, String nickname, String sessionID){
		// Mode 0 is Context.MODE_PRIVATE. Any other code that reads the login must use this file
		// name and these three keys, and commit writes the edits before returning.
		SharedPreferences settings = getSharedPreferences("IxsanoPrefsFile", 0);
		SharedPreferences.Editor editor = settings.edit();
	    
		editor.putInt("CustomerID", custID);
	    editor.putString("Nickname", nickname);
	    editor.putString("SessionID", sessionID);
	    
	    // Commit the edits!
	    editor.commit();
	}
	
	public void showLoginSuccess(){
		hideHint();
		// The error views are hidden at once, without the fade that hideError uses.
		mErrorMsgLabel.setVisibility(View.GONE);
		mErrorMsg.setVisibility(View.GONE);
		myGlobal.showShortToastCenter(thisActivity, R.string.login_success_message, R.drawable.ok);
		
		/* post a delayed runnable with a 3 second delay to launch appropriate Activity after message displays */
        Handler responsehandler = new Handler();
        // nextActivity must be a plain class name in the com.ixsano package, e.g. "Uploads" starts
        // com.ixsano.Uploads. The screen finishes whether or not one is started.
        Runnable responserunner = new Runnable(){
        	public void run() {
				if(nextActivity != null){
					// Use intent & full class name
					Intent newIntent = new Intent();
					newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					newIntent.setClassName("com.ixsano", "com.ixsano." + nextActivity);
					thisActivity.startActivity(newIntent);
				}
				finish();
        	}
        };
		// The 3000 ms delay lets the toast show before the next activity starts and this one
		// finishes.
		responsehandler.postDelayed(responserunner, 3000);
	}
	   
	private void initialize(Bundle savedInstanceState){
        // After a restart the saved bundle is used and the intent extras are not read. On first
        // entry, only nextActivity comes from the extras.
        if (savedInstanceState != null) {
            prevname = savedInstanceState.getString(STATE_NAME);
            prevpasswd = savedInstanceState.getString(STATE_PASSWD);
            preverror = savedInstanceState.getString(STATE_ERROR);
            prevhint = savedInstanceState.getString(STATE_HINT);
            nextActivity = savedInstanceState.getString(STATE_NEXTACTIVITY);
        } else {
        	// first entry
        	Bundle extras = getIntent().getExtras();
        	// Make sure extras aren't null
        	if(extras != null){
	            nextActivity = extras.containsKey(EXTRA_NEXTACTIVITY) ? extras.getString(EXTRA_NEXTACTIVITY) : null;
        	}
        }		
	}
	
    @Override
	protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	String temp;
    	
    	// Save current contents of EditText Boxes
    	temp = username.getText().toString();
    	// toString never returns null, so both field texts are saved, even when empty.
    	if(temp != null){
    		outState.putString(STATE_NAME, temp);
    	}

    	temp = password.getText().toString();
    	if(temp != null){
    		outState.putString(STATE_PASSWD, temp);
    	}
    	
    	// Save current error message and hint
    	if(mErrorMsg.getVisibility() == View.VISIBLE){
    		outState.putString(STATE_ERROR, mErrorMsg.getText().toString());
    	}
    	if(mHint.getVisibility() == View.VISIBLE){
    		outState.putString(STATE_HINT, mHint.getText().toString());
    	}
    	
    	// Saved even when null, in which case initialize restores null.
    	outState.putString(STATE_NEXTACTIVITY, nextActivity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts the connection-check thread if it is still alive, and requests cancellation
        // of a login that is still running.
        if(cc != null && cc.isAlive()){
			cc.interrupt();
		}

        if (mTask != null && mTask.getStatus() == UserTask.Status.RUNNING) {
            mTask.cancel(true);
        }
    }

    static void show(Activity context) {
		show(context, null);
	}

    static void show(Activity context, String thisNextActivity) {
		final Intent intent = new Intent(context, LoginCall.class);

		// The extra is put even when null; initialize then reads null from it.
		intent.putExtra(EXTRA_NEXTACTIVITY, thisNextActivity);

        context.startActivity(intent);
    }

	public boolean onCreateOptionsMenu(Menu menu) {
		myGlobal.populateMenu(this, menu);
		thisMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// myGlobal handles every item first; menu_login_info also finishes this screen.
		myGlobal.performMenuOptions(this, thisMenu, item);
		switch (item.getItemId()){
			case R.id.menu_login_info:
				thisActivity.finish();
				break;
		}
		return super.onMenuItemSelected(featureId, item);
	}


}
