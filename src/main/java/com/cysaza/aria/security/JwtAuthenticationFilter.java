/*
 * Turns an Authorization header of the form "Bearer <token>" into an authenticated security
 * context for the current request. The token is verified against the shared HMAC key, its claims
 * become an AriaPrincipal, and an authentication holding one authority is stored in
 * SecurityContextHolder. The filter never rejects a request itself and always hands on to the
 * chain, so the authorization rules decide later whether an unauthenticated request may pass.
 */
package com.cysaza.aria.security;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import javax.crypto.SecretKey;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Authenticates a request from the bearer token issued by the platform's sign-in service.
 *
 * <p>A valid HS256 token becomes an {@link AriaPrincipal} with the authority ROLE_&lt;role&gt;; a
 * missing, invalid or expired token leaves the request unauthenticated.
 */
@Slf4j
@RequiredArgsConstructor
public class JwtAuthenticationFilter extends OncePerRequestFilter {

    /**
     * The prefix is matched case-sensitively with its trailing space, so "bearer x" or a bare
     * "Bearer" is ignored.
     */
    private static final String BEARER = "Bearer ";

    private final SecretKey key;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        if (header != null && header.startsWith(BEARER)) {
            try {
                // A bad signature or a malformed or expired token raises a JwtException subtype,
                // and an empty token after the prefix raises IllegalArgumentException; both end in
                // the catch below with nothing set.
                Claims claims = Jwts.parser().verifyWith(key).build()
                        .parseSignedClaims(header.substring(BEARER.length()))
                        .getPayload();
                AriaPrincipal principal = new AriaPrincipal(claims.get("userId", Long.class),
                        claims.getSubject(), claims.get("role", String.class));
                SecurityContextHolder.getContext().setAuthentication(
                        new UsernamePasswordAuthenticationToken(principal, null,
                                List.of(new SimpleGrantedAuthority("ROLE_" + principal.getRole()))));
            } catch (JwtException | IllegalArgumentException e) {
                log.debug("Rejected bearer token: {}", e.getMessage());
            }
        }
        chain.doFilter(request, response);
    }
}
