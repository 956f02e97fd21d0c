/*
 * Turns a batch of agent-reported signals into stored ThreatEvent rows and forwards the serious
 * ones as Kafka messages. ingest loops over the request's items and hands each to processEvent.
 * processEvent classifies the item, builds and saves the entity with device fields taken from the
 * request, and then, for CRITICAL or HIGH severity, builds an AriaThreatEvent with a readable
 * description and passes it to the producer. For each item these steps run strictly in that order,
 * classify, save, publish.
 */
package com.cysaza.aria.service;

import com.cysaza.aria.dto.ThreatEventIngestionRequest;
import com.cysaza.aria.dto.ThreatEventItem;
import com.cysaza.aria.entity.ThreatEvent;
import com.cysaza.aria.kafka.AriaThreatEvent;
import com.cysaza.aria.kafka.AriaThreatProducer;
import com.cysaza.aria.repository.ThreatEventRepository;

import java.time.Instant;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Ingests raw threat event batches from device agents.
 * Applies IOC matching and classification, persists results,
 * and publishes CRITICAL/HIGH severity events to Kafka.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ThreatEventIngestionService {

    private final ThreatEventRepository eventRepository;
    private final ThreatEventClassifier classifier;
    private final AriaThreatProducer producer;

    /**
     * If getEvents returns null, the loop throws before any item runs, since the try only wraps
     * single items.
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void ingest(ThreatEventIngestionRequest request) {
        // Each event is saved in its own transaction; a failing event is logged and skipped so
        // later items still run and earlier ones stay stored.
        for (ThreatEventItem item : request.getEvents()) {
            try {
                processEvent(request, item);
            } catch (Exception e) {
                log.error("Failed to process event {} from {}: {}",
                        item.getSignalKey(), request.getDeviceAgentId(), e.getMessage(), e);
                // Continue processing remaining events — do not fail the entire batch
            }
        }
    }

    private void processEvent(ThreatEventIngestionRequest request, ThreatEventItem item) {
        // Classification runs before the entity is built, and its IOC queries also run outside any
        // surrounding transaction.
        ThreatEventClassifier.ClassificationResult result = classifier.classify(item);

        ThreatEvent.EventType eventType;
        try {
            // An eventType string that is not an enum constant name is stored as OS_EVENT rather
            // than dropping the event.
            eventType = ThreatEvent.EventType.valueOf(item.getEventType());
        } catch (IllegalArgumentException e) {
            eventType = ThreatEvent.EventType.OS_EVENT;
        }

        // Device, agent and institution come from the request, not the item, so every event in a
        // batch shares them. A missing detectedAt is replaced by the server's current time.
        ThreatEvent event = ThreatEvent.builder()
                .deviceId(request.getDeviceId())
                .deviceAgentId(request.getDeviceAgentId())
                .eventType(eventType)
                .signalKey(item.getSignalKey())
                .rawPayload(item.getRawPayload())
                .matchedIoc(result.matchedIoc())
                .severity(result.severity())
                .detectedAt(item.getDetectedAt() != null ? item.getDetectedAt() : Instant.now())
                .attackPhase(result.attackPhase())
                .institutionKey(request.getInstitutionKey())
                .build();

        // If this save throws, nothing is published for the item, and the exception reaches
        // ingest's catch.
        eventRepository.save(event);

        log.info("ARIA event ingested: device={} signal={} severity={} phase={}",
                request.getDeviceAgentId(), item.getSignalKey(),
                result.severity(), result.attackPhase());

        if (shouldPublish(result.severity())) {
            // The save above has already committed, so only stored events are published.
            publishToKafka(event, result);
        }
    }

    /** Only publish CRITICAL and HIGH — other severities are stored but not broadcast. */
    private boolean shouldPublish(ThreatEvent.ThreatSeverity severity) {
        // MEDIUM, LOW and INFO events stay in the database only.
        return severity == ThreatEvent.ThreatSeverity.CRITICAL
                || severity == ThreatEvent.ThreatSeverity.HIGH;
    }

    private void publishToKafka(ThreatEvent event, ThreatEventClassifier.ClassificationResult result) {
        String description = buildDescription(event, result);

        // eventId is a fresh random UUID for each publish, not the database id. Nullable fields
        // such as the IOC values and the phase are passed as null rather than empty strings.
        AriaThreatEvent kafkaEvent = AriaThreatEvent.builder()
                .eventId(UUID.randomUUID())
                .deviceId(event.getDeviceId())
                .deviceAgentId(event.getDeviceAgentId())
                .institutionKey(event.getInstitutionKey())
                .signalKey(event.getSignalKey())
                .eventType(event.getEventType().name())
                .severity(event.getSeverity().name())
                .description(description)
                .matchedIocValue(result.matchedIoc() != null ? result.matchedIoc().getValue() : null)
                .matchedIocType(result.matchedIoc() != null ? result.matchedIoc().getIocType().name() : null)
                .attackPhase(event.getAttackPhase() != null ? event.getAttackPhase().name() : null)
                .sequenceId(event.getSequenceId())
                .detectedAt(event.getDetectedAt())
                .sourceService("cysaza-aria")
                .build();

        producer.publishThreatEvent(kafkaEvent);
    }

    /**
     * For example, signal EVENT_4688 with IOC value tool.exe, description Known tool and phase
     * MALWARE_EXECUTION gives "ARIA threat signal detected: EVENT_4688 — IOC match: tool.exe
     * (Known tool) [Phase: MALWARE_EXECUTION]". Parts whose source is null are simply left out.
     */
    private String buildDescription(ThreatEvent event, ThreatEventClassifier.ClassificationResult result) {
        StringBuilder sb = new StringBuilder();
        sb.append("ARIA threat signal detected: ").append(event.getSignalKey());
        if (result.matchedIoc() != null) {
            sb.append(" — IOC match: ").append(result.matchedIoc().getValue());
            if (result.matchedIoc().getDescription() != null) {
                sb.append(" (").append(result.matchedIoc().getDescription()).append(")");
            }
        }
        if (result.attackPhase() != null) {
            sb.append(" [Phase: ").append(result.attackPhase().name()).append("]");
        }
        return sb.toString();
    }
}
