/*
 * Add-expense screen that only sets its layout and title and closes on Up;
 * checkAddExpensePermissions refuses every call with a dialog.
 */
package com.melbeno.forza.call.close;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.R;

public class CompleteExpense extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complete_expense);

		// Registers this screen with ForzaApp as the current activity.
		ForzaApp.setCurrentActivity(this);
		setTitle(getResources().getString(R.string.title_add_expense));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.complete_expense, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// Up finishes the screen without setting a result.
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);

	}

	public boolean checkAddExpensePermissions() {
		// Always shows a permission error and returns false.
		AlertDialog.Builder warn = new AlertDialog.Builder(this);
		warn.setTitle(R.string.result_permission_denied);
		warn.setMessage(R.string.msg_requires_warehouse_transfer_permission);
		warn.setNeutralButton(R.string.button_ok, null);
		warn.show();

		return false;
	}

}
