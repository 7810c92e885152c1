package com.veltenor.ai;

import lombok.Value;

/**
 * The calling user's PE RBAC token. It is the memory id of tool calls, so it has value equality.
 */
@Value
public class RequestContext {
    String token;
}
