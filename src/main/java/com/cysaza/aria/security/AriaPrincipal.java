package com.cysaza.aria.security;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Authenticated principal for ARIA service requests.
 */
@Getter
@AllArgsConstructor
public class AriaPrincipal {
    /**
     * Values are fixed at construction; the class exposes getters only.
     */
    private final Long userId;
    private final String email;
    private final String role;
}
