/*
 * Checks two Spring integrations. The first is JacksonConfig's date-time formats on the
 * auto-configured ObjectMapper. The second is SystemEnv taking its value from the active profiles
 * once SpringContext holds a context.
 */
package co.mivetra.boot.common;

import co.mivetra.boot.common.spring.SpringContext;
import co.mivetra.boot.common.type.SystemEnv;
import co.mivetra.boot.config.JacksonConfig;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

class SpringConfigTest {

    @Test
    void appObjectMapperWritesJava8TimesInTimeFormatPatterns() {
        // JacksonAutoConfiguration builds the ObjectMapper and applies the customizer beans from
        // JacksonConfig, so this follows the application's own path.
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(JacksonAutoConfiguration.class))
                .withUserConfiguration(JacksonConfig.class).run(context -> {
                    ObjectMapper mapper = context.getBean(ObjectMapper.class);
                    LocalDateTime time = LocalDateTime.of(2024, 1, 2, 3, 4, 5);
                    // Values are written as JSON strings, hence the escaped quotes. Each read
                    // checks that the same pattern parses back to the original value.
                    assertEquals("\"2024-01-02 03:04:05\"", mapper.writeValueAsString(time));
                    assertEquals("\"2024-01-02\"", mapper.writeValueAsString(time.toLocalDate()));
                    assertEquals("\"03:04:05\"", mapper.writeValueAsString(time.toLocalTime()));
                    assertEquals(time, mapper.readValue("\"2024-01-02 03:04:05\"", LocalDateTime.class));
                    assertEquals(time.toLocalDate(), mapper.readValue("\"2024-01-02\"", LocalDate.class));
                    assertEquals(time.toLocalTime(), mapper.readValue("\"03:04:05\"", LocalTime.class));
                });
    }

    @Test
    void systemEnvFollowsTheFirstActiveProfile() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // Profiles must be set before refresh. qa is listed first, so QA is chosen even though
            // prd is active too.
            context.getEnvironment().setActiveProfiles("qa", "prd");
            context.register(SpringContext.class);
            context.refresh();
            assertEquals(SystemEnv.QA, SystemEnv.env());
            assertTrue(SystemEnv.isEnv(SystemEnv.QA));
        }
        // With no active profile, SystemEnv falls back to DEV. Refreshing this context stores it
        // in SpringContext, replacing the one from the block above.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(SpringContext.class)) {
            assertEquals(SystemEnv.DEV, SystemEnv.env());
        }
    }
}
