/*
 * Posts a new part transfer request as XML and reports the outcome back to the screen that started
 * it. The two constructors that take a return flag build a warehouse request sent to
 * whse_transfer_request. The one that takes a source and destination builds a technician request
 * sent to add_transfer_request. Each constructor shows a spinner dialog at once, and
 * processResponse dismisses it before either notifying the caller or showing an error alert. The
 * isWarehouse flag picks both the body layout in getRequestData and, through WEB_APPEND, the
 * endpoint.
 */
package com.melbeno.forza.handler;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.text.TextUtils;

import com.melbeno.forza.InventoryReturn;
import com.melbeno.forza.PartTransferRequest;
import com.melbeno.forza.R;
import com.melbeno.forza.util.SystemLog;

import java.util.HashMap;

public class PartTransferRequestHandler extends AbstractHandler {

	private static final String LOG_TYPE = "Part Transfer Request";
    private static final String WEB_SERVICE = "/mwa_ws/inventory.svc/";
	private static final String RESULT_NODE = "NewRecordResult"; 
	private PartTransferRequest partTransferRequest;
	private InventoryReturn inventoryReturn;
	/**
	 * Chooses which caller is notified on success. It is never set in the source-and-destination
	 * constructor, so that path reports to partTransferRequest.
	 */
	private boolean isInventoryReturn;
	private ProgressDialog pDialog;
	private boolean isWarehouse;
	private String partNumber;
	private String quantity;
	private String techID;
	private String warehouseCode;
	private String note;
	/**
	 * The return flag as "Y" or "N", sent verbatim in ToWarehouse and checked again before a
	 * serial is added.
	 */
	private String isReturn;
	private String transferFrom;
	private String transferTo;
	/**
	 * Endpoint name appended to WEB_SERVICE, for example "/mwa_ws/inventory.svc/" +
	 * "whse_transfer_request".
	 */
	private String WEB_APPEND;
	private String serial;

	public PartTransferRequestHandler(PartTransferRequest activity, boolean isReturn, String partNumber, String quantity, String technical_id,
			String warehouseCode, String note, String serial) {
		super(activity);
		partTransferRequest = activity;
		setResultNode(RESULT_NODE);
		setRequestType("post");
		
		isInventoryReturn = false;
		isWarehouse = true;
		this.warehouseCode = warehouseCode;
		techID = technical_id;
		this.partNumber = partNumber;
		this.quantity = quantity;
		this.note = note;
		this.serial = serial;
		WEB_APPEND = "whse_transfer_request";
		inventoryReturn = null;
	      
        if (isReturn) {
        	this.isReturn = "Y";
        } else {
        	this.isReturn = "N";
        }

		// The dialog appears as soon as the handler is built, before any request is sent; only
		// processResponse closes it.
		pDialog = new ProgressDialog(super.activity);
        pDialog.setMessage("Creating a New Transfer Request...");
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.show();

	}
	
	public PartTransferRequestHandler(InventoryReturn instance, boolean isReturn, String partNumber, String quantity, String technical_id,
			String warehouseCode, String note, String serial) {
			super(instance);
			inventoryReturn = instance;
			setResultNode(RESULT_NODE);
			setRequestType("post");
			
			isInventoryReturn = true;
			isWarehouse = true;
			this.warehouseCode = warehouseCode;
			techID = technical_id;
			this.partNumber = partNumber;
			this.quantity = quantity;
			this.note = note;
			this.serial = serial;
			WEB_APPEND = "whse_transfer_request";
			partTransferRequest = null;
		      
	        if (isReturn) {
	        	this.isReturn = "Y";
	        } else {
	        	this.isReturn = "N";
	        }

			pDialog = new ProgressDialog(super.activity);
	        pDialog.setMessage("Creating a New Transfer Request...");
	        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        pDialog.show();

		}

