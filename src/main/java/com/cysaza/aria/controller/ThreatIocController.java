/*
 * Exposes REST endpoints to list, create, edit and soft-delete indicator records, reading and
 * writing them directly through the repository with no service layer in between. Listing combines
 * an optional type filter with an active-only flag that defaults to true. The /active endpoint has
 * no role annotation here, while every other endpoint requires one of two admin roles. Create
 * always stamps the source as manual, and deletion only clears the active flag, so deactivated
 * records still show when activeOnly is false.
 */
package com.cysaza.aria.controller;

import com.cysaza.aria.entity.ThreatIoc;
import com.cysaza.aria.repository.ThreatIocRepository;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.List;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Manage Indicators of Compromise (IoC feed).
 */
@RestController
@RequestMapping("/api/aria/ioc")
@RequiredArgsConstructor
public class ThreatIocController {

    private final ThreatIocRepository iocRepository;

    @GetMapping
    @PreAuthorize("hasAnyRole('MSP_ADMIN','BCOS_ADMIN')")
    public List<ThreatIoc> getAll(
            @RequestParam(required = false) ThreatIoc.IocType type,
            @RequestParam(required = false, defaultValue = "true") boolean activeOnly) {
        // With a type and activeOnly=false there is no matching repository query, so every record
        // is loaded and filtered by type in memory.
        if (type != null) {
            return activeOnly
                    ? iocRepository.findByActiveTrueAndIocType(type)
                    : iocRepository.findAll().stream().filter(i -> i.getIocType() == type).toList();
        }
        // Without a type, activeOnly picks between active records only and all records, inactive
        // ones included.
        return activeOnly ? iocRepository.findByActiveTrue() : iocRepository.findAll();
    }

    /**
     * Gives the same result as getAll with activeOnly left at true, but the type is the only
     * parameter it takes.
     */
    @GetMapping("/active")
    public List<ThreatIoc> getActive(@RequestParam(required = false) ThreatIoc.IocType type) {
        return type != null
                ? iocRepository.findByActiveTrueAndIocType(type)
                : iocRepository.findByActiveTrue();
    }

    @PostMapping
    @PreAuthorize("hasAnyRole('MSP_ADMIN','BCOS_ADMIN')")
    public ResponseEntity<ThreatIoc> create(@Valid @RequestBody CreateIocRequest request) {
        // Confidence falls back to MEDIUM when the request omits it. The active flag is not set
        // here, so it is whatever the builder yields.
        ThreatIoc ioc = ThreatIoc.builder()
                .iocType(request.getIocType())
                .value(request.getValue())
                .description(request.getDescription())
                .source(ThreatIoc.IocSource.MANUAL)
                .sourceRef(request.getSourceRef())
                .confidence(request.getConfidence() != null
                        ? request.getConfidence() : ThreatIoc.ConfidenceLevel.MEDIUM)
                .expiresAt(request.getExpiresAt())
                .build();
        return ResponseEntity.ok(iocRepository.save(ioc));
    }

    @PutMapping("/{id}")
    @PreAuthorize("hasAnyRole('MSP_ADMIN','BCOS_ADMIN')")
    public ResponseEntity<ThreatIoc> update(@PathVariable Long id,
                                             @Valid @RequestBody CreateIocRequest request) {
        // An unknown id returns 404. Otherwise the loaded entity is changed in place and saved
        // back.
        return iocRepository.findById(id).map(ioc -> {
            ioc.setValue(request.getValue());
            ioc.setDescription(request.getDescription());
            // An omitted confidence keeps the stored value, unlike create, which defaults to
            // MEDIUM.
            ioc.setConfidence(request.getConfidence() != null
                    ? request.getConfidence() : ioc.getConfidence());
            // Description and expiry are overwritten as sent, so leaving them out clears them to
            // null. The request's type and source ref are not applied on update.
            ioc.setExpiresAt(request.getExpiresAt());
            return ResponseEntity.ok(iocRepository.save(ioc));
        }).orElse(ResponseEntity.notFound().build());
    }

    /**
     * Soft-delete: marks IoC inactive.
     */
    @DeleteMapping("/{id}")
    @PreAuthorize("hasAnyRole('MSP_ADMIN','BCOS_ADMIN')")
    public ResponseEntity<Void> deactivate(@PathVariable Long id) {
        // The row is kept with active set to false, so later lookups by id still find it and a
        // repeated call returns 204 again.
        return iocRepository.findById(id).map(ioc -> {
            ioc.setActive(false);
            iocRepository.save(ioc);
            // The explicit Void type argument makes this branch's type match the notFound fallback
            // in orElse.
            return ResponseEntity.noContent().<Void>build();
        }).orElse(ResponseEntity.notFound().build());
    }

    /**
     * Shared body for create and update. Validation requires a type and a non-blank value on both,
     * even though update does not apply the type.
     */
    @Data
    public static class CreateIocRequest {
        @NotNull
        private ThreatIoc.IocType iocType;
        @NotBlank
        private String value;
        private String description;
        private String sourceRef;
        private ThreatIoc.ConfidenceLevel confidence;
        private Instant expiresAt;
    }
}
