/*
 * Runs the login screen: it lists saved accounts (a username plus a server) from the accounts
 * table, lets the user add, edit, delete or pick one, and then signs in with the typed password.
 * The accounts vector, the list adapter and the table are kept in step by organizeAccounts, which
 * rewrites the table from the vector and reloads both from one query, so a list position is also a
 * vector index. An online login first asks the server for its version, then runs LoginHandler, and
 * on servers at version 2.0 or above also runs TokenHandler before opening the main screen. When
 * the server cannot be reached and the preferences allow it, an offline login goes straight to the
 * main screen.
 */
package com.melbeno.forza;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melbeno.forza.adapter.AccountsCursorAdapter;
import com.melbeno.forza.database.AccountsTable;
import com.melbeno.forza.handler.LoginHandler;
import com.melbeno.forza.handler.ServerVersionHandler;
import com.melbeno.forza.handler.TokenHandler;
import com.melbeno.forza.model.Account;
import com.melbeno.forza.transport.OnTaskCompleted;
import com.melbeno.forza.transport.SyncRequest;
import com.melbeno.forza.util.DataHelper;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.StringHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.Calendar;
import java.util.Vector;

public class LoginMenu extends Activity implements OnTaskCompleted, ServerVersionHandler.ServerVersionHandlerInterface{
	
	/**
	 * Log tag passed to Log.d and SystemLog for messages from this screen.
	 */
	public static String TAG = "LoginMenu";

	/**
	 * Static so that stopDialogue, itself static, can reach the spinner; each path that replaces
	 * or ends a login dismisses it and sets it back to null first.
	 */
	public static ProgressDialog pDialog;
	private EditText mPasswordView;
	private TextView usernameTextView;
	private TextView versionTextView;
	private TextView copyrightTextView;
	private TextView notUserTextView;
	/**
	 * Tells the two successful onTaskCompleted calls apart: false while the password login runs,
	 * true while the token request runs, so the second success opens the main menu instead of
	 * asking for another token.
	 */
	private boolean isRequestingToken = false;

	
	private AccountsCursorAdapter  mAdapter;
	private ListView mListView;
	private LinearLayout signinFormLayout;
	private LinearLayout accountEditLayout;
	/**
	 * Mirror of the accounts table in query order, rebuilt by organizeAccounts; because the
	 * adapter shows the same cursor, list position n is vector index n.
	 */
	private Vector<Account> accounts;
	/**
	 * Index into accounts of the chosen account, or -1 when none is chosen; attemptLogin checks
	 * it, and the edit dialog reads it to prefill its fields.
	 */
	private int accountIndex;
	
