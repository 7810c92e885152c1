/*
 * Checks the licence by fetching PE's entitlement list on every call and comparing the text of
 * each entry with the enum constant's name, such as PREMIUM_PATCHING.
 */
package com.veltenor.ai.infraassistant;

import com.fasterxml.jackson.databind.JsonNode;
import com.veltenor.ai.pe.PEClient;

/**
 * The licence check: asks PE which entitlements the installation's licence grants.
 */
public class Entitlements {
    final PEClient peClient;

    public Entitlements(PEClient peClient) {
        this.peClient = peClient;
    }

    public boolean isEntitled(EntitlementType type) {
        for (JsonNode entitlement : peClient.getEntitlements()) {
            if (type.name().equals(entitlement.asText())) {
                return true;
            }
        }
        // Also reached when the list is empty or absent.
        return false;
    }
}
