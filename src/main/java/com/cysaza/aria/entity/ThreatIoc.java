/*
 * Persists one indicator of compromise: a typed value with its source, confidence, lifetime and
 * active flag, which ThreatEvent rows point to when a detection matched it. Builder-made instances
 * default to active, high confidence, source FBI_FLASH and the build-time instant.
 */
package com.cysaza.aria.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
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
 * Maps to the threat_ioc table.
 * Indicators of Compromise — FBI Flash alerts, FS-ISAC, manual.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "threat_ioc")
public class ThreatIoc {

    /**
     * Stored by constant name into database enum types, so a renamed constant no longer matches
     * existing rows or the type's labels.
     */
    public enum IocType { FILENAME, MD5, REGISTRY_KEY, DIRECTORY, SERVICE_NAME, IP, FILE_PATH }
    public enum IocSource { FBI_FLASH, FS_ISAC, MANUAL }
    public enum ConfidenceLevel { HIGH, MEDIUM, LOW }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Enumerated(EnumType.STRING)
    @Column(name = "ioc_type", nullable = false, columnDefinition = "ioc_type")
    private IocType iocType;

    /** The indicator value */
    @Column(nullable = false)
    private String value;

    private String description;

    /**
     * The builder falls back to FBI_FLASH when no source is given, so manually entered indicators
     * need MANUAL set explicitly.
     */
    @Builder.Default
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, columnDefinition = "ioc_source")
    private IocSource source = IocSource.FBI_FLASH;

    @Column(name = "source_ref")
    private String sourceRef;

    @Builder.Default
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, columnDefinition = "confidence_level")
    private ConfidenceLevel confidence = ConfidenceLevel.HIGH;

    @Builder.Default
    @Column(name = "added_at", nullable = false)
    private Instant addedAt = Instant.now();

    /**
     * Null means no expiry, and nothing here compares it with the clock or clears active.
     */
    @Column(name = "expires_at")
    private Instant expiresAt;

    @Builder.Default
    @Column(nullable = false)
    private Boolean active = true;
}
