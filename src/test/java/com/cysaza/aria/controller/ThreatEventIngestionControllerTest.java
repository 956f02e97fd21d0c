package com.cysaza.aria.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.cysaza.aria.entity.ThreatEvent;
import com.cysaza.aria.entity.ThreatIoc;
import com.cysaza.aria.kafka.AriaKafkaConfig;
import com.cysaza.aria.repository.ThreatEventRepository;
import com.cysaza.aria.repository.ThreatIocRepository;

import com.jayway.jsonpath.JsonPath;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Pageable;
import org.springframework.http.MediaType;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.test.context.jdbc.Sql;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultMatcher;

/**
 * The ingestion job through the running application: PostgreSQL for storage, an embedded broker
 * for cysaza.aria.threats.
 */
@SpringBootTest(properties = "aria.internal.service-secret=test-secret")
@AutoConfigureMockMvc
@EmbeddedKafka(topics = AriaKafkaConfig.TOPIC_THREATS, bootstrapServersProperty = "spring.kafka.bootstrap-servers")
@Sql(statements = "TRUNCATE threat_event, threat_ioc")
class ThreatEventIngestionControllerTest {

    private static final String BATCH = """
            {"deviceAgentId":"atm-7","deviceId":7,"institutionKey":"bank-a","events":[
              {"signalKey":"EVENT_4688","eventType":"OS_EVENT","detectedAt":"2026-12-01T10:00:01Z",
               "rawPayload":{"processName":"EVIL.exe","pid":4}},
              {"signalKey":"DOOR_OPEN","eventType":"PHYSICAL","detectedAt":"2026-12-01T10:00:02Z"},
              {"signalKey":"EVENT_1102","eventType":"log_cleared","detectedAt":"2026-12-01T10:00:03Z"}]}
            """;

    @Autowired
    private MockMvc mvc;

    @Autowired
    private ThreatIocRepository iocRepository;

    @Autowired
    private ThreatEventRepository eventRepository;

    @Autowired
    private EmbeddedKafkaBroker broker;

    private void ingest(String secret, String body, ResultMatcher expected) throws Exception {
        var request = post("/api/aria/ingest/events").contentType(MediaType.APPLICATION_JSON).content(body);
        mvc.perform(secret == null ? request : request.header("X-Service-Secret", secret)).andExpect(expected);
    }

    @Test
    void storesTheBatchAndPublishesHighAndCritical() throws Exception {
        ThreatIoc ioc = iocRepository.save(ThreatIoc.builder()
                .iocType(ThreatIoc.IocType.FILENAME).value("evil.exe").description("ATM jackpotting").build());
        Consumer<String, String> consumer = new KafkaConsumer<>(
                KafkaTestUtils.consumerProps("ingestion-test", "false", broker),
                new StringDeserializer(), new StringDeserializer());
        broker.consumeFromAnEmbeddedTopic(consumer, AriaKafkaConfig.TOPIC_THREATS);

        ingest("test-secret", BATCH, status().isAccepted());

        List<ThreatEvent> events = eventRepository
                .findByDeviceAgentIdOrderByDetectedAtDesc("atm-7", Pageable.unpaged()).getContent();
        assertThat(events).extracting(ThreatEvent::getSignalKey, ThreatEvent::getEventType,
                        ThreatEvent::getSeverity, ThreatEvent::getAttackPhase)
                .containsExactly(
                        tuple("EVENT_1102", ThreatEvent.EventType.OS_EVENT,
                                ThreatEvent.ThreatSeverity.CRITICAL, ThreatEvent.AttackPhase.CLEANUP),
                        tuple("DOOR_OPEN", ThreatEvent.EventType.PHYSICAL,
                                ThreatEvent.ThreatSeverity.MEDIUM, ThreatEvent.AttackPhase.PHYSICAL_ACCESS),
                        tuple("EVENT_4688", ThreatEvent.EventType.OS_EVENT,
                                ThreatEvent.ThreatSeverity.HIGH, ThreatEvent.AttackPhase.MALWARE_EXECUTION));
        ThreatEvent execution = events.get(2);
        assertThat(execution.getMatchedIoc().getId()).isEqualTo(ioc.getId());
        assertThat(execution.getRawPayload()).isEqualTo(Map.of("processName", "EVIL.exe", "pid", 4));
        assertThat(execution.getDeviceId()).isEqualTo(7L);
        assertThat(execution.getInstitutionKey()).isEqualTo("bank-a");
        assertThat(events.get(0).getMatchedIoc()).isNull();

        List<ConsumerRecord<String, String>> records = new ArrayList<>();
        KafkaTestUtils.getRecords(consumer, Duration.ofSeconds(10), 2).forEach(records::add);
        consumer.close();
        assertThat(records).extracting(ConsumerRecord::key).containsOnly("atm-7");
        assertThat(records).extracting(r -> JsonPath.<String>read(r.value(), "$.description")).containsExactly(
                "ARIA threat signal detected: EVENT_4688 — IOC match: evil.exe (ATM jackpotting)"
                        + " [Phase: MALWARE_EXECUTION]",
                "ARIA threat signal detected: EVENT_1102 [Phase: CLEANUP]");
    }

    @Test
    void keepsTheRestOfTheBatchWhenOneEventFailsToSave() throws Exception {
        // PostgreSQL refuses the escaped NUL in JSONB, so the first event fails at save.
        ingest("test-secret", """
                {"deviceAgentId":"atm-8","events":[
                  {"signalKey":"DOOR_OPEN","eventType":"PHYSICAL","rawPayload":{"note":"a\\u0000"}},
                  {"signalKey":"OUT_OF_SERVICE","eventType":"PHYSICAL"}]}
                """, status().isAccepted());

        assertThat(eventRepository.findAll()).extracting(ThreatEvent::getSignalKey).containsExactly("OUT_OF_SERVICE");
    }

    @Test
    void rejectsWrongSecretAndInvalidBatches() throws Exception {
        ingest(null, BATCH, status().isUnauthorized());
        ingest("wrong", BATCH, status().isUnauthorized());
        assertThat(eventRepository.count()).isZero();

        ingest("test-secret", "{\"deviceAgentId\":\"atm-7\",\"events\":[]}", status().isBadRequest());
        ingest("test-secret", BATCH.replace("\"atm-7\"", "\" \""), status().isBadRequest());
    }
}