	/**
	 * Each request is kept so that starting another of the same kind cancels the one still
	 * running.
	 */
	private SyncRequest loginRequest;
	private LoginHandler loginHandler;
	private SyncRequest versionRequest;
	private SyncRequest tokenRequest;

private void requestCallPermission() {
    requestPermissions(new String[] { Manifest.permission.CALL_PHONE }, 1);
}

private void requestContactPermission() {
    requestPermissions(new String[] { Manifest.permission.WRITE_CONTACTS }, 1);
}

/**
 * Asks at runtime for the camera permission; called only on Android 6.0 (M) and above, where
 * runtime requests exist.
 */
private void requestCameraPermission() {
    requestPermissions(new String[] { Manifest.permission.CAMERA }, 1);
}

	
	/**
	 * Builds the screen: wires the password, sign-in and new-account controls, loads saved
	 * accounts into both the list adapter and the accounts vector from one cursor, and preselects
	 * the account flagged as used last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		// Registers this activity as current, so the alerts that login code builds from
		// ForzaApp.getCurrentActivity() attach to it.
		ForzaApp.setCurrentActivity(this);
		
		PreferenceHelper tPreferenceHelper = new PreferenceHelper(this);
		String versionName = "";    
		try {
			// Shown in the version label; stays empty if the package lookup fails.
			versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) { e.printStackTrace();}

		// Grab the copyright textView and change the text to reflect the correct year.
		copyrightTextView = (TextView) findViewById(R.id.login_copyright_textView);
		// Keeps the first character of the layout's text and rebuilds the rest with the current
		// year taken from the calendar at runtime.
		char copyrightCharacter = copyrightTextView.getText().toString().charAt(0);
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		copyrightTextView.setText(copyrightCharacter + " " + currentYear + " All Covered");
		
		// Runs only while the flag is unset; it is set just below, so later launches skip the
		// permission request and the two fragment flags.
		if (!tPreferenceHelper.isUserPermissionsSet()) {
		    // Runtime permission requests exist only from Android 6.0 (M); older versions grant
		    // permissions at install time.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		        requestCameraPermission();
            } else {
                ForzaApp.isCameraEnabled();
            }


			tPreferenceHelper.setUserPermissionsSet(true);
			tPreferenceHelper.setEodFragmentShown(true);
			tPreferenceHelper.setJobQueueFragmentShown(true);
		}
		
		// Setup the login form.
		signinFormLayout = (LinearLayout) findViewById(R.id.signin_form);
		accountEditLayout = (LinearLayout) findViewById(R.id.account_select_form);
		accountEditLayout.setVisibility(View.GONE);
		
		// Password
		mPasswordView = (EditText) findViewById(R.id.login_password);
		mPasswordView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						// A hardware Enter key, or the keyboard's Done action (where keyEvent may
						// be null), submits the form; returning false leaves other actions to
						// their default handling.
						if (((keyEvent != null) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))
								|| (id == EditorInfo.IME_ACTION_DONE)) {
							attemptLogin();
							return true;
						}
						return false;
					}
				});
		
		//Sign In Button
		((Button) findViewById(R.id.login_sign_in_btn))
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});
		
		
		((Button) findViewById(R.id.login_new_account))
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				createNewAccount(true);
			}
		});
		
		
		versionTextView = (TextView) findViewById(R.id.login_version_textView);
		versionTextView.setText(versionName);

		usernameTextView = (TextView) findViewById(R.id.login_username);
		// Placeholder until the account flagged as used last, if there is one, replaces it further
		// down.
		usernameTextView.setText("Username");
		usernameTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the username toggles between the password form and the account list.
				// Opening the form clears the password and shows the "Not X?" link only when there
				// is more than one account to switch to.
				if (signinFormLayout.getVisibility() == View.GONE) {
					if (accounts.size() <= 1) {
						notUserTextView.setVisibility(View.INVISIBLE);
					} else {
						notUserTextView.setVisibility(View.VISIBLE);
						notUserTextView.setText("Not "+usernameTextView.getText().toString()+ "?");
					}
					
					signinFormLayout.setVisibility(View.VISIBLE);
					accountEditLayout.setVisibility(View.GONE);
					mPasswordView.setText("");
				} else {
					notUserTextView.setVisibility(View.INVISIBLE);
					signinFormLayout.setVisibility(View.GONE);
					accountEditLayout.setVisibility(View.VISIBLE);
					if (accounts.size() == 0) {
						// If there aren't any accounts in the database,
						// there's not much point in going straight to account selection mode.
						createNewAccount(true);
					}
				}
				
			}
		});
		
		// Set up the user interaction to manually select an account to login.
		{
			// Constructed before the static AccountsTable calls below; the instance itself is not
			// kept.
			new AccountsTable(this);
			// This one cursor feeds both the adapter and the accounts vector below, which is what
			// keeps list positions and vector indexes aligned.
			Cursor tCursor = AccountsTable.getAccountsList();
	
			mAdapter = new AccountsCursorAdapter(this, tCursor, 0, R.layout.item_login_user);
			
			mListView = (ListView) findViewById(R.id.login_users_list);
			mListView.setAdapter(mAdapter);
			
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					selectedAccount(position);
				}
			});
	
	
			// A long press offers to delete, edit or keep the pressed account.
			mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	
				@Override
				public boolean onItemLongClick(final AdapterView<?> adapterView, View view,
						final int position, long id) {
				
					AlertDialog.Builder tAlertB = new AlertDialog.Builder(LoginMenu.this);
					
					tAlertB.setTitle(R.string.title_remove_this_account);
					
					tAlertB.setPositiveButton(R.string.button_confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									
									//Grab the account index
									accountIndex = -1;
									
									// Finds the vector entry with the same username and server as
									// the pressed row; if several match, the last one wins.
									for (int index = 0; index < accounts.size(); index++) {
										if ((accounts.get(index).getUsername().equals(accounts.get(position).getUsername()))
												&& accounts.get(index).getServer().equals(accounts.get(position).getServer())) {
											accountIndex = index;
										}
									}
									// Delete the selected account from the list
									accounts.remove(accountIndex);
									// Rewrites the table without the removed account and reloads
									// the vector and the list.
									organizeAccounts();
									
									Toast.makeText(LoginMenu.this, R.string.msg_account_deleted, Toast.LENGTH_SHORT).show();
									usernameTextView.setText(R.string.title_username); // If that selected account is deleted...
									accountIndex = -1; // ...and no account is selected any more
								}
							});
					tAlertB.setNeutralButton(R.string.button_edit,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// createNewAccount(false) reads accountIndex to prefill its
									// dialog, so it must be set first.
									accountIndex = position; // edit the pressed account
									createNewAccount(false);
								}
							});
					tAlertB.setNegativeButton(R.string.button_cancel, null);
					tAlertB.show();
					return true;
				}
			});
		
			notUserTextView = (TextView) findViewById(R.id.login_menu_not_user);
			notUserTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					signinFormLayout.setVisibility(View.GONE);
					accountEditLayout.setVisibility(View.VISIBLE);
					notUserTextView.setVisibility(View.INVISIBLE);
				}
			});
			
			accounts = new Vector<Account>();
			
			// Builds one Account per row, reading columns by name, in the same order the adapter
			// shows them.
			if (tCursor.moveToFirst()) {
				do {
	
					String anAccountName = tCursor.getString(tCursor.getColumnIndex("Server"));
					String aUsername = tCursor.getString(tCursor.getColumnIndex("Username"));
					int aSelectedLast = tCursor.getInt(tCursor.getColumnIndex("UsedLast"));
					
					Account tempAccount = new Account(anAccountName, aUsername, aSelectedLast, accounts.size()-1);
					
					accounts.add(tempAccount);
				} while (tCursor.moveToNext());
			}
			
			// Select the account marked with the accountselectedLast as 1
			accountIndex = -1;
			// Picks the first account whose UsedLast flag is set; if none is, accountIndex stays
			// -1 and the label keeps its placeholder, so a sign-in attempt opens the account list
			// instead.
			for(int i = 0; i < accounts.size(); i++){
				if(accounts.get(i).getSelectedLast() == Account.SELECTED_TRUE) {
					accountIndex = i;
					usernameTextView.setText(accounts.get(i).getUsername());
					break;
				}
			}
			
			// The "Not X?" link is shown only when there is another account to switch to.
			if(accounts.size() > 1) {
				String notText = "Not "+usernameTextView.getText().toString()+ "?";
				notUserTextView.setText(notText);
				notUserTextView.setVisibility(View.VISIBLE);
			} else {
				notUserTextView.setVisibility(View.INVISIBLE);
			}
		}
		
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
		
	}
	
	/**
	 * Makes the account at list position position the chosen one: marks it used last, clears the
	 * flag on all others, saves that to the table, then returns to the password form with its
	 * username shown. Example: with three accounts and position 2, entries 0 and 1 get
	 * SELECTED_FALSE and entry 2 gets SELECTED_TRUE before organizeAccounts writes them.
	 */
	private void selectedAccount(int position) {

		//Grab the account index
		accountIndex = -1;
		for (int index = 0; index < accounts.size(); index++) {
			if ((accounts.get(index).getUsername().equals(accounts.get(position).getUsername()))
					&& accounts.get(index).getServer().equals(accounts.get(position).getServer())) {
				accountIndex = index;
			}
		}
	
	
		//Set the account flag for selected last to be 1
		accounts.get(accountIndex).setSelectedLast(Account.SELECTED_TRUE);
		// Set the rest to be zero
		for (int index = 0; index < accounts.size(); index++) {
			if (index == accountIndex) {
				continue;
			} else {
				accounts.get(index).setSelectedLast(Account.SELECTED_FALSE);
			}
		}
	
		// Save the accounts in the DB
		organizeAccounts();
		accountEditLayout.setVisibility(View.GONE);
		signinFormLayout.setVisibility(View.VISIBLE);
		usernameTextView.setText(accounts.get(accountIndex).getUsername());
		mPasswordView.setText("");
		if(accounts.size() > 1) {
			notUserTextView.setVisibility(View.VISIBLE);
			String notText = this.getResources().getString(R.string.msg_not);
			notUserTextView.setText(notText+" "+usernameTextView.getText().toString()+ "?");
			
		} else {
			notUserTextView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Shows a dialog with username and server fields. With newUser true it adds an account; with
	 * false it edits the one at accountIndex, prefilled with its values. On confirm the change is
	 * saved through organizeAccounts, and the entry is then looked up and chosen through
	 * selectedAccount.
	 */
	private void createNewAccount(final boolean newUser) {
		String dialogueTitle;
		String newAccountString = this.getResources().getString(
				R.string.title_new_account);
		if (newUser) {
			dialogueTitle = newAccountString;
		} else {
			String editAccountString = this.getResources().getString(
					R.string.title_edit_account);
			dialogueTitle = editAccountString;
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle(dialogueTitle);

		// set up edit texts
		final EditText inputUserEditText = new EditText(this);
		final EditText inputServerEditText = new EditText(this);

		inputUserEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		inputServerEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		inputServerEditText.setHint(R.string.login_type_in_url);
		inputUserEditText.setHint(R.string.login_type_in_username);

		if (!newUser) {
			String tempName = accounts.get(accountIndex).getUsername();
			String tempServer = accounts.get(accountIndex).getServer();
			inputUserEditText.setText(tempName);
			inputServerEditText.setText(tempServer);
		}
		
		// create a linear layout for the dialog
		LinearLayout lila1 = new LinearLayout(this);
		lila1.setOrientation(LinearLayout.VERTICAL); // Makes sure
														// elements are
														// vertical
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		lila1.setLayoutParams(params);
		// setPadding takes pixels, so this padding does not scale with screen density.
		lila1.setPadding(80, 80, 80, 80);
		lila1.addView(inputUserEditText); // add username
		lila1.addView(inputServerEditText); // add server

		alertDialogBuilder.setView(lila1);

		// set dialog message
		alertDialogBuilder
				.setPositiveButton(R.string.button_confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {

								// Both fields are required; an empty one cancels the change, and
								// with no accounts saved the view returns to the password form.
								if (TextUtils.isEmpty(inputServerEditText.getText().toString())
										|| TextUtils.isEmpty(inputUserEditText.getText().toString())) {
									Toast.makeText(LoginMenu.this, R.string.msg_invalid_username_or_address, Toast.LENGTH_SHORT).show();
									if (accounts.size() == 0) {
										// If there aren't any accounts,
										// force them to enter a valid one.
										signinFormLayout.setVisibility(View.VISIBLE);
										accountEditLayout.setVisibility(View.GONE);
									}

								} else {
									String newUserString = null;
									String newServerString = null;

									if (newUser) {
										// The duplicate check ignores case, so "Bob" on "host"
										// matches an existing "bob" on "HOST"; in that case
										// nothing is added and the handler returns early.
										if (isNotDuplicate(
												inputUserEditText.getText().toString(),
												inputServerEditText.getText().toString())) {
											newUserString = inputUserEditText.getText().toString().trim();
											newServerString = inputServerEditText.getText().toString().trim();
											
											// Added as not selected; selectedAccount below sets
											// the flag once the saved list has been reloaded.
											accounts.add(new Account(newServerString, newUserString, Account.SELECTED_FALSE, accounts.size() - 1));
										} else {
											Toast.makeText(LoginMenu.this, R.string.msg_account_deleted, Toast.LENGTH_SHORT).show();
											return;
										}
										
									} else {
										
										// Edit existing profile
										newUserString = inputUserEditText.getText().toString();
										newServerString = inputServerEditText.getText().toString();

										// Editing changes the entry in place, so it keeps its
										// position and its used-last flag.
										accounts.get(accountIndex).setServer(
												inputServerEditText.getText().toString());

										accounts.get(accountIndex).setUsername(
												inputUserEditText.getText().toString());
									}

									// Saving reloads the vector from the table, so the new or
									// edited entry is then found again by exact username and
									// server instead of being assumed to sit at a known index.
									organizeAccounts();
									// Determine account index.
									int accountIndex = -1;
									// accountIndex here is a local that shadows the field; the
									// field is updated inside selectedAccount.
									for (int index = 0; index < accounts.size(); index++) {
										if ((accounts.get(index)
												.getUsername()
												.equals(newUserString))
												&& accounts.get(index)
														.getServer()
														.equals(newServerString)) {
											accountIndex = index;
										}
									}
									// Set the newly selected user to be the one
									// on the display
									if (accountIndex == -1) {
										Log.d(TAG, "Error! Cannot match entered user with any element in vector!");
									} else {
										selectedAccount(accountIndex);
									}
								}
							}
						});

		// Cancelling with no accounts saved returns to the password form instead of leaving an
		// empty list on screen.
		alertDialogBuilder.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (accounts.size() == 0) {
							// If there aren't any accounts, force them to select
							// one.
							signinFormLayout.setVisibility(View.VISIBLE);
							accountEditLayout.setVisibility(View.GONE);
						}
					}
				});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}
	
	/**
	 * Returns false when any saved account has the same username and the same server, both
	 * compared ignoring case; an empty vector gives true.
	 */
	private boolean isNotDuplicate(String newAccountUsername, String newAccountServer) {
		boolean notDuplicate = true;
		for (int i = 0; i < accounts.size(); i++) {
			if (accounts.get(i).getUsername().equalsIgnoreCase(newAccountUsername)
					&& accounts.get(i).getServer().equalsIgnoreCase(newAccountServer)) {
				notDuplicate = false;
			}
		}
		return notDuplicate;
	}

	/**
	 * Replaces the whole table with the vector's contents, then rebuilds the vector and the
	 * adapter from a fresh query, so all three hold the same rows in the same order. An index held
	 * before the call should be looked up again afterwards, since the reloaded order comes from
	 * the query.
	 */
	private void organizeAccounts() {
		// Clear Table and save all
		AccountsTable.deleteAccountList();

		// Save the accounts
		
		AccountsTable.updateAccounts(accounts);
		accounts.clear();
		

		// This fresh cursor becomes the adapter's below; changeCursor also closes the previous
		// cursor.
		Cursor tCursor = AccountsTable.getAccountsList();
		
		if (tCursor.moveToFirst()) {
			do {				
				String anAccountName = tCursor.getString(tCursor.getColumnIndex("Server"));
				String aUsername = tCursor.getString(tCursor.getColumnIndex("Username"));
				int aSelectedLast = tCursor.getInt(tCursor.getColumnIndex("UsedLast"));
				Account tempAccount = new Account(anAccountName, aUsername, aSelectedLast, accounts.size()-1);
				accounts.add(tempAccount);
			} while (tCursor.moveToNext());
		}
		
		// Notify adapter
		mAdapter.changeCursor(tCursor);
		mAdapter.notifyDataSetChanged();
		
	}

	/**
	 * Attempts to sign in with the selected account.
	 * If the password is missing, the error is presented and no actual
	 * login attempt is made.
	 */
	public void attemptLogin() {
		PreferenceHelper tPreferenceHelper = new PreferenceHelper(this);

		// Reset errors.
		mPasswordView.setError(null);

		// Store values at the time of the login attempt.
		if (accountIndex < 0){
			// Prompt them to select an account.
			usernameTextView.performClick();
			// Reached when no account is chosen: with the password form showing, performClick runs
			// the username handler, which switches to the account list, or straight to the
			// new-account dialog when none exist.
			return;
		}
		String username = accounts.get(accountIndex).getUsername();
		String server = accounts.get(accountIndex).getServer();
		String password = mPasswordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password.
		if (TextUtils.isEmpty(password)) {
			// Only the password is checked here; the username and server come from the saved
			// account.
			mPasswordView.setError(getString(R.string.login_error_invalid_password));
			focusView = mPasswordView;
			cancel = true;
		} 

		if (cancel) {
			// There was an error; don't attempt login and focus the first
			// field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner as a dialogue
			if (pDialog != null) {
				pDialog.dismiss();
				pDialog = null;
			}
			// Any spinner from an earlier attempt was dismissed just above, so only one is shown.
			pDialog = new ProgressDialog(this);
			pDialog.setTitle(R.string.msg_please_wait);
			pDialog.setMessage(getResources().getString(R.string.msg_contacting_server));
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.show();
			

			// Split an optional port off the server address
			if (server.contains(":") && server.substring(server.lastIndexOf(":") + 1).matches("\\d*")) {

				// get length
				int length = server.length();

				// The enclosing check matched a last colon followed only by digits or by nothing.
				// Examples: "host:8080" gives server "host" and port "8080"; "host:" gives server
				// "host" and port "80".
				if (StringHelper.getLastCharacter(server).equals(":")) {
					// use port 80
					server = server.substring(0, server.lastIndexOf(":"));
					tPreferenceHelper.setPort("80");
				} else {
					// everything after the last ':' is the port
					String port = server.substring(server.lastIndexOf(":") + 1,
							length);

					// set the port
					tPreferenceHelper.setPort(port);
					server = server.substring(0, server.lastIndexOf(":"));
				}
			} else {
				tPreferenceHelper.setPort("");
			}
			
			// Set preferences
			tPreferenceHelper.setServer(server);
			// The server, port and credentials are saved before the network step, so they are in
			// place whichever path follows.
			tPreferenceHelper.setUserPassword(password);
			tPreferenceHelper.setUserName(username);

			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);

			// Online, the server version is requested first and onVersionReceived continues the
			// login. Offline, the main menu opens only if the preferences allow an offline login;
			// otherwise an alert explains why not.
			if(DataHelper.isInternetWorking()){
				ServerVersionHandler serverVersionHandler = new ServerVersionHandler(this, server, username, password);
				if(versionRequest != null){
					versionRequest.cancel(true);
					versionRequest = null;
				}
				// The handler is given this activity, which implements its onVersionReceived
				// callback; the request itself gets no OnTaskCompleted listener.
				versionRequest = new SyncRequest(serverVersionHandler, false, null);
				versionRequest.execute();
			} else {
				if(tPreferenceHelper.isOfflineLoginPossible()){
					transitionToMainMenu();
				} else{
					pDialog.dismiss();
					AlertDialog.Builder alert = new AlertDialog.Builder(ForzaApp.getCurrentActivity());
					alert.setTitle(R.string.msg_unable_to_login_offline);
					alert.setMessage(R.string.msg_only_previous_user_can_be_logged_into_offline);
					alert.setNeutralButton(R.string.button_ok, null);
					alert.show();
				}
			}
		}
	}

	/**
	 * Second step of an online login. On success it starts the password login, whose result
	 * arrives in onTaskCompleted; on failure it clears the spinner and falls back to offline login
	 * when allowed, otherwise it shows an alert.
	 */
	@Override
	public void onVersionReceived(boolean success, String server, String username, String password) {
		if(success){
			loginHandler = new LoginHandler(this, username, password, server);
			if(loginRequest != null) {
				loginRequest.cancel(true);
				loginRequest = null;
			}
			loginRequest = new SyncRequest(loginHandler, false, this);
			loginRequest.execute();
			// Marks the coming onTaskCompleted call as the password-login result, not the token
			// result.
			isRequestingToken = false;

		} else {
			if (pDialog != null) {
				pDialog.dismiss();
				pDialog = null;
			}
			PreferenceHelper tPreferenceHelper = new PreferenceHelper(this);
			if(tPreferenceHelper.isOfflineLoginPossible()) {
				Toast.makeText(this, "Unable to contact server. Performing Offline Login", Toast.LENGTH_LONG).show();
				transitionToMainMenu();
			} else {
				try {
					// Built on the current activity from ForzaApp; an exception while building or
					// showing the alert is logged, not thrown.
					AlertDialog.Builder alert = new AlertDialog.Builder(ForzaApp.getCurrentActivity());
					alert.setTitle("Unable to Login");
					alert.setMessage("Unable to Contact Server");
					alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alert.show();
				} catch (Exception e) {
					SystemLog.LogException(TAG, "Encountered exception when creating alert", e);
				}
			}
		}
	}

	
	/**
	 * Receives results from both the password login and the token request, told apart by
	 * isRequestingToken. A success on a server below version 2.0 ends the login; on 2.0 or above
	 * the first success starts the token request and the second success ends the login.
	 */
	@Override
	public void onTaskCompleted(boolean success) {
		if (success) {
			
			PreferenceHelper tPreferenceHelper = new PreferenceHelper(this);
			
			// Example: a stored version of 1.5 ends here after one login, while 2.0 goes on to a
			// token request.
			if(tPreferenceHelper.getServerVersion() < 2.0F) {
				// Server does not support authentication tokens.
				tPreferenceHelper.updateLastUserLoggedIn();
				transitionToMainMenu();
			}
			else if (isRequestingToken){
				// If the login was successful for getting the device token, we're good!
				isRequestingToken = false;
				tPreferenceHelper.updateLastUserLoggedIn();
				transitionToMainMenu();
			} else {
				// Request a Token
				isRequestingToken = true;
				TokenHandler tokenHandler = new TokenHandler(this);
				if(tokenRequest != null) {
					tokenRequest.cancel(true);
					tokenRequest = null;
				}
				tokenRequest = new SyncRequest(tokenHandler, false, this);
				tokenRequest.execute();
			}
		} else {
			if (pDialog != null) {
				pDialog.dismiss();
				pDialog = null;
			}
			PreferenceHelper tPreferenceHelper = new PreferenceHelper(this);
			// Offline login stands in only for a login the server left unanswered; one it refused
			// with a Code other than 0 stays refused.
			int loginCode = loginHandler.getReturnCode();
			// Example: a return code of 0 or -999, or an HTTP code of -999, counts as not refused
			// and may fall back to offline login; a return code of 3 with an HTTP code of 200
			// counts as refused and shows the alert.
			boolean refusedByServer = loginCode != 0 && loginCode != -999 && loginHandler.getHttpResponseCode() != -999;
			if(!refusedByServer && tPreferenceHelper.isOfflineLoginPossible()) {
				Toast.makeText(this, "Unable to contact server. Performing Offline Login", Toast.LENGTH_LONG).show();
				transitionToMainMenu();
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("Unable to Login");
				alert.setMessage("Incorrect password username combination, try again.");
				alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alert.show();
			}
			
		}
	}

	/**
	 * Ends the login: clears the spinner, records the logged-in state, opens the main screen with
	 * a slide animation and finishes this activity, so Back does not return to it.
	 */
	public void transitionToMainMenu() {

		if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
		
		//Notify Preferences that we're logged in
		PreferenceHelper tPreferenceHelper = new PreferenceHelper(this);
		tPreferenceHelper.setUserIsLoggedIn(true);
		
		// If the login was successful, perform Main Menu
		Intent goToNextActivity = new Intent(getBaseContext(), ForzaMain.class);
		startActivity(goToNextActivity);
		overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

		finish();
	}

	/**
	 * Lets other code dismiss the login spinner without a reference to this activity; exceptions
	 * from dismiss are logged, not thrown.
	 */
	public static void stopDialogue(){
		try {
			if (pDialog != null) {
				pDialog.dismiss();
				pDialog = null;
			}
		} catch (Exception e) {
			SystemLog.LogException(TAG, "Login Menu Dialogue error.", e);
		}
	}



	
	
}
