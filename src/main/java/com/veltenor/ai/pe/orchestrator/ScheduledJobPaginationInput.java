/*
 * Query values for scheduled jobs; PEClient drops null fields.
 */
package com.veltenor.ai.pe.orchestrator;

import lombok.Data;

@Data
public class ScheduledJobPaginationInput {
    private Integer limit;
    private Integer offset;
    /** deploy, task or plan */
    private String type;
}
