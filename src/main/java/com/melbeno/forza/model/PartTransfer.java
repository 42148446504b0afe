/*
 * Holds one part transfer record, with every field kept as text, and turns its raw status code
 * into one of the named status messages. parseData fills the fields from tag/value pairs.
 * resetTransferStatusMessage then works out the direction and stores the message produced by the
 * static getTransferStatusMessage. isAllowedToSetDeniedIfMissing reads that stored message, so it
 * needs resetTransferStatusMessage or setTransferStatusMessage to be called first.
 */
package com.melbeno.forza.model;

import android.text.TextUtils;

import java.io.Serializable;

public class PartTransfer implements Serializable {

	/**
	 * Message constants returned by getTransferStatusMessage. TechDenied and WarehouseDenied have
	 * the same text as the raw status values that map to them.
	 */
	public static final String WarehouseRequestRequested = "WarehouseRequestRequested";
	public static final String WarehouseRequestIncomingApproved = "WarehouseRequestIncomingApproved";
	public static final String WarehouseRequestIncomingCancelled = "WarehouseRequestIncomingCancelled";
	public static final String WarehouseRequestCompleted = "WarehouseRequestCompleted";
	public static final String WarehouseRequestCancelled = "WarehouseRequestCancelled";
	
	public static final String WarehouseReturnRequested = "WarehouseReturnRequested";
	public static final String WarehouseReturnIncomingApproved = "WarehouseReturnIncomingApproved";
	public static final String WarehouseReturnIncomingCancelled = "WarehouseReturnIncomingCancelled";
	public static final String WarehouseReturnCompleted = "WarehouseReturnCompleted";
	public static final String WarehouseReturnCancelled = "WarehouseReturnCancelled";
	
	public static final String TechIncomingRequested = "TechIncomingRequested";
	public static final String TechOutgoingApproved = "TechOutgoingApproved";
	public static final String TechIncomingDenied = "TechIncomingDenied";
	public static final String TechIncomingApproved = "TechIncomingApproved";
	public static final String TechIncomingCompleted = "TechIncomingComopleted";
	public static final String TechIncomingCancelled = "TechIncomingCancelled";
	
	public static final String TechOutgoingRequested = "TechOutgoingRequested";
	public static final String TechDenied = "Tech Denied";
	public static final String TechCompleted = "TechCompleted";
	public static final String TechCancelled = "TechCancelled";
	
	public static final String WarehouseDenied = "Warehouse Denied";
	
	/**
	 * The warehouse flag set here picks which branch of getTransferStatusMessage applies.
	 */
	public PartTransfer(boolean isWarehouseTransfer) {
		
		this.setWarehouseTransfer(isWarehouseTransfer);
	}
	
	/**
	 * An empty value becomes null and overwrites the "" default, so getters can return null after
	 * parsing. The "ToWarehouse" tag fills the isWarehouseReturnRequest field. Unknown tags are
	 * ignored.
	 */
	public void parseData(String tagName, String val) {
		
		if (TextUtils.isEmpty(val)) {
			
			val = null;
		}
		
		switch (tagName) {

		case "DocDate":
			setDocDate(val);
			break;
		case "DocNum":
			setDocNum(val);
			break;
		case "TransferFrom":
			setTransferredFrom(val);
			break;
		case "ToWarehouse":
			setWarehouseReturnRequest(val);
			break;
		case "Note":
			setNote(val);
			break;
		case "TransferTo":
			setTransferredTo(val);
			break;
		case "Status":
			setStatus(val);
			break;
		case "Description":
			setPartDescription(val);
			break;
		case "PartNumber":
			setPartNumber(val);
			break;
		case "Price":
			setPartPrice(val);
			break;
		case "Qty":
			setPartQuantity(val);
			break;
		case "Serialized":
			setSerialized(val);
			break;
		}
		
	}
	
	//===============================================
	//Member Variables
	//===============================================
	private String docDate = "", docNum = "", transferredFrom = "", transferredTo = "", status = "", partNumber = "", partDescription = "", partQuantity = "", partPrice = "", isWarehouseReturnRequest = "", note = "", serialized = "0";				
	
	/**
	 * True only for four messages: TechOutgoingRequested, TechIncomingApproved,
	 * WarehouseRequestRequested and WarehouseRequestIncomingApproved. If the message was never
	 * set, the null value makes the first equals call throw.
	 */
	public boolean isAllowedToSetDeniedIfMissing() {
		
		return (this.getTransferStatusMessage().equals(TechOutgoingRequested) || this.getTransferStatusMessage().equals(TechIncomingApproved) || this.getTransferStatusMessage().equals(WarehouseRequestRequested) || this.getTransferStatusMessage().equals(WarehouseRequestIncomingApproved));
	}
	
	/**
	 * The transfer is treated as incoming when techNum equals transferredTo, whatever the
	 * warehouse flag is. techNum must be non-null.
	 */
	public void resetTransferStatusMessage(boolean hasReturnKeyword, String techNum) {
		
		boolean isTechIncomingTransfer = false;
		
		if ((this.isWarehouseTransfer() && techNum.equals(transferredTo)) || techNum.equals(transferredTo)) {
			
			isTechIncomingTransfer = true;
		} else {
			
			isTechIncomingTransfer = false;
		}
		
		transferStatusMessage = getTransferStatusMessage(status, transferredFrom, transferredTo, hasReturnKeyword, isWarehouseTransfer, isTechIncomingTransfer);
	}
	
