/*
 * Maps each incoming threat signal to a severity, an optional attack phase and an optional
 * matching indicator of compromise. classify switches on the item's signal key, and some branches
 * pull a candidate value out of the raw payload with extractString, then look it up among active
 * IOCs of one type through the repository. The lookup is an exact, case-insensitive value match,
 * so each branch costs at most one or two queries. The outcome goes back as a
 * ClassificationResult, and no state is kept between calls beyond the injected repository.
 */
package com.cysaza.aria.service;

import com.cysaza.aria.dto.ThreatEventItem;
import com.cysaza.aria.entity.ThreatEvent;
import com.cysaza.aria.entity.ThreatIoc;
import com.cysaza.aria.repository.ThreatIocRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Classifies raw {@link ThreatEventItem} signals: determines severity, attack phase,
 * and matches against the IOC list.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ThreatEventClassifier {

    private final ThreatIocRepository iocRepository;

    /**
     * phase and matchedIoc may be null. Several branches set no phase, and any lookup can miss.
     */
    public record ClassificationResult(
            ThreatEvent.ThreatSeverity severity,
            ThreatEvent.AttackPhase attackPhase,
            ThreatIoc matchedIoc
    ) {}

    /**
     * Severity comes from the signal key alone, except for EVENT_4697 and EVENT_4688, where a hit
     * on the IOC lookup raises it. A null signal key makes the string switch throw
     * NullPointerException.
     */
    public ClassificationResult classify(ThreatEventItem item) {
        String signal = item.getSignalKey();
        ThreatEvent.AttackPhase phase = null;
        ThreatIoc matchedIoc = null;

        // phase and matchedIoc are assigned inside the switch arms as side effects, while the
        // arm's yield gives severity. Arms that assign neither leave them null.
        ThreatEvent.ThreatSeverity severity = switch (signal) {
            // ── Process/file name IOC matches
            case "IOC_PROCESS_MATCH", "IOC_FILENAME_MATCH" -> {
                matchedIoc = matchProcessName(item);
                phase = ThreatEvent.AttackPhase.MALWARE_EXECUTION;
                yield ThreatEvent.ThreatSeverity.HIGH;
            }

            // ── Registry persistence detection
            case "REGISTRY_PERSISTENCE_DETECTED" -> {
                phase = ThreatEvent.AttackPhase.PERSISTENCE;
                matchedIoc = matchRegistryKey(item);
                yield ThreatEvent.ThreatSeverity.HIGH;
            }

            // ── Suspicious directory file activity
            case "SUSPICIOUS_DIRECTORY" -> {
                phase = ThreatEvent.AttackPhase.MALWARE_STAGING;
                matchedIoc = matchDirectory(item);
                yield ThreatEvent.ThreatSeverity.HIGH;
            }

            // ── Remote access tool detected (no attack phase)
            case "REMOTE_TOOL_DETECTED" -> {
                matchedIoc = matchProcessName(item);
                yield ThreatEvent.ThreatSeverity.MEDIUM;
            }

            // ── Physical access signals ────────────────────────────────────
            case "EVENT_6416", "EVENT_2003" -> {
                phase = ThreatEvent.AttackPhase.PHYSICAL_ACCESS;
                matchedIoc = matchUsb(item);
                yield ThreatEvent.ThreatSeverity.HIGH;
            }
            case "DOOR_OPEN" -> {
                phase = ThreatEvent.AttackPhase.PHYSICAL_ACCESS;
                yield ThreatEvent.ThreatSeverity.MEDIUM;
            }
            case "USB_INSERTION" -> {
                phase = ThreatEvent.AttackPhase.PHYSICAL_ACCESS;
                yield ThreatEvent.ThreatSeverity.HIGH;
            }
            case "CARD_READER_TAMPER" -> {
                phase = ThreatEvent.AttackPhase.PHYSICAL_ACCESS;
                yield ThreatEvent.ThreatSeverity.HIGH;
            }

            // ── Fileless / staging signals ─────────────────────────────────
            case "EVENT_4663" -> {
                phase = ThreatEvent.AttackPhase.MALWARE_STAGING;
                matchedIoc = matchFilePath(item);
                yield ThreatEvent.ThreatSeverity.HIGH;
            }
            case "HASH_DRIFT" -> {
                phase = ThreatEvent.AttackPhase.MALWARE_STAGING;
                yield ThreatEvent.ThreatSeverity.HIGH;
            }

            // ── Persistence signals ────────────────────────────────────────
            case "EVENT_4697" -> {
                phase = ThreatEvent.AttackPhase.PERSISTENCE;
                matchedIoc = matchServiceName(item);
                // Service install is HIGH only when the service name equals an active SERVICE_NAME
                // IOC. For example, a payload serviceName with no matching row gives MEDIUM with
                // phase PERSISTENCE.
                yield matchedIoc != null
                        ? ThreatEvent.ThreatSeverity.HIGH
                        : ThreatEvent.ThreatSeverity.MEDIUM;
            }

            // ── Malware execution ──────────────────────────────────────────
            case "EVENT_4688" -> {
                // A process start with no IOC hit is routine, so it stays INFO with a null phase.
                // Only a match sets MALWARE_EXECUTION and HIGH.
                matchedIoc = matchProcessName(item);
                if (matchedIoc != null) {
                    phase = ThreatEvent.AttackPhase.MALWARE_EXECUTION;
                    yield ThreatEvent.ThreatSeverity.HIGH;
                }
                yield ThreatEvent.ThreatSeverity.INFO;
            }

            // ── Environmental anomalies (MEDIUM precursor) ─────────────────
            case "VIBRATION_ANOMALY", "POWER_CYCLE_UNEXPECTED", "OUT_OF_SERVICE" ->
                    ThreatEvent.ThreatSeverity.MEDIUM;
            // Like the anomaly keys above, this arm does no IOC lookup and sets no phase.
            case "CASH_LOW_UNEXPECTED" -> ThreatEvent.ThreatSeverity.HIGH;

            // ── Cleanup signals ────────────────────────────────────────────
            case "EVENT_1102" -> {
                phase = ThreatEvent.AttackPhase.CLEANUP;
                yield ThreatEvent.ThreatSeverity.CRITICAL;
            }
            case "EVENT_4719" -> {
                phase = ThreatEvent.AttackPhase.CLEANUP;
                yield ThreatEvent.ThreatSeverity.HIGH;
            }

            // Unknown keys are not rejected. They are stored as INFO with no phase or IOC, and
            // only a debug log records them.
            default -> {
                log.debug("Unclassified signal key: {}", signal);
                yield ThreatEvent.ThreatSeverity.INFO;
            }
        };

        return new ClassificationResult(severity, phase, matchedIoc);
    }

    // ── IOC matchers ──────────────────────────────────────────────────────────

    private ThreatIoc matchProcessName(ThreatEventItem item) {
        // The first non-blank value among processName, imageName and fileName wins, and only
        // FILENAME-type IOCs are searched.
        String name = extractString(item, "processName", "imageName", "fileName");
        if (name == null) return null;
        return iocRepository.findByActiveTrueAndIocTypeAndValueIgnoreCase(ThreatIoc.IocType.FILENAME, name)
                .orElse(null);
    }

    private ThreatIoc matchServiceName(ThreatEventItem item) {
        String name = extractString(item, "serviceName", "serviceDisplayName");
        if (name == null) return null;
        return iocRepository.findByActiveTrueAndIocTypeAndValueIgnoreCase(ThreatIoc.IocType.SERVICE_NAME, name)
                .orElse(null);
    }

    /**
     * At most two queries run here. If the path equals an active DIRECTORY value, the FILE_PATH
     * lookup is skipped and the directory IOC is returned.
     */
    private ThreatIoc matchFilePath(ThreatEventItem item) {
        String path = extractString(item, "objectName", "filePath");
        if (path == null) return null;
        // Check DIRECTORY IOC first, then FILE_PATH
        var dir = iocRepository.findByActiveTrueAndIocTypeAndValueIgnoreCase(ThreatIoc.IocType.DIRECTORY, path);
        if (dir.isPresent()) return dir.get();
        return iocRepository.findByActiveTrueAndIocTypeAndValueIgnoreCase(ThreatIoc.IocType.FILE_PATH, path)
                .orElse(null);
    }

    private ThreatIoc matchRegistryKey(ThreatEventItem item) {
        String key = extractString(item, "registryKey", "keyPath");
        if (key == null) return null;
        return iocRepository.findByActiveTrueAndIocTypeAndValueIgnoreCase(ThreatIoc.IocType.REGISTRY_KEY, key)
                .orElse(null);
    }

    private ThreatIoc matchDirectory(ThreatEventItem item) {
        // The whole payload value must equal the directory IOC value, ignoring case. A file inside
        // that directory with a longer path does not match here.
        String path = extractString(item, "directory", "path");
        if (path == null) return null;
        return iocRepository.findByActiveTrueAndIocTypeAndValueIgnoreCase(ThreatIoc.IocType.DIRECTORY, path)
                .orElse(null);
    }

    private ThreatIoc matchUsb(ThreatEventItem item) {
        String deviceId = extractString(item, "deviceId", "deviceDescription");
        if (deviceId == null) return null;
        return iocRepository.findByActiveTrueAndIocTypeAndValueIgnoreCase(ThreatIoc.IocType.IP, deviceId)
                .orElse(null);
    }

    /**
     * Keys are tried in the order given. Entries that are missing, not a String, or blank are
     * skipped, and null comes back if none qualifies or the payload is null. For example, with
     * processName "" and imageName "x.exe", matchProcessName looks up "x.exe".
     */
    private String extractString(ThreatEventItem item, String... keys) {
        if (item.getRawPayload() == null) return null;
        for (String key : keys) {
            Object val = item.getRawPayload().get(key);
            // Numbers or nested objects under a key are ignored rather than converted with
            // toString.
            if (val instanceof String s && !s.isBlank()) return s;
        }
        return null;
    }
}
