/*
 * Sends threat events to the threats topic without blocking the caller. The Kafka send completes
 * later, and a failed delivery is only logged, never returned to the caller.
 */
package com.cysaza.aria.kafka;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class AriaThreatProducer {

    private final KafkaTemplate<String, Object> kafkaTemplate;

    /**
     * Publish an {@link AriaThreatEvent} to {@code cysaza.aria.threats}.
     * The send result is only logged asynchronously.
     *
     * @param event the threat event to publish
     */
    public void publishThreatEvent(AriaThreatEvent event) {
        // Events with no agent id all share the key "unknown", so they land together on one
        // partition instead of being spread per device.
        String key = event.getDeviceAgentId() != null ? event.getDeviceAgentId() : "unknown";
        kafkaTemplate.send(AriaKafkaConfig.TOPIC_THREATS, key, event)
            .whenComplete((result, ex) -> {
                // Only the exception's message is logged, without its stack trace.
                if (ex != null) {
                    log.error("Failed to publish ARIA threat event {} to Kafka: {}", event.getEventId(), ex.getMessage());
                } else {
                    log.debug("Published ARIA threat event {} (signal={}, severity={}) to partition {}",
                            event.getEventId(), event.getSignalKey(), event.getSeverity(),
                            result.getRecordMetadata().partition());
                }
            });
    }
}
