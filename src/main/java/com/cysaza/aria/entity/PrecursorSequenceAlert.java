/*
 * Records an alert against a device agent with the time it fired and, once closed, the time it was
 * resolved; the id is assigned by the database on insert.
 */
package com.cysaza.aria.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Maps to the precursor_sequence_alert table.
 * An alert stays open while resolvedAt is null.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "precursor_sequence_alert")
public class PrecursorSequenceAlert {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "device_agent_id", nullable = false)
    private String deviceAgentId;

    /**
     * Without Builder.Default the builder would ignore the initializer and leave this null against
     * a NOT NULL column; the current time is taken when build() runs with no explicit value.
     */
    @Builder.Default
    @Column(name = "triggered_at", nullable = false)
    private Instant triggeredAt = Instant.now();

    @Column(name = "resolved_at")
    private Instant resolvedAt;
}
