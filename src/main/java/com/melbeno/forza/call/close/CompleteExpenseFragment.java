package com.melbeno.forza.call.close;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melbeno.forza.R;

/**
 * The Expenses page of Complete. No code path adds an expense to a call (CompleteExpense always
 * refuses and the summary's expense list is never filled), so the page only states that there is
 * no expense list.
 */
public class CompleteExpenseFragment extends Fragment {

    public CompleteExpenseFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The call id argument (com.transport.call_id) is not needed while there are no expenses.
        return inflater.inflate(R.layout.fragment_complete_expense, container, false);
    }
}
