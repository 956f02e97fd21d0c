/*
 * Runs ThreatEventClassifier inside a JPA test slice against the configured PostgreSQL database
 * instead of an embedded one, with a fixed set of IoCs stored before each case. Each parameterized
 * case builds a ThreatEventItem from a signal key and a payload, classifies it, and compares
 * severity, attack phase and the matched IoC rendered as type and value. The slice's per-test
 * transaction rolls back the stored IoCs, and the TRUNCATE clears rows left by other test classes.
 */
package com.cysaza.aria.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.cysaza.aria.dto.ThreatEventItem;
import com.cysaza.aria.entity.ThreatEvent.AttackPhase;
import com.cysaza.aria.entity.ThreatEvent.ThreatSeverity;
import com.cysaza.aria.entity.ThreatIoc;
import com.cysaza.aria.entity.ThreatIoc.IocType;
import com.cysaza.aria.repository.ThreatIocRepository;

import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;
import org.springframework.boot.test.autoconfigure.orm.jpa.DataJpaTest;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.jdbc.Sql;

/**
 * Classifier rules against the IoC list in the real PostgreSQL schema; each case rolls back.
 */
@DataJpaTest(showSql = false)
@AutoConfigureTestDatabase(replace = AutoConfigureTestDatabase.Replace.NONE)
@Import(ThreatEventClassifier.class)
@Sql(statements = "TRUNCATE threat_event, threat_ioc")
class ThreatEventClassifierTest {

    @Autowired
    private ThreatEventClassifier classifier;

    @Autowired
    private ThreatIocRepository iocRepository;

    /**
     * Runs inside each case's transaction, so these rows exist only for that case.
     */
    @BeforeEach
    void storeIocs() {
        store(IocType.FILENAME, "evil.exe");
        store(IocType.SERVICE_NAME, "BadSvc");
        store(IocType.REGISTRY_KEY, "HKLM\\Run\\bad");
        store(IocType.DIRECTORY, "C:\\stage");
        // The same value is stored as DIRECTORY and as FILE_PATH so the EVENT_4663 cases can show
        // which type is looked up first.
        store(IocType.FILE_PATH, "C:\\stage");
        store(IocType.FILE_PATH, "C:\\stage\\drop.dll");
        // Stored under the IP type; only the EVENT_6416 case below relies on it.
        store(IocType.IP, "USB\\VID_DEAD");
    }

    private void store(IocType type, String value) {
        iocRepository.save(ThreatIoc.builder().iocType(type).value(value).build());
    }

