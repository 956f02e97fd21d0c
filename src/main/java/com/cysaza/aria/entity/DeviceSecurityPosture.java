/*
 * Maps one device agent's posture row for JPA: a database-generated id and a required agent
 * identifier, built through the Lombok builder or the no-argument constructor.
 */
package com.cysaza.aria.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Maps to the device_security_posture table.
 * One row per device agent.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "device_security_posture")
public class DeviceSecurityPosture {

    /**
     * IDENTITY leaves the id null until the insert runs.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "device_agent_id", nullable = false)
    private String deviceAgentId;
}
