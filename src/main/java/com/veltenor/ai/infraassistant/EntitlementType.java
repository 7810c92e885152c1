package com.veltenor.ai.infraassistant;

/**
 * The entitlements that a PE licence can grant.
 */
public enum EntitlementType {
    PREMIUM_PATCHING
}
