package com.cysaza.aria.controller;

import com.cysaza.aria.dto.ThreatEventIngestionRequest;
import com.cysaza.aria.service.ThreatEventIngestionService;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Receives batched raw signal events and hands them to the ingestion service.
 *
 * <p>Responds with 202 Accepted once the batch has been handed over.
 */
@Slf4j
@RestController
@RequestMapping("/api/aria/ingest")
@RequiredArgsConstructor
public class ThreatEventIngestionController {

    private final ThreatEventIngestionService ingestionService;

    @Value("${aria.internal.service-secret:}")
    private String serviceSecret;

    /**
     * Ingest a batch of raw signal events from a device.
     *
     * <p>If {@link #serviceSecret} is set, callers must supply a matching X-Service-Secret header.
     */
    @PostMapping("/events")
    public ResponseEntity<Void> ingestEvents(
            @RequestHeader(value = "X-Service-Secret", required = false) String secret,
            @Valid @RequestBody ThreatEventIngestionRequest request) {

        // A blank configured secret, which is the default, turns this check off and accepts every
        // caller. Otherwise the header must match exactly, and a missing header is rejected.
        if (!serviceSecret.isBlank() && !serviceSecret.equals(secret)) {
            log.warn("Rejected ingestion request from {} — invalid service secret",
                    request.getDeviceAgentId());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }

        // Body validation runs before this method, so an empty or invalid batch has already been
        // answered with 400. The 202 below only means the batch was handed over, not that it was
        // processed.
        ingestionService.ingest(request);
        return ResponseEntity.accepted().build();
    }
}
