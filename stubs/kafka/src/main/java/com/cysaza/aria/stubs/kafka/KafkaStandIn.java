package com.cysaza.aria.stubs.kafka;

import java.time.Duration;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.kafka.test.EmbeddedKafkaZKBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

/**
 * Stand-in for the platform's Kafka cluster, which is not part of ARIA: one real broker on
 * localhost:9092 from spring-kafka-test's embedded broker. It prints each record that arrives on
 * cysaza.aria.threats (key and JSON value), standing in for the platform's consumers of that topic.
 */
public class KafkaStandIn {

    private static final String TOPIC_THREATS = "cysaza.aria.threats";

    public static void main(String[] args) {
        EmbeddedKafkaZKBroker broker = new EmbeddedKafkaZKBroker(1, true, 1, TOPIC_THREATS).kafkaPorts(9092);
        broker.afterPropertiesSet();
        Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
        System.out.println("Kafka stand-in on " + broker.getBrokersAsString() + ", printing " + TOPIC_THREATS);

        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(
                KafkaTestUtils.consumerProps("aria-kafka-stand-in", "true", broker),
                new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(List.of(TOPIC_THREATS));
            while (true) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofSeconds(1))) {
                    System.out.println(record.key() + " " + record.value());
                }
            }
        }
    }
}
