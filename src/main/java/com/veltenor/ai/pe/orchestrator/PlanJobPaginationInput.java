/*
 * Limit and offset for plan jobs; PEClient drops null fields.
 */
package com.veltenor.ai.pe.orchestrator;

import lombok.Data;

@Data
public class PlanJobPaginationInput {
    private Integer limit;
    private Integer offset;
}
