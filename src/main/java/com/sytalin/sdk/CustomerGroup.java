/*
 * Represents one customer group read from a JSON object with groupid, description and isdefault.
 * parseCustomerGroup is the only builder shown, and the getters return the parsed values
 * unchanged.
 */
package com.sytalin.sdk;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Defines a customer group.
 */
public class CustomerGroup {

    private String CustomerGroupId;
    private String Description;
    private Boolean IsDefault;


    /**
     * Package-private, so code outside the package gets groups only through parsing.
     */
    CustomerGroup(String customerGroupId, String description, Boolean isDefault) {
        this.CustomerGroupId = customerGroupId;
        this.Description = description;
        this.IsDefault = isDefault;
    }

    /**
     * All three keys are required. Any missing or mistyped key is logged and rethrown as a plain
     * Exception carrying the original message.
     */
    static CustomerGroup parseCustomerGroup(JSONObject customerGroup) throws Exception {
        try {
            String customerGroupId = customerGroup.getString("groupid");
            String description = customerGroup.getString("description");
            Boolean isDefault = customerGroup.getBoolean("isdefault");

            return new CustomerGroup(customerGroupId, description, isDefault);

        } catch (JSONException | IllegalArgumentException e) {
            Log.e(CustomerGroup.class.getSimpleName(), e.getMessage() + "\n" + Log.getStackTraceString(e));
            throw new Exception(e.getMessage(), e.getCause());
        }
    }

    /**
     * Get CustomerGroupId
     *
     * @return CustomerGroupId
     */
    public String getCustomerGroupId() {
        return CustomerGroupId;
    }

    /**
     * Get Description
     *
     * @return Descriptive text
     */
    public String getDescription() {
        return Description;
    }

    /**
     * Get if it is a default group for customer
     *
     * @return If it is a default group
     */
    public Boolean getIsDefault() { return IsDefault; }

    @Override
    public String toString() {
        return "CustomerGroup [CustomerGroupId=" + CustomerGroupId + ", Description=" +
                Description + ", IsDefault=" +
                IsDefault + "]";
    }
}
