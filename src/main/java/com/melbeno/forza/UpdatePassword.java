/*
 * Lets the user set a new password by typing it twice and pressing the menu's submit action.
 * onOptionsItemSelected runs checkEntries, which shows an alert and stops at the first rule that
 * fails. When all rules pass, updateUserPassword hands the password to UpdatePasswordHandler on
 * the shared RequestQueue, and the screen closes without waiting for the result.
 */
package com.melbeno.forza;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.melbeno.forza.handler.UpdatePasswordHandler;
import com.melbeno.forza.transport.RequestQueue;

public class UpdatePassword extends AppCompatActivity
{

    private EditText setLoginEditText;
    private EditText confirmLoginEditText;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_update_password);
        getSupportActionBar().setTitle(R.string.title_update_password);
        setLoginEditText = (EditText) findViewById(R.id.update_password_set);
        confirmLoginEditText = (EditText) findViewById(R.id.update_password_confirm);
    }

    /**
     * Rules are checked in order: both fields non-empty, both equal, then a length of 4 to 10
     * inclusive. For example, "abc" in both fields passes the first two checks and fails the third
     * with a message ending in 3.
     */
    public boolean checkEntries()
    {
        String password = setLoginEditText.getText().toString();
        String confirmationPassword = confirmLoginEditText.getText().toString();
        if( password            == null ||
            confirmationPassword == null ||
            password.length()    < 1     ||
            confirmationPassword.length() < 1)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_update_password_failed);
            builder.setMessage(R.string.error_invalid_entry_please_complete_both_fields);
            builder.setNeutralButton(R.string.button_ok, null);
            builder.show();
            return false;
        }

        if(!password.equals(confirmationPassword))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_update_password_failed);
            builder.setMessage(R.string.error_passwords_do_not_match);
            builder.setNeutralButton(R.string.button_ok, null);
            builder.show();
            return false;
        }

        if(password.length()<4 || password.length()>10)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_update_password_failed);
            builder.setMessage(getResources().getString(R.string.msg_password_must_have_4_to_10_characters_lenght_of_password_enetered) + password.length());
            builder.setNeutralButton(R.string.button_ok, null);
            builder.show();
            return false;
        }

        return true;
    }

    /**
     * Reads only the first field, which checkEntries has already matched against the confirmation
     * field.
     */
    public void updateUserPassword()
    {
        String password = setLoginEditText.getText().toString();

        UpdatePasswordHandler passwordHandler = new UpdatePasswordHandler( password, this );
        RequestQueue.getInstance().enqueue(passwordHandler);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate options menu
        getMenuInflater().inflate(R.menu.menu_update_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.update_password_submit_option:
                if (!checkEntries())
                {
                    // Returning false keeps the screen open behind the alert so the user can
                    // correct the entries.
                    return false;
                }
                updateUserPassword();
                // Closes right after queueing; the handler is given this activity and deals with
                // the request's outcome on its own.
                finish();
                break;

            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }



}
