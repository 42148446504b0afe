package com.melbeno.forza.model;

/**
 * A service contract of the equipment chosen for a new call (create_call_service_contract table),
 * filled from the ServiceContract elements of get_equipment_service_contracts.
 */
public class CreateCallServiceContract {

    private String contractId = "";
    private String description = "";

    public void parseData(String tagName, String value) {
        switch (tagName) {
            case "ContractID":
                setContractId(value);
                break;
            case "Description":
                setDescription(value);
                break;
            default:
                break;
        }
    }

    public String getContractId() {
        return contractId;
    }

    public void setContractId(String contractId) {
        this.contractId = contractId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
