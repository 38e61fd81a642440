/*
 * Shows a sign-up form, checks its fields on the device, and posts them over TLS to a server
 * address held in a string resource. It then shows either a success screen or the server's reply
 * as an error. onCreate restores any saved form state through initialize, builds the form in
 * setupScreen and starts a connectivity-checking thread. The create button starts
 * NewAccountUserTask: its background step builds a URL-encoded form body and returns the response
 * text or null, and onPostExecute picks which screen to show. The nextActivity value, from the
 * launching intent or saved state, decides whether back and cancel open Explore before finishing.
 */
package com.ixsano;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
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

/**
 * Activity holding the form state, the running upload task and the connectivity thread; the task
 * is an inner class so it can read resources and update these views.
 */
public class NewAccount extends Activity {

    private static final String TAG = "NewAccount";
    /**
     * Intent extra key for the caller's label; show() always puts it, possibly with a null value.
     */
    private static final String EXTRA_NEXTACTIVITY = "com.ixsano.newaccount.nextactivity";
    private static final String STATE_EMAIL = "com.ixsano.newaccount.state_email";
    private static final String STATE_NAME = "com.ixsano.newaccount.state_name";
    private static final String STATE_PASSWD = "com.ixsano.newaccount.state_passwd";
    private static final String STATE_VERPASSWD = "com.ixsano.newaccount.state_verpasswd";
    private static final String STATE_HINT = "com.ixsano.newaccount.state_hint";
    private static final String STATE_ACCEPT = "com.ixsano.newaccount.state_accept";
    private static final String STATE_ERROR = "com.ixsano.newaccount.state_error";
    /**
     * Holds the same key text as EXTRA_NEXTACTIVITY, so the saved-state bundle stores nextActivity
     * under that same name.
     */
    private static final String STATE_NEXTACTIVITY = "com.ixsano.newaccount.nextactivity";

    private Activity thisActivity;
    private UserTask<String, Void, String> mTask;
    private EditText email;
    /**
     * Each prev* field holds a value restored in initialize until setupScreen copies it into its
     * view and resets it to null, so it is applied once.
     */
    String prevemail = null;
    private EditText username;
    String prevname = null;
    private EditText password;
    String prevpasswd = null;
    private EditText verpassword;
    String prevverpasswd = null;
    private EditText mHint;
    String prevhint = null;
    private TextView mErrorMsg;
    private TextView mErrorMsgLabel;
    String preverror = null;
    /**
     * -1 means no radio selection to restore, the same value getCheckedRadioButtonId returns when
     * nothing is checked.
     */
    int prevaccept = -1;
    /**
     * Label of the screen that opened this one; any of the nine labels tested in the back and
     * cancel handlers makes them open Explore before finishing.
     */
    String nextActivity = null;
	/**
	 * Read from TelephonyManager just before the task starts and sent as task parameters 5 and 6;
	 * either may be null.
	 */
	String uid;
	String phoneNumber;

    private final Global myGlobal = new Global();
    /**
     * Background thread started in onCreate and interrupted in onDestroy while still alive.
     */
    private CheckConn cc = null;
    /**
     * Kept from onCreateOptionsMenu so onMenuItemSelected can pass the same menu to
     * performMenuOptions.
     */
    Menu thisMenu = null;
    private TextView header = null;
    private Button backButton = null;
    private Button loginButton = null;
    private Button cancelButton = null;
    private RadioGroup mRadioGroup = null;
    private Button privacyButton = null;
    private Button touButton = null;
    private Button returnsButton = null;
    private Button feedbackButton = null;
    /**
     * Switches between two children of the form footer; see hideProgress and showProgress.
     */
    ViewAnimator mSwitcher = null;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        thisActivity = this;
        // initialize must run before setupScreen, because setupScreen consumes the prev* values
        // that initialize fills.
        initialize(savedInstanceState);
        setupScreen();

