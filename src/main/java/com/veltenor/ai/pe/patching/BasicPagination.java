/*
 * Limit and offset for patch jobs; PEClient drops null fields.
 */
package com.veltenor.ai.pe.patching;

import lombok.Data;

@Data
public class BasicPagination {
    private Integer limit;
    private Integer offset;
}
