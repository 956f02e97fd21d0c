/*
 * Persists one detection per row, tying a device, a signal key and a severity to an optional
 * matched indicator and an optional attack sequence. Lombok builds instances, the builder stamps
 * detection and creation times with the current instant unless they are given, and Hibernate
 * stores the payload as jsonb and the enums by constant name.
 */
package com.cysaza.aria.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Maps to the threat_event table.
 * Every row is a detection.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "threat_event")
public class ThreatEvent {

    /**
     * Constants are written by name into database enum types, so renaming one stops it matching
     * rows already stored and the type's labels.
     */
    public enum EventType       { PHYSICAL, OS_EVENT, FILE_SYSTEM, COMPOSITE }
    public enum ThreatSeverity  { CRITICAL, HIGH, MEDIUM, LOW, INFO }
    public enum AttackPhase     { PHYSICAL_ACCESS, MALWARE_STAGING, MALWARE_EXECUTION,
                                  PERSISTENCE, CLEANUP }

    /**
     * Null until the row is inserted, because the database assigns it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "device_id")
    private Long deviceId;

    @Column(name = "device_agent_id")
    private String deviceAgentId;

    @Enumerated(EnumType.STRING)
    @Column(name = "event_type", nullable = false, columnDefinition = "threat_event_type")
    private EventType eventType;

    /**
     * Required, so an insert without a signal key fails on the not-null column.
     */
    @Column(name = "signal_key", nullable = false)
    private String signalKey;

    /** Raw signal payload, stored as jsonb */
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(name = "raw_payload", columnDefinition = "jsonb")
    private Map<String, Object> rawPayload;

    /** IoC this event matched, if any */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "matched_ioc_id")
    private ThreatIoc matchedIoc;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, columnDefinition = "threat_severity")
    private ThreatSeverity severity;

    /**
     * When not set, the builder uses the instant build() runs, which can be later than when the
     * signal was actually seen.
     */
    @Builder.Default
    @Column(name = "detected_at", nullable = false)
    private Instant detectedAt = Instant.now();

    @Enumerated(EnumType.STRING)
    @Column(name = "attack_phase", columnDefinition = "attack_phase")
    private AttackPhase attackPhase;

    /** Groups events belonging to the same attack sequence */
    @Column(name = "sequence_id")
    private UUID sequenceId;

    @Column(name = "institution_key")
    private String institutionKey;

    @Builder.Default
    @Column(name = "created_at", nullable = false)
    private Instant createdAt = Instant.now();
}