    /** signal key, payload, severity, phase, matched IoC as "TYPE:value" or null. */
    static Stream<Arguments> cases() {
        // The cases fix these rules. Lookups ignore case: hklm\run\BAD finds HKLM\Run\bad, and
        // EVIL.EXE finds evil.exe. An unknown signal key stays INFO with no phase and no match,
        // even when its payload would match. EVENT_4688 is INFO without a match and HIGH with
        // MALWARE_EXECUTION with one. EVENT_4697 keeps PERSISTENCE and moves from MEDIUM to HIGH
        // on a match. A string processName is used ahead of imageName, while a non-string one is
        // skipped so imageName is tried. EVENT_4663 matches C:\stage as DIRECTORY before
        // FILE_PATH.
        return Stream.of(
                // Signal families with their IoC lookups
                Arguments.of("IOC_PROCESS_MATCH", Map.of("processName", "evil.exe"),
                        ThreatSeverity.HIGH, AttackPhase.MALWARE_EXECUTION, "FILENAME:evil.exe"),
                Arguments.of("REGISTRY_PERSISTENCE_DETECTED", Map.of("keyPath", "hklm\\run\\BAD"),
                        ThreatSeverity.HIGH, AttackPhase.PERSISTENCE, "REGISTRY_KEY:HKLM\\Run\\bad"),
                Arguments.of("SUSPICIOUS_DIRECTORY", Map.of("path", "C:\\stage"),
                        ThreatSeverity.HIGH, AttackPhase.MALWARE_STAGING, "DIRECTORY:C:\\stage"),
                Arguments.of("REMOTE_TOOL_DETECTED", Map.of("fileName", "evil.exe"),
                        ThreatSeverity.MEDIUM, null, "FILENAME:evil.exe"),
                Arguments.of("EVENT_6416", Map.of("deviceDescription", "USB\\VID_DEAD"),
                        ThreatSeverity.HIGH, AttackPhase.PHYSICAL_ACCESS, "IP:USB\\VID_DEAD"),
                Arguments.of("DOOR_OPEN", Map.of(), ThreatSeverity.MEDIUM, AttackPhase.PHYSICAL_ACCESS, null),
                Arguments.of("CARD_READER_TAMPER", Map.of(),
                        ThreatSeverity.HIGH, AttackPhase.PHYSICAL_ACCESS, null),
                Arguments.of("HASH_DRIFT", Map.of(), ThreatSeverity.HIGH, AttackPhase.MALWARE_STAGING, null),
                Arguments.of("VIBRATION_ANOMALY", Map.of(), ThreatSeverity.MEDIUM, null, null),
                Arguments.of("CASH_LOW_UNEXPECTED", Map.of(), ThreatSeverity.HIGH, null, null),
                Arguments.of("EVENT_1102", Map.of(), ThreatSeverity.CRITICAL, AttackPhase.CLEANUP, null),
                Arguments.of("EVENT_4719", Map.of(), ThreatSeverity.HIGH, AttackPhase.CLEANUP, null),
                Arguments.of("NOT_A_SIGNAL", Map.of("processName", "evil.exe"), ThreatSeverity.INFO, null, null),
                // A matched IoC raises the severity of process creation and service install
                Arguments.of("EVENT_4688", Map.of("imageName", "EVIL.EXE"),
                        ThreatSeverity.HIGH, AttackPhase.MALWARE_EXECUTION, "FILENAME:evil.exe"),
                Arguments.of("EVENT_4688", Map.of("imageName", "calc.exe"), ThreatSeverity.INFO, null, null),
                Arguments.of("EVENT_4697", Map.of("serviceDisplayName", "badsvc"),
                        ThreatSeverity.HIGH, AttackPhase.PERSISTENCE, "SERVICE_NAME:BadSvc"),
                Arguments.of("EVENT_4697", Map.of("serviceName", "spooler"),
                        ThreatSeverity.MEDIUM, AttackPhase.PERSISTENCE, null),
                // Payload keys: processName wins over imageName, non-strings are skipped
                Arguments.of("EVENT_4688", Map.of("processName", "calc.exe", "imageName", "evil.exe"),
                        ThreatSeverity.INFO, null, null),
                Arguments.of("EVENT_4688", Map.of("processName", 42, "imageName", "evil.exe"),
                        ThreatSeverity.HIGH, AttackPhase.MALWARE_EXECUTION, "FILENAME:evil.exe"),
                // EVENT_4663 looks up DIRECTORY before FILE_PATH
                Arguments.of("EVENT_4663", Map.of("objectName", "C:\\stage"),
                        ThreatSeverity.HIGH, AttackPhase.MALWARE_STAGING, "DIRECTORY:C:\\stage"),
                Arguments.of("EVENT_4663", Map.of("filePath", "C:\\stage\\drop.dll"),
                        ThreatSeverity.HIGH, AttackPhase.MALWARE_STAGING, "FILE_PATH:C:\\stage\\drop.dll"));
    }

    /**
     * The display name shows the signal key and payload so a failing case can be identified.
     */
    @ParameterizedTest(name = "{0} {1}")
    @MethodSource("cases")
    void classifies(String signalKey, Map<String, Object> payload,
                    ThreatSeverity severity, AttackPhase phase, String matchedIoc) {
        ThreatEventItem item = new ThreatEventItem();
        item.setSignalKey(signalKey);
        // The event type is held fixed, so only the signal key and payload vary between cases.
        item.setEventType("OS_EVENT");
        item.setRawPayload(payload);

        // The result carries severity, attack phase and the matched ThreatIoc entity, read through
        // the accessors below.
        ThreatEventClassifier.ClassificationResult result = classifier.classify(item);

        assertThat(result.severity()).isEqualTo(severity);
        assertThat(result.attackPhase()).isEqualTo(phase);
        // A missing match is compared as null; otherwise the IoC is rendered as TYPE:value to
        // match the last argument.
        assertThat(result.matchedIoc() == null ? null
                : result.matchedIoc().getIocType() + ":" + result.matchedIoc().getValue())
                .isEqualTo(matchedIoc);
    }
}
