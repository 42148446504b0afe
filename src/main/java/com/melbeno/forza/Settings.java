/*
 * Shows the app's settings screen and tells the caller which preference keys changed while it was
 * open. The activity hosts SettingsFragment, which loads the preference XML, sets its checkboxes
 * from PreferenceHelper and writes each user change back through PreferenceHelper. Two groups of
 * checkboxes are kept mutually exclusive, like radio buttons. While the screen is open, the
 * activity listens to the default SharedPreferences and records each changed key once, and
 * finish() hands that list back as the activity result. The fragment also adds a button that opens
 * UpdatePassword, and an API key field whose value is stored only through PreferenceHelper.
 */
package com.melbeno.forza;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.melbeno.forza.util.PreferenceHelper;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class Settings extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
     /**
      * Extra key under which finish() puts the list of changed preference keys in the result
      * intent.
      */
     public static final String UPDATED_SETTINGS_EXTRA = "com.melbeno.settings.updated-settings";

     /**
      * Keys changed in the default SharedPreferences since the screen opened, in first-change order and
      * without duplicates; onSharedPreferenceChanged fills it and finish() reads it.
      */
     private ArrayList<String> mUpdatedSettings;

     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          ForzaApp.setCurrentActivity(this);

          // Created before the listener is registered below, so the first change callback always
          // finds a list to add to.
          mUpdatedSettings = savedInstanceState != null ? savedInstanceState.getStringArrayList(UPDATED_SETTINGS_EXTRA) : null;
          if (mUpdatedSettings == null) {
               mUpdatedSettings = new ArrayList<>();
          }

          // Replacing android.R.id.content makes the fragment the whole content of the activity,
          // so no layout resource is needed.
          getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();

          SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
          // From here on, any write to the default preferences while this activity lives adds its
          // key to mUpdatedSettings, including writes the framework makes when a fragment listener
          // returns true.
          sharedPref.registerOnSharedPreferenceChangeListener(this);
     }

     @Override
     protected void onSaveInstanceState(Bundle outState) {
          super.onSaveInstanceState(outState);
          outState.putStringArrayList(UPDATED_SETTINGS_EXTRA, mUpdatedSettings);
     }

     @Override
     protected void onDestroy() {
          PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
          super.onDestroy();
     }

     @Override
     public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
          // The contains check keeps each key once; for example, toggling animations on and then
          // off again leaves a single "allow_animations" entry.
          if (!mUpdatedSettings.contains(key)) {
               mUpdatedSettings.add(key);
          }
     }

     @Override
     public void finish() {
          // Overriding finish means every exit that goes through it, including the Up handling
          // below, returns the list with RESULT_OK, even when the list is empty.
          Intent returnIntent = new Intent();
          returnIntent.putStringArrayListExtra(UPDATED_SETTINGS_EXTRA, mUpdatedSettings);
          setResult(Activity.RESULT_OK, returnIntent);
          super.finish();
     }

     @Override
     public boolean onOptionsItemSelected(MenuItem menuItem) {
          // Only the Up (home) item is handled here; returning false for other items leaves them
          // to other handlers.
          if (menuItem.getItemId() == android.R.id.home) {
               finish();
               return true;
          }
          else {
               return false;
          }
     }

     /**
      * Preference screen whose checkboxes are mirrored to and from PreferenceHelper, with a
      * password button added below the list.
      */
     public static class SettingsFragment extends PreferenceFragment {

          private Button updatePwdButton;
          /**
           * Shared by the anonymous listeners made in onCreate, which rebuilds it each time it
           * runs.
           */
          private ArrayList<CheckBoxPreference> checkBoxPreference;
          /**
           * The p* constants are positions in checkBoxPreference, not preference keys, and must
           * stay 0 to 7 in the order the entries are added in onCreate.
           */
          private final int pShowEndOfDayReport = 0;
          private final int pShowJobQueue = 1;
          private final int pAllowAnimation = 2;
          private final int pDispatchAlwaysStartNavigation = 3;
          private final int pDispatchAskToStartNavigation = 4;
          private final int pDispatchNeverStartNavigation = 5;
          private final int pWarrantyAutomaticallyDownload = 6;
          private final int pWarrantyDownloadAtCallDetail = 7;

          @Override
          public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
               // The cast assumes PreferenceFragment's root view is a LinearLayout; any other root
               // type would throw ClassCastException here.
               LinearLayout root = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
               root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                       LinearLayout.LayoutParams.WRAP_CONTENT));
               updatePwdButton = new Button(getActivity().getApplicationContext());
               // Offsets are taken from the button's default position: it moves down 10 pixels
               // and, on Lollipop and later, left 320 pixels.
               updatePwdButton.setY(updatePwdButton.getY() + 10);
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    updatePwdButton.setX(updatePwdButton.getX() - 320);
               }

               // Halving the view's X scale while doubling the text X scale draws the button at
               // half width but keeps the label at about its normal width.
               updatePwdButton.setScaleX(updatePwdButton.getScaleX() / 2);
               updatePwdButton.setTextScaleX(updatePwdButton.getTextScaleX() * 2);

               updatePwdButton.setText(R.string.title_update_password);

               root.addView(updatePwdButton);

               updatePwdButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                         // Opens UpdatePassword on top of this screen, so pressing back returns
                         // here.
                         Intent i = new Intent(getActivity(), UpdatePassword.class);
                         startActivity(i);
                    }
               });

               return root;
          }

          @Override
          public void onCreate(Bundle savedInstanceState) {
               super.onCreate(savedInstanceState);

               // This must come first, because every findPreference below looks up keys from this
               // resource; a missing key returns null and the later calls on it would throw.
               addPreferencesFromResource(R.xml.forza_main_prefs);

               final PreferenceHelper prefs = new PreferenceHelper(getActivity());
               PreferenceCategory systemPref = (PreferenceCategory)findPreference("SystemPref");

               // add(index, element) needs index to be no greater than the current size, so the
               // eight adds must stay in p* order, each index equal to the list's size at that
               // point.
               checkBoxPreference = new ArrayList<>();
               checkBoxPreference.add(pShowEndOfDayReport, (CheckBoxPreference)getPreferenceManager().
                       findPreference("allow_eod_report"));
               checkBoxPreference.add(pShowJobQueue, (CheckBoxPreference)getPreferenceManager().
                       findPreference("allow_job_queue"));
               checkBoxPreference.add(pAllowAnimation, (CheckBoxPreference)getPreferenceManager().
                       findPreference("allow_animations"));
               checkBoxPreference.add(pDispatchAlwaysStartNavigation,
                       (CheckBoxPreference)getPreferenceManager().findPreference("dispatch_list_always_start_navigation"));
               checkBoxPreference.add(pDispatchAskToStartNavigation,
                       (CheckBoxPreference)getPreferenceManager().findPreference("dispatch_list_ask_to_start_navigation"));
               checkBoxPreference.add(pDispatchNeverStartNavigation,
                       (CheckBoxPreference)getPreferenceManager().findPreference("dispatch_list_never_start_navigation"));
               checkBoxPreference.add(pWarrantyAutomaticallyDownload,
                       (CheckBoxPreference)getPreferenceManager().findPreference("warranty_download_automatically"));
               checkBoxPreference.add(pWarrantyDownloadAtCallDetail,
                       (CheckBoxPreference)getPreferenceManager().findPreference("warranty_download_at_call_details"));

               // PreferenceHelper, not the checkbox's own stored value, decides the initial state
               // of these boxes.
               checkBoxPreference.get(pShowJobQueue).setChecked(prefs.isJobQueueFragmentShown());
               checkBoxPreference.get(pShowEndOfDayReport).setChecked(prefs.isEodFragmentShown());
               checkBoxPreference.get(pAllowAnimation).setChecked(prefs.isAllowAnimations());

               // Exactly one warranty box ends up checked: the automatic one when PreferenceHelper
               // says so, otherwise the at-call-details one.
               if (prefs.isWarrantyAutomaticallyDownloaded()) {
                    checkBoxPreference.get(pWarrantyAutomaticallyDownload).setChecked(true);
                    checkBoxPreference.get(pWarrantyDownloadAtCallDetail).setChecked(false);
               }
               else {
                    checkBoxPreference.get(pWarrantyAutomaticallyDownload).setChecked(false);
                    checkBoxPreference.get(pWarrantyDownloadAtCallDetail).setChecked(true);
               }

               // A value outside 1 to 3 matches no branch below, so the three navigation boxes
               // keep the state they were loaded with.
               int setting = prefs.getDispatchNavigationSetting();

               // 1 = always start navigation, 2 = ask, 3 = never
               if (setting == 1) {
                    checkBoxPreference.get(pDispatchAlwaysStartNavigation).setChecked(true);
                    checkBoxPreference.get(pDispatchAskToStartNavigation).setChecked(false);
                    checkBoxPreference.get(pDispatchNeverStartNavigation).setChecked(false);
               }
               else if (setting == 2) {
                    checkBoxPreference.get(pDispatchAlwaysStartNavigation).setChecked(false);
                    checkBoxPreference.get(pDispatchAskToStartNavigation).setChecked(true);
                    checkBoxPreference.get(pDispatchNeverStartNavigation).setChecked(false);
               }
               else if (setting == 3) {
                    checkBoxPreference.get(pDispatchAlwaysStartNavigation).setChecked(false);
                    checkBoxPreference.get(pDispatchAskToStartNavigation).setChecked(false);
                    checkBoxPreference.get(pDispatchNeverStartNavigation).setChecked(true);
               }

               // When the job queue is not allowed, the box is removed from the SystemPref
               // category and gets no listener; the setChecked call above had already run on it.
               if (!prefs.isAllowJobQueue()) {
                    systemPref.removePreference(checkBoxPreference.get(pShowJobQueue));
               }
               else {
                    checkBoxPreference.get(pShowJobQueue).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                         @Override
                         public boolean onPreferenceChange(Preference preference, Object newValue) {
                              // newValue is the box's proposed state, read through toString, so
                              // "true" gives true and any other text gives false; returning true
                              // lets the framework apply and save the new state.
                              prefs.setJobQueueFragmentShown(Boolean.parseBoolean(newValue.toString()));
                              return true;
                         }
                    });
               }
               checkBoxPreference.get(pAllowAnimation).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                         prefs.setAllowAnimations(Boolean.parseBoolean(newValue.toString()));
                         return true;
                    }
               });
               checkBoxPreference.get(pShowEndOfDayReport).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                         prefs.setEodFragmentShown(Boolean.parseBoolean(newValue.toString()));
                         return true;
                    }
               });
               // The three navigation boxes behave as one choice: the clicked box's listener
               // checks it, clears the other two and stores its code (1 always, 2 ask, 3 never),
               // the same codes the branch above reads.
               checkBoxPreference.get(pDispatchAlwaysStartNavigation).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                         checkBoxPreference.get(pDispatchAlwaysStartNavigation).setChecked(true);
                         checkBoxPreference.get(pDispatchAskToStartNavigation).setChecked(false);
                         checkBoxPreference.get(pDispatchNeverStartNavigation).setChecked(false);
                         prefs.setDispatchNavigationSetting(1);
                         return Boolean.parseBoolean(newValue.toString());
                    }
               });
               checkBoxPreference.get(pDispatchAskToStartNavigation).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                         checkBoxPreference.get(pDispatchAlwaysStartNavigation).setChecked(false);
                         checkBoxPreference.get(pDispatchAskToStartNavigation).setChecked(true);
                         checkBoxPreference.get(pDispatchNeverStartNavigation).setChecked(false);
                         prefs.setDispatchNavigationSetting(2);
                         return Boolean.parseBoolean(newValue.toString());
                    }
               });
               checkBoxPreference.get(pDispatchNeverStartNavigation).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                         checkBoxPreference.get(pDispatchAlwaysStartNavigation).setChecked(false);
                         checkBoxPreference.get(pDispatchAskToStartNavigation).setChecked(false);
                         checkBoxPreference.get(pDispatchNeverStartNavigation).setChecked(true);
                         prefs.setDispatchNavigationSetting(3);
                         return Boolean.parseBoolean(newValue.toString());
                    }
               });
               // The warranty pair works the same way: a click on either box checks it, clears the
               // other, and stores true for automatic download or false for download at call
               // details.
               checkBoxPreference.get(pWarrantyAutomaticallyDownload).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                         checkBoxPreference.get(pWarrantyAutomaticallyDownload).setChecked(true);
                         checkBoxPreference.get(pWarrantyDownloadAtCallDetail).setChecked(false);
                         prefs.setAutomaticallyDownloadWarranty(true);
                         return Boolean.parseBoolean(newValue.toString());
                    }
               });
               checkBoxPreference.get(pWarrantyDownloadAtCallDetail).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                         checkBoxPreference.get(pWarrantyAutomaticallyDownload).setChecked(false);
                         checkBoxPreference.get(pWarrantyDownloadAtCallDetail).setChecked(true);
                         prefs.setAutomaticallyDownloadWarranty(false);
                         return Boolean.parseBoolean(newValue.toString());
                    }
               });

               // The dialog message is the label, a newline, then the stored key; the change
               // listener below rebuilds it after each save.
               final String currentKeyStr = getResources().getString(R.string.settings_current_key);
               final EditTextPreference googleMapsDirectionApiEditText = (EditTextPreference) getPreferenceManager().findPreference("dispatch_list_direction_api_key");
               googleMapsDirectionApiEditText.setDialogMessage(currentKeyStr+"\n"+prefs.getGoogleMapsDirectionAPIKey());
               googleMapsDirectionApiEditText.setSelectable(true);
               googleMapsDirectionApiEditText.setPositiveButtonText(getResources().getString(R.string.button_save));
               googleMapsDirectionApiEditText.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object value) {
                         String val = String.valueOf(value);
                         // Any non-empty text is stored as entered, and empty text stores ""; for
                         // example, saving "abc" makes the dialog show the label followed by
                         // "abc".
                         if (val != null && val.length()!=0) {
                              prefs.setGoogleMapsDirectionAPIKey(val);
                         }
                         else {
                              prefs.setGoogleMapsDirectionAPIKey("");
                         }
                         // The message is rebuilt from what PreferenceHelper now returns, so the
                         // dialog shows the value it actually holds.
                         String msg = currentKeyStr + "\n" + prefs.getGoogleMapsDirectionAPIKey();
                         googleMapsDirectionApiEditText.setDialogMessage(msg);
                         // The key is stored through PreferenceHelper, so the preference itself is not updated
                         return false;
                    }
               });
          }
     }
}
