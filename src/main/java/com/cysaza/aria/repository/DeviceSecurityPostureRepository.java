/*
 * Looks up device security posture rows by primary key, or by agent id string, returning at most
 * one posture per agent id.
 */
package com.cysaza.aria.repository;

import com.cysaza.aria.entity.DeviceSecurityPosture;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface DeviceSecurityPostureRepository extends JpaRepository<DeviceSecurityPosture, Long> {

    Optional<DeviceSecurityPosture> findByDeviceAgentId(String deviceAgentId);
}
