package com.cysaza.aria.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

/**
 * Batch ingestion payload of raw signal events from a single device.
 */
@Data
public class ThreatEventIngestionRequest {

    /** Agent-side device identifier. */
    @NotBlank
    private String deviceAgentId;

    /** CysaZa-assigned device ID. */
    private Long deviceId;

    private String institutionKey;

    @NotEmpty
    @Valid
    private List<ThreatEventItem> events;
}
