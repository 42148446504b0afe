/*
 * Logs a user in against a given server and, on success, turns the response into stored settings.
 * The request carries the user name, encrypted password, app version, device type and Firebase
 * token, plus the Android ID for servers at version 2.0 or above. While parsing, a node that
 * AppDataItem maps to a list type switches the handler into list mode, where Item and KeyValue
 * entries become AppDataItem records in data. Outside list mode, every closing tag feeds the Login
 * object. processResponse copies the Login fields into PreferenceHelper, gives the queue manager
 * the session id and saves the list data on a background task.
 */
package com.melbeno.forza.handler;

import android.app.Activity;
import android.os.AsyncTask;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.R;
import com.melbeno.forza.database.AppDataTable;
import com.melbeno.forza.model.AppDataItem;
import com.melbeno.forza.model.Login;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class LoginHandler extends AbstractHandler {
   private static final String TAG = "LoginHandler";
   public static final String WEB_SERVICE = "/mwa_ws/user.svc/login";

   private static final String RESULT_NODE = "LoginResult";

   private static final String USER_PARAM = "user";
   private static final String PASS_PARAM = "enc_pwd";
   private static final String VERSION_PARAM = "version";
   private static final String DEVICE_TYPE_PARAM = "device_type";
   private static final String DEVICE_TOKEN_PARAM = "device_token";
   private static final String DEVICE_UNIQUE_ID = "device_name";

   private String user;
   private String server;
   private String password;
   private String version;
   private String token;
   /**
    * The ANDROID_ID from Settings.Secure, read once in the constructor and sent only when the
    * stored server version is 2.0 or above.
    */
   private String uniqueID;

   /**
    * Collects every Item and KeyValue entry parsed from list sections; they are saved in bulk
    * after a successful login.
    */
   private ArrayList<AppDataItem> data;
   /**
    * A second copy of the current KeyValue entry, used only to pass its key and value to the Login
    * object when the entry closes.
    */
   private AppDataItem loginData;

   private static final String DATA_ITEM = "Item";
   private static final String DATA_KV = "KeyValue";
   private static final String DATA_KEY = "Key";
   private static final String DATA_VALUE = "Value";

   private AppDataItem curData;
   /**
    * A value of -1 means no list section has been entered. Nothing here resets it, so once a list
    * node appears, all later closing tags are handled as list content.
    */
   private int curDataType = -1;

   private Login login_obj;

   public LoginHandler(Activity activity, String username, String encryptedPassword, String server){
      super(activity);
      setResultNode(RESULT_NODE);
      this.user = username;
      this.password = encryptedPassword;
      this.server = server;
      this.uniqueID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
      uniqueIdentifier = WEB_SERVICE;
      version = activity.getResources().getString(R.string.versionName);
      login_obj = new Login();
      loginData = null;
      data = new ArrayList<>();
      token = FirebaseInstanceId.getInstance().getToken();
      // A null token from Firebase becomes an empty string, so device_token always has a value.
      if (token == null)
          token = "";
   }

   @Override
   public String getRequestUrl() {
      Map<String, String> postData = new HashMap<>();
      postData.put(USER_PARAM, user);
      postData.put(PASS_PARAM, password);
      postData.put(VERSION_PARAM, version);
      postData.put(DEVICE_TYPE_PARAM, "ANDROID");
      postData.put(DEVICE_TOKEN_PARAM, token);
      // prefHelper is the inherited helper, and the stored server version is compared as a float.
      // For example, 2.0 or 2.5 adds device_name, while 1.9 does not.
      if(prefHelper.getServerVersion() >= 2.0f) {
         postData.put(DEVICE_UNIQUE_ID, uniqueID);
      }
      // Uses the server passed to the constructor rather than a stored source.
      return buildLoginURL(server, WEB_SERVICE, postData);
   }

   @Override
   protected void processStartTag(String tagname, XmlPullParser parser) {
      super.processStartTag(tagname, parser);
      // Any result other than -1 marks the start of a list section and records its type for the
      // entries that follow.
      if(AppDataItem.getListTypeFromNode(tagname) != -1) {
         curDataType = AppDataItem.getListTypeFromNode(tagname);
      } else if(tagname.equalsIgnoreCase(DATA_KV)) {
         // Both objects start with the current list type. curData goes into data, while loginData
         // only relays the pair to Login.
         curData = new AppDataItem(curDataType);
         loginData = new AppDataItem(curDataType);
      }
   }

   @Override
   protected void processEndTag(String tagname) {
      if(curDataType != -1) {
         if(tagname.equalsIgnoreCase(DATA_ITEM)){
            // A plain Item passes its text for all three string arguments.
            data.add(new AppDataItem(curDataType, text, text, text));
         } else if(curData != null) {
            if(tagname.equalsIgnoreCase(DATA_KV)) {
               data.add(curData);
               // When a KeyValue closes, the pair is added to data and also given to Login. This
               // lets settings sent as list entries reach Login the same way as top-level tags.
               login_obj.parseData(loginData.getKey(), loginData.getValue());
               curData = null;
               loginData = null;
            } else if(tagname.equalsIgnoreCase(DATA_KEY)) {
               curData.setKey(text);
               loginData.setKey(text);
            } else if(tagname.equalsIgnoreCase(DATA_VALUE)) {
               curData.setValue(text);
               // The value also serves as the display text.
               curData.setDisplay(text);
               loginData.setValue(text);
            }
         }
      } else {
         // Outside list mode every closing tag, including wrapper elements, goes to
         // Login.parseData. This class never clears text after a tag.
         login_obj.parseData(tagname, text);
      }
   }

   @Override
   public boolean processResponse() {
      if(super.requestSucceeded()) {
         // The list is saved off the calling thread, while the preferences below are written right
         // away.
         new SaveDataTask().execute(data);

         PreferenceHelper preferenceHelper = new PreferenceHelper(activity.getBaseContext());
         preferenceHelper.setUserToken(login_obj.getPassedSessionId());
         preferenceHelper.setTechName(login_obj.getFirstName() + " " + login_obj.getLastName());
         preferenceHelper.setEmpID(login_obj.getEmployeeID());
         preferenceHelper.setCarstock(login_obj.getCarStock());
         preferenceHelper.setMainWarehouse(login_obj.getMainWarehouse());

         preferenceHelper.setBaseLabor(login_obj.getBaseLabor());
         preferenceHelper.setDefaultLabor(login_obj.getDefaultLabor());
         preferenceHelper.setLaborIncrement(login_obj.getLaborIncrement());
         preferenceHelper.setLaborMin(login_obj.getLaborMin());
         preferenceHelper.setInvalidItem(login_obj.getInvalidItem());
         preferenceHelper.setResolutionMin(login_obj.getResolutionMin());
         preferenceHelper.setSuspectMeter(login_obj.getSuspectMeter());

         preferenceHelper.setDefaultShipMethod(login_obj.getDefaultShipMethod());
         preferenceHelper.setDefaultShipDestination(login_obj.getDefaultShipDestination());
         preferenceHelper.setAllowPartsOrigin(login_obj.isAllowPartsOrigin());
         preferenceHelper.setAllowTechLog(login_obj.isAllowTechLog());
         preferenceHelper.setAllowEquipmentRetag(login_obj.isAllowEquipmentRetag());
         preferenceHelper.setAllowJobQueue(login_obj.isAllowJobQueue());
         preferenceHelper.setAllowAddLabor(login_obj.isAllowAddLabor());
         preferenceHelper.setAllowInvalidOrder(login_obj.isAllowInvalidOrder());
         preferenceHelper.setMeterReadingRequired(login_obj.isAllowMeterReading());
         preferenceHelper.setAllowMeterRoll(login_obj.isAllowMeterRoll());
         preferenceHelper.setAllowPartsDest(login_obj.isAllowPartsDest());
         preferenceHelper.setAllowPhone(login_obj.isAllowPhone());
         preferenceHelper.setAllowRequestApproval(login_obj.isAllowRequestApproval());
         preferenceHelper.setAllowSalesOrder(login_obj.isAllowSalesOrder());
         preferenceHelper.setAllowServiceCopies(login_obj.isAllowServiceCopies());
         preferenceHelper.setAllowSupplyDelivery(login_obj.isAllowSupplyDelivery());
         preferenceHelper.setAllowTechLocate(login_obj.isAllowTechLocate());
         preferenceHelper.setAllowWarehouseTransfer(login_obj.isAllowWarehouseTransfer());
         preferenceHelper.setAllowTechMiles(login_obj.isAllowTechMiles());
         preferenceHelper.setAllowTechTransfer(login_obj.isAllowTechTransfer());
         preferenceHelper.setAllowToCancelCall(login_obj.isAllowToCancelCall());
         preferenceHelper.setAllowToForwardCall(login_obj.isAllowToForwardCall());
         preferenceHelper.setAllowToViewManagerQueue(login_obj.isAllowToViewManagerQueue());
         preferenceHelper.setAllowToCreateCall(login_obj.isAllowToCreateCall());
         preferenceHelper.setAllowSelectWarehouse(login_obj.isAllowSelectWarehouse());
         // Every successful login resets this index to -1.
         preferenceHelper.setPreviouslySetCallSolutionIndex(-1);

         // The session id is written to preferences a second time, then handed to the shared queue
         // manager.
         preferenceHelper.setUserToken(login_obj.getPassedSessionId());
         ForzaApp.queueManager.setSessionId(login_obj.getPassedSessionId());
         return true;
      } else {
         return false;
      }

   }

   /**
    * Saves the parsed list through AppDataTable in the background, logging any exception. The
    * onPostExecute message is logged after either outcome.
    */
   private class SaveDataTask extends AsyncTask<ArrayList<AppDataItem>, Void, Void> {

      @SuppressWarnings("unchecked")
      @Override
      protected Void doInBackground(ArrayList<AppDataItem>... params) {
         try {
            AppDataTable.initiate(activity.getBaseContext());
            AppDataTable.saveDataList(params[0]);
         } catch(Exception e) {
            SystemLog.LogException("App Data Save Task", "Save Failed", e);
         }
         return null;
      }

      @Override
      protected void onPostExecute(Void result) {
         SystemLog.LogInfo("App Data Save Task", "Data Saved");
      }

   }

}
