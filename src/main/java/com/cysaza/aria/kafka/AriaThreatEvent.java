/*
 * Holds one detected threat as a mutable Lombok data object, built or filled field by field. The
 * producer sends it as the record value and uses deviceAgentId as the record key.
 */
package com.cysaza.aria.kafka;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Threat event published to the {@code cysaza.aria.threats} Kafka topic.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AriaThreatEvent {
    /**
     * No default is generated, so an eventId that is never set stays null and is logged as null by
     * the producer.
     */
    private UUID eventId;

    private Long deviceId;

    /** Partition key for Kafka */
    private String deviceAgentId;

    private String institutionKey;

    private String signalKey;

    private String eventType;

    private String severity;

    private String description;

    private String matchedIocValue;

    private String matchedIocType;

    private String attackPhase;

    private UUID sequenceId;

    private Instant detectedAt;

    private String sourceService;
}
