/*
 * Sets up how the Spring-managed Jackson ObjectMapper handles dates and times. A customizer bean
 * sets a Chinese locale, the JVM's default time zone and a pattern for java.util.Date on the
 * ObjectMapper builder. It also registers a module that writes and reads LocalDateTime, LocalDate
 * and LocalTime using the patterns from TimeFormat.
 */
package co.mivetra.boot.config;

import co.mivetra.boot.common.type.TimeFormat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.PackageVersion;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalTimeSerializer;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.TimeZone;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 采用JDK8 time包对日期处理
 */
@Configuration
@ConditionalOnClass({ObjectMapper.class})
//比JacksonAutoConfiguration配置高一点
@AutoConfigureBefore(JacksonAutoConfiguration.class)
public class JacksonConfig {

    // Spring Boot's Jackson auto-configuration applies each Jackson2ObjectMapperBuilderCustomizer
    // bean to the builder it uses to create the shared ObjectMapper.
    @Bean
    public Jackson2ObjectMapperBuilderCustomizer javaTimeCustomizer() {
        return builder -> {
            builder.locale(Locale.CHINA);
            // The zone comes from the host JVM, so Date output shifts if the server's default zone
            // changes.
            builder.timeZone(TimeZone.getTimeZone(ZoneId.systemDefault()));
            // This pattern governs java.util.Date only; the java.time types get their formats from
            // the module below.
            builder.simpleDateFormat(TimeFormat.DATETIME.getPattern());
            builder.modules(new Java8TimeModule());
        };
    }


    // Because this is an inner (non-static) class, each instance needs the enclosing
    // JacksonConfig, which the lambda supplies.
    public class Java8TimeModule extends SimpleModule {

        public Java8TimeModule() {
            super(PackageVersion.VERSION);
            // Each type's serializer and deserializer share one pattern, so values written by this
            // mapper parse back unchanged.
            addSerializer(LocalDateTime.class, new LocalDateTimeSerializer(DateTimeFormatter.ofPattern(TimeFormat.DATETIME.getPattern())));
            addSerializer(LocalDate.class, new LocalDateSerializer(DateTimeFormatter.ofPattern(TimeFormat.DATE.getPattern())));
            addSerializer(LocalTime.class, new LocalTimeSerializer(DateTimeFormatter.ofPattern(TimeFormat.TIME.getPattern())));
            addDeserializer(LocalDateTime.class, new LocalDateTimeDeserializer(DateTimeFormatter.ofPattern(TimeFormat.DATETIME.getPattern())));
            addDeserializer(LocalDate.class, new LocalDateDeserializer(DateTimeFormatter.ofPattern(TimeFormat.DATE.getPattern())));
            addDeserializer(LocalTime.class, new LocalTimeDeserializer(DateTimeFormatter.ofPattern(TimeFormat.TIME.getPattern())));
        }
    }

}