	/**
	 * The status comparisons are case-sensitive, and status must be non-null. For a warehouse
	 * transfer the return keyword picks between the return and request message sets. For example,
	 * a non-warehouse incoming transfer with status "R" gives TechOutgoingRequested, and the same
	 * status outgoing gives TechIncomingRequested.
	 */
	public static String getTransferStatusMessage(String status, String transferredFrom, String transferredTo, boolean hasReturnKeyword, boolean isWarehouseTransfer, boolean isTechIncomingTransfer) {
		
		String transferMessage = null;
		
		if (isWarehouseTransfer) {
			
			if (hasReturnKeyword) {
				
				if (status.equals("I")) {
					
					transferMessage = WarehouseReturnRequested;
				} else if (status.equals("z")) {
					
					transferMessage = WarehouseReturnIncomingApproved;
				} else if (status.equals("V")) {
					
					transferMessage = WarehouseReturnIncomingCancelled;
				}
			} else {
				
				// Only the request branch accepts lowercase "i" and the WarehouseDenied status.
				if (status.equals("I") || status.equals("i")) {
					
					transferMessage = WarehouseRequestRequested;
				} else if (status.equals("z")) {
					
					transferMessage = WarehouseRequestIncomingApproved;
				} else if (status.equals("V")) {
					
					transferMessage = WarehouseRequestIncomingCancelled;
				} else if (status.equals(WarehouseDenied)) {
					
					transferMessage = WarehouseDenied;
				}
			}
		} else {
			
			if (isTechIncomingTransfer) {
				
				if (status.equals("R")) {
					
					transferMessage = TechOutgoingRequested;
				} else if (status.equals("A")) {
					
					transferMessage = TechIncomingApproved;
				}
			} else {
				
				if (status.equals("R")) {
					
					transferMessage = TechIncomingRequested;
				} else if (status.equals("A")) {
					
					transferMessage = TechOutgoingApproved;
				}
			}
			
			// These codes are checked for both directions, after the "R"/"A" mapping.
			if (status.equals("d")) {
				
				transferMessage = TechIncomingDenied;
			} else if (status.equals("x")) {
				
				transferMessage = TechIncomingCancelled;
			} else if (status.equals("c")) {
				
				transferMessage = TechIncomingCompleted;
			} else if (status.equals("Tech Denied")) {
				
				transferMessage = TechDenied;
			}
		}
		
		// Any status that matched nothing gets the unknown-type text, except "zzr", which maps to
		// WarehouseRequestCancelled whatever the transfer flags are.
		if (TextUtils.isEmpty(transferMessage)) {
			
			transferMessage = "-- unknown transfer type --";
			if (status.equals("zzr")) {
				
				transferMessage = WarehouseRequestCancelled;
			}
		}
		
		return transferMessage;
	}
	
	//========================================
	//Getters n' Setters
	//========================================
	public String getDocDate() {
    	
    	return docDate;
    }
    
    public void setDocDate(String val) {
    	
    	this.docDate = val;
    }
    
    public String getDocNum() {
    	
    	return docNum;
    }
    
    public void setDocNum(String val) {
    	
    	this.docNum = val;
    }
    
    public String getTransferredFrom() {
    	
    	return transferredFrom;
    }
    
    public void setTransferredFrom(String val) {
    	
    	this.transferredFrom = val;
    }
    
    public String getTransferredTo() {
    	
    	return transferredTo;
    }
    
    public void setTransferredTo(String val) {
    	
    	this.transferredTo = val;
    }
    
    public String getStatus() {
    	
    	return status;
    }
    
    public void setStatus(String val) {
    	
    	this.status = val;
    }
    
    public String getPartNumber() {
    	
    	return partNumber;
    }
    
    public void setPartNumber(String val) {
    	
    	this.partNumber = val;
    }
    
    public String getPartDescription() {
    	
    	return partDescription;
    }
    
    public void setPartDescription(String val) {
    	
    	this.partDescription = val;
    }
    
    public String getPartQuantity() {
    	
    	return partQuantity;
    }
    
    public void setPartQuantity(String val) {
    	
    	this.partQuantity = val;
    }
    
    public String getPartPrice() {
    	
    	return partPrice;
    }
    
    public void setPartPrice(String val) {
    	
    	this.partPrice = val;
    }
    
    public String isWarehouseReturnRequest() {
    	
    	return isWarehouseReturnRequest;
    }
    
    public void setWarehouseReturnRequest(String val) {
    	
    	this.isWarehouseReturnRequest = val;
    }
    
    public String getNote() {
    	
    	return note;
    }
    
    public void setNote(String val) {
    	
    	this.note = val;
    }
    
    private String transferStatusMessage;
    
    public String getTransferStatusMessage() {
    	
    	return transferStatusMessage;
    }
    
    public void setTransferStatusMessage(String val) {
    	
    	this.transferStatusMessage = val;
    }
    
    private boolean isWarehouseTransfer;
    
    public boolean isWarehouseTransfer() {
    	
    	return isWarehouseTransfer;
    }
    
    public void setWarehouseTransfer(boolean isWarehouseTransfer) {
    	
    	this.isWarehouseTransfer = isWarehouseTransfer;
    }
    
    /**
     * "0", "false" and "N" in any case mean not serialized; any other text, such as "1" or "Y",
     * means serialized. The default "0" gives false.
     */
    public boolean isSerialized() {
    	
    	if (serialized.equalsIgnoreCase("0") || serialized.equalsIgnoreCase("false") || serialized.equalsIgnoreCase("N")) {
    		
    		return false;
    	} else {
    		
    		return true;
    	}
    }
    
    public void setSerialized(String serialized) {
    	
    	this.serialized = serialized;
    }
	
}
