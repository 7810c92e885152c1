/*
 * Limit and offset for patch groups; PEClient drops null fields.
 */
package com.veltenor.ai.pe.patching;

import lombok.Data;

@Data
public class GroupParams {
    private Integer limit;
    private Integer offset;
}
