/*
 * Full-context tests of the example application. The library's auto-configuration must register
 * each core bean once and gather every scan package, and /persons must save, page, read and
 * logically delete. The Caffeine and Redis engines must pass one cache scenario identically, and
 * Caffeine must count both threads' first increments on new keys. The Redis parts need a Redis
 * server the context can reach, and all tests share one database.
 */
package example;

import co.mivetra.boot.AjavaerCache;
import co.mivetra.boot.cache.service.CacheService;
import co.mivetra.boot.cache.service.impl.CaffeineCacheServiceImpl;
import co.mivetra.boot.cache.service.impl.RedisCacheServiceImpl;
import co.mivetra.boot.common.spring.SpringBootInfo;
import co.mivetra.boot.common.spring.SpringContext;
import co.mivetra.boot.config.AjavaerConfig;
import co.mivetra.boot.config.JacksonConfig;
import co.mivetra.boot.core.orm.bin.RunSQL;
import co.mivetra.boot.core.orm.spring.SpringBootInfoOrmTentacle;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ComponentScans;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;

@SpringBootTest
@AutoConfigureMockMvc
class ExampleApplicationTest {

    @Autowired
    ApplicationContext context;
    @Autowired
    MockMvc mvc;
    @Autowired
    RunSQL runSQL;

    private final ObjectMapper json = new ObjectMapper();

    @TestConfiguration
    @ComponentScans(@ComponentScan(basePackages = "app.other"))
    static class ScansConfig {
    }

    @TestConfiguration
    @ComponentScan("app.two.a")
    @ComponentScan("app.two.b")
    static class RepeatedScanConfig {
    }

    @Test
    void autoConfigurationLoadsTheLibrary() {
        for (Class<?> type : Arrays.asList(SpringContext.class, AjavaerConfig.class, JacksonConfig.class, RunSQL.class,
                CaffeineCacheServiceImpl.class, RedisCacheServiceImpl.class, SpringBootInfoOrmTentacle.class)) {
            // A count of 2 would mean a type was registered twice, for example by both
            // auto-configuration and component scanning. The type name in the message shows which
            // type failed.
            assertEquals(1, context.getBeanNamesForType(type).length, type.getName());
        }
        // @ComponentScan of the CGLIB-proxied AutoConfiguration, @EnableJpaRepositories of the application,
        // @ComponentScans written out and repeated @ComponentScan; loaded again because another test's context may have loaded them first
        SpringBootInfo.ME.loadScanPackages();
        // containsAll rather than equality, since other packages may be collected as well.
        assertTrue(SpringBootInfo.ME.getScanPackages().containsAll(
                Arrays.asList("co.mivetra.boot", "example", "app.other", "app.two.a", "app.two.b")));
    }