	public PartTransferRequestHandler(PartTransferRequest partTransferRequest, String partNumber, String quantity, String transfer_from, String transfer_to, String serial) {
		super(partTransferRequest);
		this.partTransferRequest = partTransferRequest;
		setRequestType("post");
		setResultNode(RESULT_NODE);
		
		transferFrom = transfer_from;
		transferTo = transfer_to;
		this.serial = serial;
		isWarehouse = false;
		this.partNumber = partNumber;
		this.quantity = quantity;
		this.note = note;
		this.serial = serial;
		WEB_APPEND = "add_transfer_request";
		

        pDialog = new ProgressDialog(activity);
        pDialog.setMessage("Creating a New Transfer Request...");
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.show();

	}
	
	@Override
	public String getRequestData() {
		String data = "";
		
		// User-supplied values pass through htmlEncode so XML-special characters such as < or &
		// are escaped. ToWarehouse is left unencoded because it is only ever "Y" or "N".
		if (isWarehouse) {
			data += "<TransferRequest>";
				
				data += "<TechID>" + TextUtils.htmlEncode(techID) + "</TechID>";
				data += "<Warehouse>"+ TextUtils.htmlEncode(warehouseCode) + "</Warehouse>";
				data += "<ToWarehouse>" + isReturn + "</ToWarehouse>";
				data += "<Note>" + TextUtils.htmlEncode(note) + "</Note>";
				data += "<PartEntries>";
					data += "<PartEntry>";
						data += "<PartNumber>" + TextUtils.htmlEncode(partNumber) + "</PartNumber>";
						data += "<Qty>" + TextUtils.htmlEncode(quantity) + "</Qty>";
						// On the warehouse path a serial is sent only for returns, and only when
						// one was supplied.
						if (isReturn.equalsIgnoreCase("Y") && serial != null) {
							data += "<SerialNumber>" + TextUtils.htmlEncode(serial) + "</SerialNumber>";
						}
					data += "</PartEntry>";	
				data += "</PartEntries>";	
			data += "</TransferRequest>";
		}
		else {
			data += "<TransferRequest>";
				data += "<TransferFrom>"+ TextUtils.htmlEncode(transferFrom) + "</TransferFrom>";
				data += "<TransferTo>"+ TextUtils.htmlEncode(transferTo) + "</TransferTo>";
				data += "<PartEntry>";
					data += "<PartNumber>" + TextUtils.htmlEncode(partNumber) + "</PartNumber>";
					data += "<Qty>" + TextUtils.htmlEncode(quantity) + "</Qty>";
					// The technician path always writes a SerialNumber element.
					data += "<SerialNumber>" + TextUtils.htmlEncode(serial) + "</SerialNumber>";
				data += "</PartEntry>";	
			data += "</TransferRequest>";
			
		}
		 
		return data; 
	}

	@Override
	public String getRequestUrl() {
		HashMap<String, String> params = new HashMap<String, String>();

        // String.format gets no arguments here, so the path is just the two strings joined.
        return buildSourceRequestURL(String.format(WEB_SERVICE + WEB_APPEND),
                params);
	}
	
	@Override
	public boolean processResponse() {
		// Nulling the dialog after dismissing it keeps a repeated call from dismissing it twice.
		if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
		
		if (requestSucceeded()) {
			SystemLog.LogInfo(LOG_TYPE, "Succeeded in Part Transfer Request");
			if(isInventoryReturn) {
				inventoryReturn.onTaskCompleted(requestSucceeded());
			}
			else {
				partTransferRequest.onRequestSucceeded();
			}
			// Success returns true. A failure shows an alert with getReturnMessage() and falls
			// through to return false.
			return true;
		} else {
			SystemLog.LogError(LOG_TYPE, "Failed Part Transfer Request");
			AlertDialog.Builder ad = new AlertDialog.Builder(activity);
			ad.setTitle(getActivity().getString(R.string.error_transfer_request_failed));
			ad.setMessage(getReturnMessage());
			ad.setNeutralButton(getActivity().getString(R.string.button_ok),
					null);
			ad.show();
		}
		return false;
	}

}
