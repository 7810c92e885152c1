package com.veltenor.ai.pe;

/**
 * The PE components whose status can be asked for.
 */
public enum Service {
    PUPPET_SERVER,
    PUPPETDB,
    NODE_CLASSIFIER,
    ORCHESTRATOR
}
