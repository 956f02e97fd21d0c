/*
 * Queries stored threat events by device agent, by sequence, by severity or across all rows. Paged
 * finders list newest detectedAt first, while the time-window finder returns an unpaged list
 * oldest first, so callers can replay one device's events in order.
 */
package com.cysaza.aria.repository;

import com.cysaza.aria.entity.ThreatEvent;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ThreatEventRepository extends JpaRepository<ThreatEvent, Long> {

    Page<ThreatEvent> findByDeviceAgentIdOrderByDetectedAtDesc(String deviceAgentId, Pageable pageable);

    List<ThreatEvent> findBySequenceId(UUID sequenceId);

    /**
     * After means strictly later than detectedAfter, so an event stamped exactly at that instant
     * is left out.
     */
    List<ThreatEvent> findByDeviceAgentIdAndDetectedAtAfterOrderByDetectedAtAsc(
            String deviceAgentId, Instant detectedAfter);

    Page<ThreatEvent> findBySeverityOrderByDetectedAtDesc(ThreatEvent.ThreatSeverity severity, Pageable pageable);

    Page<ThreatEvent> findAllByOrderByDetectedAtDesc(Pageable pageable);
}
