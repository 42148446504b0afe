/*
 * Fetches the service contracts for a customer and equipment InsID, and replaces the local
 * service-contract table with them. The parse hooks build one CreateCallServiceContract per
 * ServiceContract element and collect them in a map. processResponse stores that map after a
 * successful request.
 */
package com.melbeno.forza.handler;

import com.melbeno.forza.database.CreateCallServiceContractTable;
import com.melbeno.forza.model.CreateCallServiceContract;
import com.melbeno.forza.util.SystemLog;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class CreateCallServiceContractHandler extends AbstractHandler
{
	private static final String WEB_SERVICE = "/mwa_ws/warranties/equipmentcard/get_equipment_service_contracts";
	public static final String RESULT_NODE = "ServiceContractResult";
	public static final String SERVICE_CONTRACT_NODE = "ServiceContract";
	private static final String INS_ID_PARAM = "insID";
	private static final String CUSTOMER_PARAM = "customer";
	private static final String LOG_TYPE = "Create Call Service Contract Request";
	
	/**
	 * Keyed by the contract id as a string; a repeated id keeps the last contract parsed.
	 */
	private HashMap<String, CreateCallServiceContract> mServiceContracts;
    private CreateCallServiceContract mCurServiceContract;
    private String customer;
	private String insId;
	
	
    public CreateCallServiceContractHandler(String customer, String insId)
   {
        super(null);
        setResultNode(RESULT_NODE);
        
        mServiceContracts = new HashMap<>();
        this.customer = customer;
		this.insId = insId;
		uniqueIdentifier = WEB_SERVICE;
    }

	@Override
    public String getRequestUrl()
    {
		Map<String, String> params = new HashMap<>();
		// Both values are put as given, with no null check.
		params.put(CUSTOMER_PARAM, customer);
		params.put(INS_ID_PARAM, insId);
		return buildSourceRequestURL(WEB_SERVICE, params);
    }
	
	@Override
    protected void processStartTag(String localName, XmlPullParser parser)
    {
        super.processStartTag(localName, parser);
        
        if (localName.equalsIgnoreCase(SERVICE_CONTRACT_NODE))
        {
        	// Each ServiceContract start tag begins a fresh contract, replacing any unfinished
        	// one.
        	mCurServiceContract = new CreateCallServiceContract();
        }
    }
	
	@Override
    protected void processEndTag(String localName)
    {	
		if (localName.equalsIgnoreCase(SERVICE_CONTRACT_NODE))
		{
			mServiceContracts.put(String.valueOf(mCurServiceContract.getContractId()), mCurServiceContract);
			mCurServiceContract = null;
		}
		else
		{
			// Child elements outside a ServiceContract are ignored because the current contract is
			// null there.
			if (mCurServiceContract != null)
			{
				mCurServiceContract.parseData(localName, text);
			}
		}
	    
    	text = "";
    }

	@Override
    public boolean processResponse()
    {
		// Empties the table before inserting the parsed contracts, so only this response's
		// contracts remain. Exceptions are logged and return false, and a failed request is logged
		// without touching the table.
		if (this.requestSucceeded())
    	{
			try
			{
				// empty the table
        		CreateCallServiceContractTable.emptyTable();
        		
        		// add the new list
        		CreateCallServiceContractTable table = new CreateCallServiceContractTable();
        		table.updateCreateCallServiceContracts(mServiceContracts);
				
				return true;
			}
			catch (Exception e)
			{
				String error = "Create Call Service Contract List Failed to update in database. Error: ";
				SystemLog.LogException(LOG_TYPE, error, e);
				
				return false;
			}
    	}
    	else
    	{
    		String error = "Failed to Get Create Call Service Contract List";
    		SystemLog.LogError(LOG_TYPE, error);
    		return false;
    	}
    }
}
