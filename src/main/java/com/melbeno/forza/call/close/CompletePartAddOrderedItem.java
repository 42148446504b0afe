/*
 * Collects an item code and quantity for a new ordered part and returns them to
 * `CompleteOrderedPartFragment` as an activity result. Item code suggestions come from the local
 * item list. On submit the inputs are checked through `CompleteUsedPartFragment` helpers and
 * compared with the parts already stored for the call. A new code returns result 1, while an
 * existing code, once confirmed, returns result 2 with the summed quantity and that entry's index.
 */
package com.melbeno.forza.call.close;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.melbeno.forza.R;
import com.melbeno.forza.database.ItemTable;
import com.melbeno.forza.model.Part;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;
import java.util.Vector;

public class CompletePartAddOrderedItem extends AppCompatActivity{

    private EditText quantityEditText;
    private AutoCompleteTextView itemNumberEditText;

    private String mCallId;
    /**
     * The local item list, used only to build the item code suggestions.
     */
    ArrayList<Part> mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_complete_parts_add_ordered);
        getSupportActionBar().setTitle(getResources().getString(R.string.complete_parts_new_ordered_item));

        mCallId = getIntent().getStringExtra("passed_call_id");

        quantityEditText = findViewById(R.id.complete_parts_ordered_quantity);
        itemNumberEditText = findViewById(R.id.complete_parts_ordered_item_number);

        mList = ItemTable.getLocalList();

        Vector itemNumbers = new Vector();
        for(int i = 0; i < mList.size();i++){
            itemNumbers.add(mList.get(i).getItemCode());
        }
        ArrayAdapter<String> ItemAdapter;
        // The adapter is attached to itemNumberEditText so the item code suggestions
        // appear.
        ItemAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, itemNumbers);
        // With a threshold of 1, suggestions appear after the first typed character.
        itemNumberEditText.setThreshold(1);
        itemNumberEditText.setAdapter(ItemAdapter);


        //Transfer card view
        CardView cardView = findViewById(R.id.complete_parts_add_card_view);
        // The card's grow animation runs only when the user's preferences allow animations.
        boolean doAnimation = new PreferenceHelper(this).isAllowAnimations();
        if(doAnimation) {
            Animation cardGrow = AnimationUtils.loadAnimation(this, R.anim.fast_grow);
            cardView.setAnimation(cardGrow);
            cardView.animate();
            cardGrow.start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.complete_add_ordered_item,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Finishing without `setResult` returns null data, which the fragment ignores.
        if(id == android.R.id.home){
            finish();
            return true;
        }
        else if(id == R.id.complete_parts_add_ordered_submit){
            CompleteUsedPartFragment.closeInputs(quantityEditText,itemNumberEditText,null,this);
            // Save Part
            if(CompleteUsedPartFragment.checkPartInputExists(itemNumberEditText,this) && CompleteUsedPartFragment.checkQuantityInputExists(quantityEditText,this)) {
                final Part proposedPart = getCurrentPart();

                PreferenceHelper mPrefs = new PreferenceHelper(this);
                // The current list is read fresh from preferences under the same per-call key the
                // fragment writes, so the duplicate check sees the saved state.
                ArrayList<Part> temp = mPrefs.getArrayListForCall(this, mCallId, "completed_part_ordered");

                boolean hasFound = false;
                int indexWithinList = 0;
                // Only the first entry with an exactly equal (case-sensitive) item code counts.
                // Its quantity is added to the entered one: 3 already stored plus 2 entered gives
                // 5, and 5 is shown in the prompt. `indexWithinList` stops at that entry's
                // position.
                for (Part p : temp) {
                    if(proposedPart.getItemCode().equals(p.getItemCode())){
                        int newQuanitity = (int) proposedPart.getQuantity() + (int) p.getQuantity();
                        proposedPart.setQuantity(newQuanitity);
                        hasFound = true;
                        break;
                    }
                    indexWithinList++;
                }
                if(hasFound){
                    String updatedQuantity = String.valueOf((int)proposedPart.getQuantity());
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                    builder.setMessage(getString(R.string.inventory_item_part_has_already_been_entered_update_quantity, proposedPart.getItemCode(), updatedQuantity));
                    final int foundIndex = indexWithinList;
                    builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Pass Data Back
                            Intent intent = CompleteUsedPartFragment.prepIntent(proposedPart, "PART ORDERED", foundIndex);
                            // Result 2 makes the fragment replace the entry at `foundIndex` with
                            // the merged part.
                            setResult(2, intent);
                            finish();
                        }
                    });

                    builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining closes the screen with no result, so the stored list stays
                            // unchanged.
                            finish();
                        }
                    });
                    builder.show();
                }
                else{
                    // Pass Data Back
                    Intent intent = CompleteUsedPartFragment.prepIntent(proposedPart, "PART ORDERED",-1);
                    // Index -1 marks a new part; the fragment appends it on result 1.
                    setResult(1, intent);
                    finish();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The quantity is parsed before any setter runs, so a parse failure leaves the part with no
     * item code or quantity. The input checks in `onOptionsItemSelected` run before this method is
     * called.
     */
    private Part getCurrentPart(){
        Part addedPart = new Part();
        try{
            String partname = itemNumberEditText.getText().toString().trim();
            int quantity = Integer.parseInt(quantityEditText.getText().toString().trim());
            addedPart.setItemCode(partname);
            addedPart.setQuantity(quantity);
            addedPart.setForceBill(false);
            addedPart.setCallId(mCallId);
        }catch (Exception e){
            SystemLog.LogException("Add Ordered Item","Unable to build part from entered info.",e);
        }
        return addedPart;
    }
}
