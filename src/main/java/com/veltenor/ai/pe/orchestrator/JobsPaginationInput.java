/*
 * Query values for orchestrator job lists; PEClient drops null fields.
 */
package com.veltenor.ai.pe.orchestrator;

import lombok.Data;

@Data
public class JobsPaginationInput {
    private Integer limit;
    private Integer offset;
    /** deploy, task or plan_task */
    private String type;
}