    private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        String body = mvc.perform(request).andReturn().getResponse().getContentAsString();
        return json.readTree(body);
    }

    @Test
    void endpointsSaveListGetAndDelete() throws Exception {
        // Raw SQL empties the table, including logically deleted rows, so the counts below start
        // from these two inserts.
        runSQL.executeUpdate("delete from person", new HashMap<>());
        JsonNode anna = call(post("/persons").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"Anna\",\"mail\":\"anna@x.org\",\"age\":30,\"birthday\":\"1994-05-06\"}"));
        JsonNode brian = call(post("/persons").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Brian\",\"age\":41}"));
        assertEquals("1994-05-06", anna.get("birthday").asText());
        // updateAt is serialized as "yyyy-MM-dd HH:mm:ss" text and the birthday as an ISO date.
        assertTrue(anna.get("updateAt").asText().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertFalse(anna.has("del"));

        // Both names contain "n", so the total is 2. Ids grow with insert order, so id_desc puts
        // Brian first, and the requested limit 10 comes back as pageSize.
        JsonNode page = call(get("/persons").param("query", "LIKE_name__n").param("sort", "id_desc").param("limit", "10"));
        assertEquals(2, page.get("totalCount").asInt());
        assertEquals(10, page.get("pageSize").asInt());
        assertEquals(brian.get("id"), page.get("data").get(0).get("id"));

        long id = anna.get("id").asLong();
        assertEquals("Anna", call(get("/persons/" + id)).get("name").asText());
        assertEquals(200, call(delete("/persons/" + id)).get("code").asInt());
        page = call(get("/persons"));
        assertEquals(1, page.get("totalCount").asInt());
        assertEquals("Brian", page.get("data").get(0).get("name").asText());
        // The deleted row still exists with del = 1, although the list no longer shows it.
        assertEquals(1L, runSQL.executeSQLForCount("select count(*) from person where id = ?1 and del = 1", id));
    }

    @Test
    void cacheEnginesStoreExpireAndCount() throws Exception {
        for (CacheService cache : Arrays.asList(AjavaerCache.caffeine(), AjavaerCache.redis())) {
            // The counter is removed first because a Redis key outlives the test run, and the
            // increments must start from zero.
            cache.delete("n");
            // The expiries differ by key. slow lasts a minute and must survive the sleep, and t
            // lasts one second from its put. e gets its second only from expire, and again loses
            // its one-second limit when the plain put overwrites it.
            cache.put("slow", 0, 1, TimeUnit.MINUTES);
            cache.put("k", "v");
            cache.put("t", 1, 1, TimeUnit.SECONDS);
            cache.put("e", 2);
            cache.put("again", 1, 1, TimeUnit.SECONDS);
            cache.put("again", 2);
            cache.expire("e", 1, TimeUnit.SECONDS);
            assertEquals("v", cache.get("k"));
            assertEquals(1, (Integer) cache.get("t"));
            assertEquals(5, cache.increment("n", 5));
            assertEquals(10, cache.increment("n", 5));
            assertTrue(cache.exists("e"));
            // Exactly {"k"} is expected, so no other key with the prefix k may exist in either
            // cache.
            assertEquals(Collections.singleton("k"), cache.keys("k"));
            cache.delete("k");
            assertFalse(cache.exists("k"));
        }
        // The Redis counter, kept as number text, reads back through get as the Integer 10.
        assertEquals(10, (Integer) AjavaerCache.redis().get("n"));
        Thread.sleep(2000);
        for (CacheService cache : Arrays.asList(AjavaerCache.caffeine(), AjavaerCache.redis())) {
            assertNull(cache.get("t"));
            assertFalse(cache.exists("e"));
            // Adding 0 reads the counter without changing it; since it has no expiry, it still
            // holds 10.
            assertEquals(10, cache.increment("n", 0));
            assertTrue(cache.exists("slow"));
            assertEquals(2, (Integer) cache.get("again"));
        }
    }

    @Test
    void caffeineCountsConcurrentFirstIncrements() throws Exception {
        CacheService cache = AjavaerCache.caffeine();
        // Counts arrivals from both threads. In round r each thread waits until 2 * (r + 1) have
        // arrived, so round 0 releases at 2 and round 1 at 4, and both threads increment each
        // fresh key at nearly the same moment.
        AtomicInteger arrived = new AtomicInteger();
        Runnable counter = () -> {
            for (int round = 0; round < 200; round++) {
                // 两个线程在每个新 key 前会合，再同时计数
                arrived.incrementAndGet();
                while (arrived.get() < 2 * (round + 1)) {
                    Thread.onSpinWait();
                }
                cache.increment("race" + round, 1);
            }
        };
        Thread other = new Thread(counter);
        other.start();
        // The test thread runs the same loop as the second thread, giving exactly two counters.
        counter.run();
        other.join();
        for (int round = 0; round < 200; round++) {
            // Each key must show 2, so neither of the two first increments may be lost.
            assertEquals(2, cache.increment("race" + round, 0), "race" + round);
        }
    }
}
