/*
 * Shows the manage-technicians screen, whose buttons open the ManageTechnicianTechList activity
 * and pass a filter string through an intent extra. onCreateView inflates the layout and attaches
 * the click listeners. It then hides two of the three buttons, so only the all-technicians entry
 * is reachable. onCreateOptionsMenu adds this screen's menu, hides its network indicator and sets
 * the host's action bar title; it runs only because onCreate enables the options menu.
 */
package com.melbeno.forza.manageTechnician;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.melbeno.forza.ForzaMain;
import com.melbeno.forza.R;
import com.melbeno.forza.util.SystemLog;

public class ManageTechnicianFragment extends Fragment {
	Button yourTechniciansButton, allTechniciansButton, reportsButton;
	
	public static ManageTechnicianFragment newInstance() {
		return new ManageTechnicianFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this call, Android never invokes this fragment's onCreateOptionsMenu, so the
		// menu and title below would not be set.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_manage_technicians, container, false);
		
		yourTechniciansButton = (Button) fragmentView.findViewById(R.id.mt_your_technicians_button);
		allTechniciansButton = (Button) fragmentView.findViewById(R.id.mt_all_technicians_button);
		reportsButton = (Button) fragmentView.findViewById(R.id.mt_reports_button);
		
		allTechniciansButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ManageTechnicianTechList.class);
				// The list activity compares this extra with its your-techs string resource,
				// ignoring case, and treats any other value as the all-techs filter.
				intent.putExtra(ManageTechnicianTechList.PASSED_FILTER_TYPE, "All Techs");
				startActivity(intent);
			}
		});
		
		yourTechniciansButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ManageTechnicianTechList.class);
				intent.putExtra(ManageTechnicianTechList.PASSED_FILTER_TYPE, "Your Techs");
				startActivity(intent);				
			}
		});
		
		reportsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				
			}
		});
		
		// GONE removes these buttons from the layout entirely instead of leaving blank space, so
		// the all-techs button is the only one shown.
		yourTechniciansButton.setVisibility(View.GONE);
		reportsButton.setVisibility(View.GONE);
		
		
		return fragmentView;
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
	    
	    inflater.inflate(R.menu.menu_manage_technicians, menu);
	    
		MenuItem networkIndicator = menu.findItem(R.id.menu_network_indicator);
		// The indicator comes from the inflated menu resource and is hidden on this screen.
		networkIndicator.setVisible(false);
		
		// The cast throws if the host activity is not ForzaMain; the catch logs that, and the menu
		// still ends up inflated.
		try
    	{
			((ForzaMain) getActivity()).setActionBarTitle("Manage Technicians");
    	}
    	catch(Exception ex)
    	{
    		SystemLog.LogException("ManageTechFragment", "Encountered exception with action bar title", ex);
    	}
	}
}
