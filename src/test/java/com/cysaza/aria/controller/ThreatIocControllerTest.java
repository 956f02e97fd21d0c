/*
 * Exercises the IoC endpoints end to end through MockMvc. Tokens are signed with the application's
 * own aria.jwt.secret so JwtAuthenticationFilter accepts them. The tests check one indicator's
 * create, update, list and delete cycle, and the status codes for bad input, unknown ids, wrong
 * roles and missing or foreign tokens. The tables are truncated before each test, so lists start
 * empty.
 */
package com.cysaza.aria.controller;

import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.cysaza.aria.kafka.AriaKafkaConfig;

import com.jayway.jsonpath.JsonPath;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.test.context.jdbc.Sql;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The IoC feed through the running application, with bearer tokens as the sign-in service issues them.
 */
@SpringBootTest(properties = "aria.internal.service-secret=test-secret")
@AutoConfigureMockMvc
@EmbeddedKafka(topics = AriaKafkaConfig.TOPIC_THREATS, bootstrapServersProperty = "spring.kafka.bootstrap-servers")
@Sql(statements = "TRUNCATE threat_event, threat_ioc")
class ThreatIocControllerTest {

    @Autowired
    private MockMvc mvc;

    @Value("${aria.jwt.secret}")
    private String jwtSecret;

    /**
     * The claims mirror what the filter reads: subject, an integer userId and the role; a
     * different secret yields a well-formed token that fails signature checking.
     */
    private String token(String role, String secret) {
        return "Bearer " + Jwts.builder().subject("user@example.com").claim("userId", 7).claim("role", role)
                .signWith(Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8))).compact();
    }

    private MockHttpServletRequestBuilder as(String role, MockHttpServletRequestBuilder request) {
        return request.header(HttpHeaders.AUTHORIZATION, token(role, jwtSecret));
    }

    private MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, String body) {
        return request.contentType(MediaType.APPLICATION_JSON).content(body);
    }

    @Test
    void adminKeepsTheFeed() throws Exception {
        // The body omits source and confidence, so the expected MANUAL and MEDIUM are values the
        // application fills in.
        String created = mvc.perform(as("MSP_ADMIN", json(post("/api/aria/ioc"),
                        "{\"iocType\":\"FILENAME\",\"value\":\"evil.exe\"}")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.source").value("MANUAL"))
                .andExpect(jsonPath("$.confidence").value("MEDIUM"))
                .andReturn().getResponse().getContentAsString();
        // JsonPath may return Integer or Long for a number, so the id is read through Number.
        long id = ((Number) JsonPath.read(created, "$.id")).longValue();

        // A second admin role, BCOS_ADMIN, is expected to update the same row, with the body
        // replacing value and confidence.
        mvc.perform(as("BCOS_ADMIN", json(put("/api/aria/ioc/" + id),
                        "{\"iocType\":\"FILENAME\",\"value\":\"evil2.exe\",\"confidence\":\"HIGH\"}")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.value").value("evil2.exe"))
                .andExpect(jsonPath("$.confidence").value("HIGH"));

        mvc.perform(as("MSP_ADMIN", get("/api/aria/ioc")))
                .andExpect(jsonPath("$[0].value").value("evil2.exe"));
        // With activeOnly=false and a type filter, the one FILENAME row is listed, while the MD5
        // filter below finds nothing.
        mvc.perform(as("MSP_ADMIN", get("/api/aria/ioc?type=FILENAME&activeOnly=false")))
                .andExpect(jsonPath("$", hasSize(1)));
        mvc.perform(as("MSP_ADMIN", get("/api/aria/ioc?type=MD5")))
                .andExpect(jsonPath("$", hasSize(0)));

        mvc.perform(as("MSP_ADMIN", delete("/api/aria/ioc/" + id))).andExpect(status().isNoContent());

        // After the delete the row is gone from the active list and the default listing, yet
        // activeOnly=false still returns it with active false, so delete is expected to deactivate
        // rather than remove.
        mvc.perform(as("MSP_ADMIN", get("/api/aria/ioc/active"))).andExpect(jsonPath("$", hasSize(0)));
        mvc.perform(as("MSP_ADMIN", get("/api/aria/ioc?type=FILENAME"))).andExpect(jsonPath("$", hasSize(0)));
        mvc.perform(as("MSP_ADMIN", get("/api/aria/ioc?activeOnly=false")))
                .andExpect(jsonPath("$[0].active").value(false));
    }

    @Test
    void rejectsBadRequestsAndCallers() throws Exception {
        String body = "{\"iocType\":\"MD5\",\"value\":\"d41d8cd98f00b204e9800998ecf8427e\"}";

        // A blank value is expected to fail validation with 400.
        mvc.perform(as("MSP_ADMIN", json(post("/api/aria/ioc"), "{\"iocType\":\"MD5\",\"value\":\" \"}")))
                .andExpect(status().isBadRequest());
        // An admin passes the role check, so an unknown id reaches the handler and yields 404 for
        // both update and delete.
        mvc.perform(as("MSP_ADMIN", json(put("/api/aria/ioc/999999"), body))).andExpect(status().isNotFound());
        mvc.perform(as("MSP_ADMIN", delete("/api/aria/ioc/999999"))).andExpect(status().isNotFound());

        // OPERATOR is authenticated but lacks the admin role, so method security answers 403; the
        // id in the delete does not matter because the role check comes first.
        mvc.perform(as("OPERATOR", json(post("/api/aria/ioc"), body))).andExpect(status().isForbidden());
        mvc.perform(as("OPERATOR", get("/api/aria/ioc"))).andExpect(status().isForbidden());
        mvc.perform(as("OPERATOR", delete("/api/aria/ioc/1"))).andExpect(status().isForbidden());
        mvc.perform(as("OPERATOR", get("/api/aria/ioc/active"))).andExpect(status().isOk());

        // No Authorization header leaves the request unauthenticated, and the entry point answers
        // 401.
        mvc.perform(get("/api/aria/ioc/active")).andExpect(status().isUnauthorized());
        // The foreign secret is long enough for Keys.hmacShaKeyFor, so the token is well formed
        // but fails verification and the request stays anonymous.
        mvc.perform(get("/api/aria/ioc/active").header(HttpHeaders.AUTHORIZATION,
                        token("MSP_ADMIN", "another-secret-of-at-least-32-bytes!!")))
                .andExpect(status().isUnauthorized());
    }
}
