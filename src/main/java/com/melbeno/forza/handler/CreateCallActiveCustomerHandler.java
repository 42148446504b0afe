/*
 * Fetches active business partners that match a search text and replaces the local active-customer
 * table with them. The parse hooks build one CreateCallActiveCustomer per BusinessPartner element
 * and collect them in a map. processResponse writes that map to the table only after the request
 * succeeds.
 */
package com.melbeno.forza.handler;

import com.melbeno.forza.database.CreateCallActiveCustomerTable;
import com.melbeno.forza.model.CreateCallActiveCustomer;
import com.melbeno.forza.util.SystemLog;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class CreateCallActiveCustomerHandler extends AbstractHandler
{
	private static final String WEB_SERVICE = "/mwa_ws/Partners.svc/get_active_customers";
	public static final String RESULT_NODE = "BusinessPartnerResult";
	public static final String BUSINESS_PARTNER_NODE = "BusinessPartner";
	private static final String SEARCH_TEXT_PARAM = "search_text";
	private static final String LOG_TYPE = "Create Call Active Customer Search Request";
	
	/**
	 * Keyed by the partner's bpId as a string; a repeated id keeps the last partner parsed.
	 */
	private HashMap<String, CreateCallActiveCustomer> mActiveCustomers;
    private CreateCallActiveCustomer mCurActiveCustomer;
	private String searchText;
	
	
    public CreateCallActiveCustomerHandler(String searchText)
   {
        super(null);
        setResultNode(RESULT_NODE);
        
        mActiveCustomers = new HashMap<>();
		this.searchText = searchText;
    }

	@Override
    public String getRequestUrl()
    {
		Map<String, String> params = new HashMap<>();
		// searchText is put as given, including null or empty.
		params.put(SEARCH_TEXT_PARAM, searchText);
		return buildSourceRequestURL(WEB_SERVICE, params);
    }
	
	@Override
    protected void processStartTag(String localName, XmlPullParser parser)
    {
        super.processStartTag(localName, parser);
        
        // Each BusinessPartner start tag begins a fresh customer, replacing any unfinished one.
        if (localName.equalsIgnoreCase(BUSINESS_PARTNER_NODE))
        {
        	mCurActiveCustomer = new CreateCallActiveCustomer();
        }
    }
	
	@Override
    protected void processEndTag(String localName)
    {	
		if (localName.equalsIgnoreCase(BUSINESS_PARTNER_NODE))
		{
			mActiveCustomers.put(String.valueOf(mCurActiveCustomer.getBpId()), mCurActiveCustomer);
			mCurActiveCustomer = null;
		}
		else
		{
			// Elements outside a BusinessPartner are ignored because the current customer is null
			// there.
			if (mCurActiveCustomer != null)
			{
				mCurActiveCustomer.parseData(localName, text);
			}
		}
	    
    	text = "";
    }

	@Override
    public boolean processResponse()
    {
		// The table is emptied before the new map is written, so the stored list reflects only
		// this response. An exception in either step is logged and returns false.
		if (this.requestSucceeded())
    	{
			try
			{
				// empty the table
        		CreateCallActiveCustomerTable.emptyTable();
        		
        		// add the new list
        		CreateCallActiveCustomerTable table = new CreateCallActiveCustomerTable();
        		table.updateActiveCustomers(mActiveCustomers);
				
				return true;
			}
			catch (Exception e)
			{
				String error = "Create Call Active Customer List Failed to update in database. Error: ";
				SystemLog.LogException(LOG_TYPE, error, e);
				
				return false;
			}
    	}
    	else
    	{
    		String error = "Failed to Get Create Call Active Customer List";
    		SystemLog.LogError(LOG_TYPE, error);
    		return false;
    	}
    }
}
