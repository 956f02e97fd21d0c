/*
 * Builds the single HTTP security chain. The JWT filter is created from the configured secret and
 * placed ahead of the form-login filter position, no HTTP session is kept, and every path except
 * ingestion and the error page needs an authenticated caller.
 */
package com.cysaza.aria.security;

import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * Stateless bearer-token security; roles are enforced by {@code @PreAuthorize} on the controllers.
 *
 * <p>Ingestion is open at the filter level: its controller checks X-Service-Secret itself.
 */
@Configuration
@EnableMethodSecurity
public class SecurityConfig {

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http,
            @Value("${aria.jwt.secret}") String jwtSecret) throws Exception {
        // Keys.hmacShaKeyFor rejects a secret under 32 bytes at startup, and tokens verify only if
        // signed with the same UTF-8 bytes of aria.jwt.secret.
        JwtAuthenticationFilter jwtFilter = new JwtAuthenticationFilter(
                Keys.hmacShaKeyFor(jwtSecret.getBytes(StandardCharsets.UTF_8)));
        // Permitting /error keeps error dispatches on open routes from being blocked themselves;
        // the status entry point answers unauthenticated calls to protected paths with a bare 401.
        return http
                .csrf(AbstractHttpConfigurer::disable)
                .sessionManagement(s -> s.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(auth -> auth
                        .requestMatchers("/api/aria/ingest/**", "/error").permitAll()
                        .anyRequest().authenticated())
                .exceptionHandling(e -> e.authenticationEntryPoint(
                        new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED)))
                .addFilterBefore(jwtFilter, UsernamePasswordAuthenticationFilter.class)
                .build();
    }
}
