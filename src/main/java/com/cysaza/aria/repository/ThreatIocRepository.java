/*
 * Loads indicators of compromise, always limited to rows with active true, either all of them, one
 * type, one exact value, or the executable-related types.
 */
package com.cysaza.aria.repository;

import com.cysaza.aria.entity.ThreatIoc;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface ThreatIocRepository extends JpaRepository<ThreatIoc, Long> {

    List<ThreatIoc> findByActiveTrue();

    List<ThreatIoc> findByActiveTrueAndIocType(ThreatIoc.IocType iocType);

    /**
     * The value compare is case-insensitive equality, not a prefix or pattern. Because the return
     * is Optional, two active rows with the same type and value make Spring Data throw instead of
     * picking one.
     */
    Optional<ThreatIoc> findByActiveTrueAndIocTypeAndValueIgnoreCase(ThreatIoc.IocType iocType, String value);

    /** Returns all active IOCs that are used for executable/process/file name matching. */
    @Query("SELECT i FROM ThreatIoc i WHERE i.active = true AND i.iocType IN ('FILENAME', 'MD5', 'FILE_PATH')")
    List<ThreatIoc> findActiveExecutableIocs();
}
