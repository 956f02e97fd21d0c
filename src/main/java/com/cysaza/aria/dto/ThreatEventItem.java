/*
 * Describes one signal event inside an ingestion batch; signal key and event type must be
 * non-blank, other fields may be absent.
 */
package com.cysaza.aria.dto;

import jakarta.validation.constraints.NotBlank;

import java.time.Instant;
import java.util.Map;

import lombok.Data;

@Data
public class ThreatEventItem {

    @NotBlank
    private String signalKey;

    @NotBlank
    private String eventType;

    /** Free-form event payload. */
    private Map<String, Object> rawPayload;

    private Instant detectedAt;
}
