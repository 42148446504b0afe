/*
 * Fetches equipment cards, filtered either by a customer or by free search text, and replaces the
 * local equipment-card table with them. The parse hooks build one CreateCallEquipmentCard per
 * EquipmentCard element and collect them in a map. processResponse writes that map out only when
 * the request succeeds.
 */
package com.melbeno.forza.handler;

import com.melbeno.forza.database.CreateCallEquipmentCardTable;
import com.melbeno.forza.model.CreateCallEquipmentCard;
import com.melbeno.forza.util.SystemLog;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class CreateCallEquipmentCardHandler extends AbstractHandler
{
	private static final String WEB_SERVICE = "/mwa_ws/warranties/equipmentcard/get_equipment_cards";
	public static final String RESULT_NODE = "EquipmentCardResult";
	public static final String EQUIPMENT_CARD_NODE = "EquipmentCard";
	private static final String SEARCH_TEXT_PARAM = "search_text";
	private static final String CUSTOMER_PARAM = "customer";
	private static final String LOG_TYPE = "Create Call Equipment Card Search Request";
	
	/**
	 * Keyed by the card's InsID as a string; a repeated id keeps the last card parsed.
	 */
	private HashMap<String, CreateCallEquipmentCard> mEquipmentCards;
    private CreateCallEquipmentCard mCurEquipmentCard;
	private String searchText;
	private boolean isSearchingByCustomer;
	
	
	public CreateCallEquipmentCardHandler(String searchText, boolean isSearchingByCustomer)
   {
        super(null);
        setResultNode(RESULT_NODE);
        
        mEquipmentCards = new HashMap<>();
        this.isSearchingByCustomer = isSearchingByCustomer;
		this.searchText = searchText;
    }

	@Override
    public String getRequestUrl()
    {
		Map<String, String> params = new HashMap<>();
		// A null search text sends no filter; otherwise the flag picks the key, so ("abc", true)
		// sends customer=abc and ("abc", false) sends search_text=abc.
		if (searchText != null) {
			params.put((isSearchingByCustomer ? CUSTOMER_PARAM : SEARCH_TEXT_PARAM), searchText);
		}

		return buildSourceRequestURL(WEB_SERVICE, params);
    }
	
	@Override
    protected void processStartTag(String localName, XmlPullParser parser)
    {
        super.processStartTag(localName, parser);
        
        if (localName.equalsIgnoreCase(EQUIPMENT_CARD_NODE))
        {
        	// Each EquipmentCard start tag begins a fresh card, replacing any unfinished one.
        	mCurEquipmentCard = new CreateCallEquipmentCard();
        }
    }
	
	@Override
    protected void processEndTag(String localName)
    {	
		if (localName.equalsIgnoreCase(EQUIPMENT_CARD_NODE))
		{
			mEquipmentCards.put(String.valueOf(mCurEquipmentCard.getInsID()), mCurEquipmentCard);
			mCurEquipmentCard = null;
		}
		else
		{
			// Child elements outside an EquipmentCard are skipped because the current card is null
			// there.
			if (mCurEquipmentCard != null)
			{
				mCurEquipmentCard.parseData(localName, text);
			}
		}
	    
    	text = "";
    }

	@Override
    public boolean processResponse()
    {
		// Clears the table, then writes every parsed card through static table methods. Any
		// exception is logged and returns false, and a failed request is logged without touching
		// the table.
		if (this.requestSucceeded())
    	{
			try
			{
				// empty the table
        		CreateCallEquipmentCardTable.emptyTable();
        		
        		// add the new list
        		CreateCallEquipmentCardTable.updateEquipmentCards(mEquipmentCards);
				
				return true;
			}
			catch (Exception e)
			{
				String error = "Create Call Equipment Card List Failed to update in database";
				SystemLog.LogException(LOG_TYPE, error, e);
				
				return false;
			}
    	}
    	else
    	{
    		String error = "Failed to Get Create Call Equipment Card List";
    		SystemLog.LogError(LOG_TYPE, error);
    		
    		return false;
    	}
    }
}