        // start thread for internet connectivity
        if (cc != null) cc.interrupt();
        // Any earlier CheckConn is interrupted first so only one checking thread belongs to this
        // activity.
        cc = new CheckConn(thisActivity, true, TAG);
        cc.start();
    }

    private void setupScreen() {
    	setContentView(R.layout.newaccount);
    	ImageView geogadname = (ImageView) findViewById(R.id.geogadname);
		// Tapping the logo always opens Explore and closes this screen, whatever nextActivity
		// holds.
		geogadname.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Explore.show(thisActivity);
				finish();
			}
		});
    	backButton = (Button) findViewById(R.id.header_left_button);
    	backButton.setVisibility(View.VISIBLE);    	
    	backButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// Every listed label leads to Explore; a null or unlisted label skips it, so
    			// finish alone returns to the activity below in the back stack.
    			if (nextActivity != null) {
					if (nextActivity.equals("Account")) {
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

    	header = (TextView) findViewById(R.id.header_label);
        header.setVisibility(View.VISIBLE);
    	header.setText("Create New Account");

        mSwitcher = (ViewAnimator) findViewById(R.id.switcher_menu);
        // Animates the first child as well, so the initial hideProgress switch is visible.
        mSwitcher.setAnimateFirstView(true);
        
        loginButton = (Button) findViewById(R.id.login_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        email = (EditText) findViewById(R.id.login_email);
        username = (EditText) findViewById(R.id.login_username);
        password = (EditText) findViewById(R.id.login_password);
        verpassword = (EditText) findViewById(R.id.login_verpassword);
        mHint = (EditText) findViewById(R.id.login_hint);
        mErrorMsg = (TextView) findViewById(R.id.login_error);
        mErrorMsgLabel = (TextView) findViewById(R.id.login_error_label);
        mRadioGroup = (RadioGroup) findViewById(R.id.acceptgroup);
        privacyButton = (Button) findViewById(R.id.privacy_button);
        touButton = (Button) findViewById(R.id.tou_button);
        returnsButton = (Button) findViewById(R.id.returns_button);
        // Restored values are written only after the views are found; password fields are restored
        // as plain text from the bundle.
        if (prevemail != null) {
        	email.setText(prevemail);
        	prevemail = null;
        }
        if (prevname != null) {
        	username.setText(prevname);
        	prevname = null;
        }
        if (prevpasswd != null) {
        	password.setText(prevpasswd);
        	prevpasswd = null;
        }
        if (prevverpasswd != null) {
        	verpassword.setText(prevverpasswd);
        	prevverpasswd = null;
        }
        if (prevhint != null) {
        	mHint.setText(prevhint);
        	prevhint = null;
        }
        // check takes the saved view id, so it only selects a button when the same layout ids are
        // in use.
        if (prevaccept > -1) {
        	mRadioGroup.check(prevaccept);
        	prevaccept = -1;
        }
        // An error visible when state was saved is shown again, which also scrolls to the top.
        if (preverror != null) {
        	showError(preverror);
        	preverror = null;
        }
        
        // Focus moves down through the form in order, and cancel wraps back to the error label, so
        // D-pad navigation cycles.
        mErrorMsgLabel.setNextFocusDownId(R.id.login_email);
        email.setNextFocusDownId(R.id.login_username);
        username.setNextFocusDownId(R.id.login_password);
        password.setNextFocusDownId(R.id.login_verpassword);
        verpassword.setNextFocusDownId(R.id.login_hint);
        mHint.setNextFocusDownId(R.id.acceptgroup);
        mRadioGroup.setNextFocusDownId(R.id.login_button);
        loginButton.setNextFocusDownId(R.id.cancel_button);
        cancelButton.setNextFocusDownId(R.id.login_error_label);
        
        // The privacy, terms and returns buttons each open GetBrowser with a URL from a string
        // resource passed under "URLString".
        privacyButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
          	    Intent i = new Intent(thisActivity, GetBrowser.class);
          	    i.putExtra("URLString", getString(R.string.privacyIxsanoURL));
          	    startActivity(i);
        	}
        });
        
        touButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
          	    Intent i = new Intent(thisActivity, GetBrowser.class);
          	    i.putExtra("URLString", getString(R.string.touIxsanoURL));
          	    startActivity(i);
        	}
        });
        
        returnsButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
          	    Intent i = new Intent(thisActivity, GetBrowser.class);
          	    i.putExtra("URLString", getString(R.string.returnsIxsanoURL));
          	    startActivity(i);
        	}
        });
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (nextActivity != null) {
					if (nextActivity.equals("Account")) {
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
        
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// All values are trimmed, and these trimmed strings are what the task sends.
            	String namestr = username.getText().toString().trim();
            	String passwdstr = password.getText().toString().trim();
            	String verpasswdstr = verpassword.getText().toString().trim();
            	String hintstr = mHint.getText().toString().trim();
            	String emailstr = email.getText().toString().trim();
            	int acceptId = mRadioGroup.getCheckedRadioButtonId();
            	// Every failed check appends one line, so the user sees all problems at once
            	// rather than only the first.
            	StringBuffer errorMsg = new StringBuffer();
            	boolean test;
            	if (emailstr == null || emailstr.length() < 1) {
            		errorMsg.append("Enter your email address.\n");
            	}
            	// matches needs the whole trimmed string to fit the pattern from the string
            	// resource.
            	test = emailstr.matches(getString(R.string.valid_email_check));
            	if (test == false) {
            		errorMsg.append("Enter a valid email address.\n");
            	}
            	if (namestr == null || namestr.length() < 1) {
            		errorMsg.append("Enter your user name.\n");
            	}
            	test = namestr.matches(getString(R.string.valid_name_check));
            	if (test == false) {
            		errorMsg.append("Your user name includes invalid characters.\n");
            	}
            	if (passwdstr == null || passwdstr.length() < 1) {
            		errorMsg.append("Enter your password.\n");
            	} 
            	// An empty password adds both this message and the one above; "abcd" adds only
            	// this one, and "abcde" passes.
            	if (passwdstr.length() < 5) {
            		errorMsg.append("Your passowrd must have 5 or more charcters.\n");
            	}
            	if (verpasswdstr == null || verpasswdstr.length() < 1) {
            		errorMsg.append("Verify your password.\n");
            	}
            	if (hintstr == null || hintstr.length() < 1) {
            		errorMsg.append("Enter your password hint.\n");
            	}
            	// The comparison ignores case, so hint "Secret1" with password "secret1" is
            	// rejected.
            	if (hintstr.equalsIgnoreCase(passwdstr)) {
            		errorMsg.append("Your password and password hint must be different.\n");
            	}
            	// Only the R.id.accept button counts; no selection (-1) or any other button adds
            	// the message.
            	if (acceptId < -1 || acceptId != R.id.accept) {
            		errorMsg.append("Indicate that you accept Ixsano\'s policies.\n");
            	}
                // Any message makes the length greater than 1; the substring drops the last two
                // characters, so "Verify your password.\n" is shown as "Verify your password".
                if (errorMsg.length() > 1) {
                	 showError(errorMsg.substring(0, errorMsg.length() - 2));
                	 mErrorMsgLabel.requestFocus();
                } else {
                	// Progress is shown before reading phone data and starting the task, so the
                	// footer switches at once.
                	showProgress();
                    TelephonyManager mTM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
           		    // The number may come back null or empty; doInBackground skips null or blank
           		    // parameters rather than sending them.
           		    phoneNumber = mTM.getLine1Number(); // Requires READ_PHONE_STATE permission.
        		    uid = mTM.getDeviceId();
                	// Parameter order must match the indices read in doInBackground: email, name,
                	// password, verify, hint, device id, phone, device type.
                	mTask = new NewAccountUserTask().execute(emailstr, namestr, passwdstr, verpasswdstr, hintstr, uid, phoneNumber, "Android");
                }
            }
        });

        // Leaves the switcher on child 1 after inflation, which starts on child 0.
        hideProgress();
    }

    /**
     * Used when the task returns null, which covers a missing URL, a non-200 status and any caught
     * exception.
     */
    private void onError() {
        hideProgress();
        showError(getString(R.string.networkerror));
    }

    /**
     * Shows the message, then moves focus to its label and scrolls to the top so the message is in
     * view after a long form.
     */
    private void showError(String error) {
        mErrorMsg.setText(error);
        mErrorMsgLabel.setVisibility(View.VISIBLE);
        mErrorMsg.setVisibility(View.VISIBLE);
        mErrorMsgLabel.requestFocus();
        ScrollView mScrollBlock = (ScrollView) thisActivity.findViewById(R.id.scroll_block);
        mScrollBlock.fullScroll(View.FOCUS_UP);
    }

    private void hideProgress() {
        // Moves to child 1 only from child 0, so repeated calls do not cycle the switcher.
        if (mSwitcher.getDisplayedChild() < 1) mSwitcher.showNext();
    }

    private void showProgress() {
        // From child 1 or later, showNext advances and wraps past the last child, so with two
        // children this returns to child 0.
        if (mSwitcher.getDisplayedChild() > 0) mSwitcher.showNext();
    }


    /**
     * Replaces the whole form layout; the form views held in fields are no longer on screen, and
     * back follows the same nextActivity rules as the form.
     */
    public void showNewAccountSuccess() {
    	setContentView(R.layout.newaccountsuccess);

    	ImageView geogadname = (ImageView) findViewById(R.id.geogadname);
		geogadname.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Explore.show(thisActivity);
				finish();
			}
		});
    	backButton = (Button) findViewById(R.id.header_left_button);
    	backButton.setVisibility(View.VISIBLE);    	
    	backButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			if (nextActivity != null) {
					if (nextActivity.equals("Account")) {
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

    	header = (TextView) findViewById(R.id.header_label);
        header.setVisibility(View.VISIBLE);
    	header.setText("Success");

        // Opens GetBrowser on the feedback URL from a string resource, as the policy buttons do.
        feedbackButton = (Button) findViewById(R.id.feedback_button);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
          	    Intent i = new Intent(thisActivity, GetBrowser.class);
          	    i.putExtra("URLString", getString(R.string.feedbackIxsanoURL));
          	    startActivity(i);
        	}
        });
   }
    

    /**
     * Saved state takes priority over the intent, so after recreation nextActivity comes from the
     * bundle even though the intent still carries it.
     */
    private void initialize(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
        	prevemail = savedInstanceState.getString(STATE_EMAIL);
        	prevname = savedInstanceState.getString(STATE_NAME);
        	prevpasswd = savedInstanceState.getString(STATE_PASSWD);
        	prevverpasswd = savedInstanceState.getString(STATE_VERPASSWD);
        	prevhint = savedInstanceState.getString(STATE_HINT);
        	prevaccept = savedInstanceState.getInt(STATE_ACCEPT);
        	preverror = savedInstanceState.getString(STATE_ERROR);
        	nextActivity = savedInstanceState.getString(STATE_NEXTACTIVITY);
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
            	// If the key is present with a null value, as show(context) puts it, nextActivity
            	// stays null.
            	nextActivity = extras.containsKey(EXTRA_NEXTACTIVITY) ? extras.getString(EXTRA_NEXTACTIVITY) : null;
            }
        }
    }
       
    /**
     * Saves every field, including both passwords, plus the checked radio id, any visible error
     * and nextActivity, for initialize to read back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String temp;
        temp = email.getText().toString();
        if (temp != null) outState.putString(STATE_EMAIL, temp);
        temp = username.getText().toString();
        if (temp != null) outState.putString(STATE_NAME, temp);
        temp = password.getText().toString();
        if (temp != null) outState.putString(STATE_PASSWD, temp);
        temp = verpassword.getText().toString();
        if (temp != null) outState.putString(STATE_VERPASSWD, temp);
        temp = mHint.getText().toString();
        if (temp != null) outState.putString(STATE_HINT, temp);
        outState.putInt(STATE_ACCEPT, mRadioGroup.getCheckedRadioButtonId());
        temp = mErrorMsg.getText().toString();
        // Error text is saved only while visible, so a hidden leftover message is not reshown.
        if (temp != null && mErrorMsg.getVisibility() == View.VISIBLE) outState.putString(STATE_ERROR, temp);
        outState.putString(STATE_NEXTACTIVITY, nextActivity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the checking thread and cancels a running upload so neither outlives the activity.
        if (cc != null && cc.isAlive()) cc.interrupt();
       if (mTask != null) {
            if (mTask.getStatus() == UserTask.Status.RUNNING) mTask.cancel(true);
        }
    }

    /**
     * Launches the form with no caller label, so back and cancel only finish.
     */
    static void show(Activity context) {
    	show(context, null);
    }
    
    static void show(Activity context, String thisNextActivity) {
        Intent intent = new Intent(context, NewAccount.class);
        // The label goes under EXTRA_NEXTACTIVITY for initialize to read.
        intent.putExtra(EXTRA_NEXTACTIVITY, thisNextActivity);
        context.startActivity(intent);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu items come from Global; the menu is kept for onMenuItemSelected.
		myGlobal.populateMenu(NewAccount.this, menu);
		thisMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Global handles the item first; the login-info item also closes this screen.
		myGlobal.performMenuOptions(NewAccount.this, thisMenu, item);
		switch (item.getItemId()) {
		case R.id.menu_login_info:
			thisActivity.finish();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

    
    /**
     * Runs the account request off the UI thread; it returns the server's body text, or null for
     * any failure.
     */
    private class NewAccountUserTask extends UserTask<String, Void, String> {
        @Override
        public String doInBackground(String... params) {
        	StringBuffer urlLink = new StringBuffer();
        	OutputStream outputStream = null;

        	// An empty URL resource ends the task with null, which the UI shows as a network
        	// error.
        	urlLink.append(getString(R.string.newaccountURL)); 
            if (urlLink.length() == 0) {
                return null;
            }
            
            /********** wrap in SSL ***********/
    		try {
    			// Both the key store and the trust store come from the same raw resource; each
    			// needs a fresh stream because load reads it, and finally closes it even when load
    			// fails.
    			KeyStore keyStore = KeyStore.getInstance("bks");
    			KeyStore trustStore = KeyStore.getInstance("bks");
    			InputStream instream = getResources().openRawResource(R.raw.mobile_bks);
    			try {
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
    	        // Platform default algorithms; the key manager uses the same password as the store
    	        // to unlock its keys.
    	        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    	        kmf.init(keyStore, "ixsano".toCharArray());
    	        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    	        tmf.init(trustStore);
    	        SSLContext sslContext = SSLContext.getInstance("TLS");
    	        // A null random source makes SSLContext use its default SecureRandom.
    	        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        	    // The resource URL must use https for this cast to succeed.
        	    HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(urlLink.toString()).openConnection();
        	    // The custom socket factory applies only to this connection, not to the
        	    // process-wide default.
        	    urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
        	    urlConnection.setRequestMethod("POST");
        	    urlConnection.setDoInput(true);
        	    urlConnection.setDoOutput(true);
        	    urlConnection.setUseCaches(false);
        	    urlConnection.setRequestProperty("Content-Type",  "application/x-www-form-urlencoded");

                String temp;
                // Each non-blank field adds "name=value&" with UTF-8 URL encoding, e.g.
                // "loginEmail=a%40b.com&loginName=bob&"; a null or blank field is left out
                // entirely.
                StringBuffer urlParams = new StringBuffer();
                if (params[0] != null) {
                	temp = params[0].trim();
                	if (temp != null && temp.length() > 0) urlParams.append("loginEmail=" + URLEncoder.encode(temp, "utf-8") + "&");
                }
                if (params[1] != null) {
                	temp = params[1].trim();
                	if (temp != null && temp.length() > 0) urlParams.append("loginName=" + URLEncoder.encode(temp, "utf-8") + "&");
                }
                if (params[2] != null) {
                	temp = params[2].trim();
                	if (temp != null && temp.length() > 0) urlParams.append("loginPasswd=" + URLEncoder.encode(temp, "utf-8") + "&");
                }
                if (params[3] != null) {
                	temp = params[3].trim();
                	if (temp != null && temp.length() > 0) urlParams.append("loginVerPasswd=" + URLEncoder.encode(temp, "utf-8") + "&");
                }
                if (params[4] != null) {
                    	temp = params[4].trim();
                    	if (temp != null && temp.length() > 0) urlParams.append("loginHint=" + URLEncoder.encode(temp, "utf-8") + "&");
                }  
                if (params[5] != null) {
                    	temp = params[5].trim();
                    	if (temp != null && temp.length() > 0) urlParams.append("loginUID=" + URLEncoder.encode(temp, "utf-8") + "&");
                }
                if (params[6] != null) {
                    	temp = params[6].trim();
                    	if (temp != null && temp.length() > 0) urlParams.append("loginPhoneNumber=" + URLEncoder.encode(temp, "utf-8") + "&");
                }
                // The device field is always last and has no trailing "&", so the body never ends
                // in a separator; params[7] must not be null.
                urlParams.append("loginDevice=" + URLEncoder.encode(params[7].trim(), "utf-8"));
                
        	    try  {
        	    	// Writing the body here sends the POST; the finally block closes the stream
        	    	// even if the write fails.
        	    	outputStream = urlConnection.getOutputStream();
        	    	byte[] parameterAsBytes = urlParams.toString().getBytes("utf-8");
        	    	outputStream.write(parameterAsBytes);
        	    	outputStream.flush();
        	    	
        	    } finally {
        	    	if (outputStream != null) outputStream.close();
        	    }

            	int responseCode;
    	        InputStream inputStream = null;
    	        StringBuffer data = new StringBuffer();
    	        try {
    	        	// getResponseCode waits for the server's reply before any body is read.
    	        	responseCode = urlConnection.getResponseCode();
    	            if (responseCode == HttpsURLConnection.HTTP_OK) {
    	                inputStream = urlConnection.getInputStream();
    	                if (inputStream != null) {
    	                    // Lines are joined with no separator and decoded with the platform
    	                    // default charset, so a reply of "Success" then "Verify" on two lines
    	                    // becomes "SuccessVerify".
    	                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
    	                    String line;
    	                    while ((line = reader.readLine()) != null) data.append(line);
    	                }
    	            } else {
    	                // Any status other than 200 returns null, shown as a network error.
    	                return null;
    	            }
    	        } finally {
    	            if (inputStream != null) inputStream.close();
    	        }
    	        // On 200 the possibly empty body text is returned, and onPostExecute decides
    	        // whether it means success.
    	        return data.toString();
            	
            } catch (KeyStoreException e) {
				// Each checked exception is reported through Global with its type and message,
				// then control falls through to return null.
				myGlobal.reportError2Ixsano(thisActivity, "Problem in Android.NewAccount: KeyStoreException = " + e.getMessage());
			} catch (CertificateException e) {
				myGlobal.reportError2Ixsano(thisActivity, "Problem in Android.NewAccount: CertificateException = " + e.getMessage());
			} catch (NoSuchAlgorithmException e) {
				myGlobal.reportError2Ixsano(thisActivity, "Problem in Android.NewAccount: NoSuchAlgorithmException = " + e.getMessage());
			} catch (UnrecoverableKeyException e) {
				myGlobal.reportError2Ixsano(thisActivity, "Problem in Android.NewAccount: UnrecoverableKeyException = " + e.getMessage());
			} catch (KeyManagementException e) {
				myGlobal.reportError2Ixsano(thisActivity, "Problem in Android.NewAccount: KeyManagementException = " + e.getMessage());
			} catch (IOException e) {
				myGlobal.reportError2Ixsano(thisActivity, "Problem in Android.NewAccount: IOException = " + e.getMessage());
			}
        	return null;
        }

        @Override
        public void onPostExecute(String data) {
            // Runs on the UI thread; a null result means the request failed before a usable reply
            // arrived.
            if (data == null) {
                onError();
            } else if (data.equals("Success Verify")) {
            	// Only this exact text counts as success; any other reply, including an empty one,
            	// is shown as the error message.
            	showNewAccountSuccess();
            } else {
                showError(data);
            }
            // Runs after each branch so the footer leaves the progress child again.
            hideProgress();
        }
    }
    }
