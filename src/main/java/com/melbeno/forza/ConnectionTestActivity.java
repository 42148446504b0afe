/*
 * Runs a staged connection check: it first checks internet access locally, then sends a web
 * service request, and, if that succeeds, sends a database request, showing each stage's outcome
 * on its own indicator icon. The test button toggles between starting and cancelling. Each request
 * is a SyncRequest that calls back into onTaskCompleted, and the two stage flags tell that
 * callback which stage has just finished and whether to start the next one. Outcomes are broadcast
 * locally as "callback_update_network_indicator". Separately, a single-thread executor refreshes
 * the call queue text every 2 seconds until onDestroy shuts it down.
 */
package com.melbeno.forza;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melbeno.forza.handler.ServerVersionHandler;
import com.melbeno.forza.handler.TechsHandler;
import com.melbeno.forza.handler.ValidateTokenHandler;
import com.melbeno.forza.transport.OnTaskCompleted;
import com.melbeno.forza.transport.SyncRequest;
import com.melbeno.forza.util.DataHelper;
import com.melbeno.forza.util.PreferenceHelper;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The ConnectionTestActivity class contains methods and resources related to testing the connection to the mobile service and the on-site database, and shows the call queue. */
public class ConnectionTestActivity extends AppCompatActivity implements
      OnTaskCompleted {

   /** The test connection button */
   public Button testConnectionButton;

   /** Resource representing a TextView for the jobs queue */
   private TextView queueTextView;

   /** Resource representing a request for the web service state */
   private SyncRequest webServiceReq;

   /** Resource representing a request for the on-site database state */
   private SyncRequest databaseReq;

   /** Resource identifying whether a connection test is currently in progress */
   private boolean isTestingConnection;

   /** Resource identifying whether the web service connection is currently being tested */
   private boolean isTestingWebServiceConnection;

   /** Resource identifying whether the on-site database connection is currently being tested */
   private boolean isTestingDatabaseConnection;

   /** Resource representing the internet connection indicator icon (image view) */
   private ImageView internetConnectionIcon;

   /** Resource representing the web service connection indicator icon (image view) */
   private ImageView webserviceConnectionIcon;

   /** Resource representing the on-site database connection indicator icon (image view) */
   private ImageView databaseConnectionIcon;

   /** Executor that periodically refreshes the jobs queue text */
   private ScheduledThreadPoolExecutor queueExecutor;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_connection_test);
      ForzaApp.setCurrentActivity(this);

      isTestingConnection = false;

      internetConnectionIcon = findViewById(R.id.internet_connection_icon);
      webserviceConnectionIcon = findViewById(R.id.webservice_connection_icon);
      databaseConnectionIcon = findViewById(R.id.database_connection_icon);

      testConnectionButton = findViewById(R.id.connection_test_button);
      testConnectionButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // While a test is running, a second click cancels any pending requests and resets the
            // button instead of starting a new test.
            if (isTestingConnection) {
               cancelConnectionTest();
            } else {
               isTestingConnection = true;
               testConnectionButton.setText(R.string.button_test_cancel);
               // Without internet, all three icons are marked failed and no request is sent, but
               // isTestingConnection stays true, so the button keeps its cancel label until the
               // next click runs cancelConnectionTest.
               if (!DataHelper.isInternetWorking()) {
                  internetConnectionIcon.setImageResource(R.drawable.close_call_upload_failed);
                  webserviceConnectionIcon.setImageResource(R.drawable.close_call_upload_failed);
                  databaseConnectionIcon.setImageResource(R.drawable.close_call_upload_failed);

                  Intent intent = new Intent("callback_update_network_indicator");
                  intent.putExtra("flag_success", false);
                  LocalBroadcastManager.getInstance(ForzaApp.getAppContext()).sendBroadcast(intent);
               } else {
                  internetConnectionIcon.setImageResource(R.drawable.close_call);
                  webserviceConnectionIcon.setImageResource(R.drawable.close_call_uploading);

                  // The web service flag must be set before execute so that the first
                  // onTaskCompleted callback is handled as the web service stage. Clearing the
                  // database flag keeps that callback from being taken for the second stage.
                  isTestingWebServiceConnection = true;
                  isTestingDatabaseConnection = false;

                  ServerVersionHandler bghandler = new ServerVersionHandler(ConnectionTestActivity.this);
                  webServiceReq = new SyncRequest(bghandler, false, ConnectionTestActivity.this);
                  webServiceReq.execute();
               }
            }
         }
      });

      queueTextView = findViewById(R.id.connection_test_queue_textView);
      setQueueTextViewText();
      // Refreshes the queue text every 2 seconds, starting immediately. The executor is shut down
      // in onDestroy.
      queueExecutor = new ScheduledThreadPoolExecutor(1);
      // The task runs on the executor's thread, not the UI thread, which is why
      // setQueueTextViewText posts the actual text update to the view.
      queueExecutor.scheduleAtFixedRate(new Runnable() {
         @Override
         public void run() {
            setQueueTextViewText();
         }
      }, 0, 2, TimeUnit.SECONDS);
      setTitle(getResources().getString(R.string.title_connection_test));
   }

   @Override
   protected void onDestroy() {
      if (queueExecutor != null) {
         // Without this shutdown, the periodic task would keep running and touching queueTextView
         // after the activity is gone.
         queueExecutor.shutdownNow();
      }
      super.onDestroy();
   }

   /** Sets the jobs queue TextView value. */
   private void setQueueTextViewText(){
      // This runs on the executor thread, except for the first call from onCreate. A null or empty
      // queue string is replaced by the placeholder text, because TextUtils.isEmpty returns true
      // for both.
      String qString = ForzaApp.queueManager.printQueue();
      final String text = (TextUtils.isEmpty(qString)) ? "No pending call requests..." : qString;
      queueTextView.post(new Runnable() {
         @Override
         public void run() {
            queueTextView.setText(text);
            queueTextView.invalidate();
         }
      });

   }

   /**
    * Decides which stage finished from the flags, not from the request object. Each flag is
    * cleared before acting on it, and cancelConnectionTest clears both, so a callback that arrives
    * after a cancel or a finished test matches neither branch and is ignored.
    */
   @Override
   public void onTaskCompleted(boolean success) {
      if (isTestingWebServiceConnection) {
         isTestingWebServiceConnection = false;
         if (success) {
            webserviceConnectionIcon.setImageResource(R.drawable.close_call);
            databaseConnectionIcon.setImageResource(R.drawable.close_call_uploading);

            isTestingDatabaseConnection = true;

            // The database stage request depends on the server version stored in preferences: a
            // token validation request for newer servers, otherwise a techs request.
            if (mwsSupportsValidateTokenRequest()){
               PreferenceHelper helper = new PreferenceHelper(this);

               ValidateTokenHandler techsHandler = new ValidateTokenHandler(helper.getUserToken());
               databaseReq = new SyncRequest(techsHandler, false, ConnectionTestActivity.this);
               databaseReq.execute();
            }else{
               TechsHandler techsHandler = new TechsHandler();
               databaseReq = new SyncRequest(techsHandler, false, ConnectionTestActivity.this);
               databaseReq.execute();
            }

         } else {
            webserviceConnectionIcon.setImageResource(R.drawable.close_call_upload_failed);
            databaseConnectionIcon.setImageResource(R.drawable.close_call_upload_failed);

            // Resets the button and flags before broadcasting, so the screen is already idle when
            // listeners react to the failure.
            cancelConnectionTest();

            Intent intent = new Intent("callback_update_network_indicator");
            intent.putExtra("flag_success", success);
            LocalBroadcastManager.getInstance(ForzaApp.getAppContext()).sendBroadcast(intent);

            // In this branch success is always false, so every web service failure also broadcasts
            // "callback_session_expired".
            if (! success) {
               Intent sessionIntent = new Intent("callback_session_expired");
               LocalBroadcastManager.getInstance(ForzaApp.getAppContext()).sendBroadcast(sessionIntent);
            }
         }
      } else if (isTestingDatabaseConnection) {
         isTestingDatabaseConnection = false;
         if (success) {
            databaseConnectionIcon.setImageResource(R.drawable.close_call);
            PreferenceHelper prefHelper = new PreferenceHelper(ConnectionTestActivity.this);
            // Records in preferences that the call list has loaded, but only after the database
            // stage succeeds.
            prefHelper.setHasCallListFirstLoaded(true);
         } else {
            databaseConnectionIcon.setImageResource(R.drawable.close_call_upload_failed);
         }

         Intent intent = new Intent("callback_update_network_indicator");
         intent.putExtra("flag_success", success);
         LocalBroadcastManager.getInstance(ForzaApp.getAppContext()).sendBroadcast(intent);

         // The test ends after the database stage whatever its outcome, which returns the button
         // to its start label.
         cancelConnectionTest();
      }
   }

   /** Cleans up request and resources from the current test connection session */
   private void cancelConnectionTest() {
      isTestingConnection = false;
      testConnectionButton.setText(R.string.button_test_connection);

      // The request fields keep their last requests after a test ends, so the isCancelled check
      // keeps an already cancelled request from being cancelled again.
      if (webServiceReq != null && !webServiceReq.isCancelled()) {
         webServiceReq.cancel(true);
      }

      if (databaseReq != null && !databaseReq.isCancelled()) {
         databaseReq.cancel(true);
      }

      isTestingWebServiceConnection = false;
      isTestingDatabaseConnection = false;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(R.menu.menu_connection_test_activity, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      final int itemId = item.getItemId();

      // The home (up) button closes this screen instead of going through the default menu
      // handling.
      if (itemId == android.R.id.home) {
         finish();
         return true;
      }

      return super.onOptionsItemSelected(item);
   }

   /**
    * Compares the stored major, minor and patch numbers in that order against 2.5.23. For example,
    * 2.5.22 gives first 2 (not above 2), second 5 (not above 5), then third 22, which is neither
    * above nor equal to 23, so false. Likewise 2.6.0 and 3.0.0 give true, and 1.9.99 gives false.
    */
   boolean mwsSupportsValidateTokenRequest() {
      PreferenceHelper helper = new PreferenceHelper(this);
      int first = helper.getServerVersionFirstIndex();
      int second = helper.getServerVersionSecondIndex();
      int third = helper.getServerVersionThirdIndex();

      // true when the server version is at least 2.5.23
      return first > 2 || (first >= 2 && (second > 5 || (second >= 5 && (third > 23|| (third >= 23)))));
   }
}
