package com.cysaza.aria.kafka;

import org.apache.kafka.clients.admin.NewTopic;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.config.TopicBuilder;

/**
 * Aria Kafka topic configuration.
 *
 * <p>Topology:
 * <ul>
 *   <li>{@code cysaza.aria.threats} — 1 partition, 1 replica, key = deviceAgentId</li>
 * </ul>
 * </p>
 */
@Configuration
public class AriaKafkaConfig {

    /**
     * Topic name shared with the producer, which sends to this constant.
     */
    public static final String TOPIC_THREATS = "cysaza.aria.threats";

    @Bean
    public NewTopic ariaThreatsTopic() {
        // With a single partition every event lands on partition 0, so the deviceAgentId key does
        // not spread load; it only keeps per-device order, which one partition already gives.
        return TopicBuilder.name(TOPIC_THREATS)
            .partitions(1)
            .replicas(1)
            .build();
    }
}
