/*
 * Runs the full ExampleApplication context and calls HelperController and PersonController through
 * MockMvc. It checks what BaseController's helpers write by content type, headers and bytes.
 */
package co.mivetra.boot.core.web.controller;

import example.ExampleApplication;
import example.PersonController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.StreamUtils;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
class ControllerTest {

    @Autowired
    MockMvc mvc;
    @Autowired
    PersonController personController;

    /**
     * Returns the response without checking its status; each test asserts the headers and body
     * itself.
     */
    private MockHttpServletResponse call(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request).andReturn().getResponse();
    }

    @Test
    void baseControllerHelpers() throws Exception {
        MockHttpServletResponse params = call(get("/helper/params").param("i", "5").param("l", "6").param("b", "true")
                .header("X-Forwarded-For", "10.1.2.3, 192.168.0.1"));
        assertEquals("application/json; charset=utf-8", params.getContentType());
        // Each parameter is parsed to the type of its default. The request attribute "7" comes
        // back as the number 7, the unset attribute gives "none", and the address is the first
        // X-Forwarded-For entry.
        assertEquals("{\"i\":5,\"l\":6,\"b\":true,\"s\":\"d\",\"attr\":7,\"absent\":\"none\",\"ip\":\"10.1.2.3\"}", params.getContentAsString());
        // With only s given, the defaults 1, 2 and false apply, and with no proxy header the
        // address is MockMvc's remote address 127.0.0.1.
        assertEquals("{\"i\":1,\"l\":2,\"b\":false,\"s\":\"x\",\"attr\":7,\"absent\":\"none\",\"ip\":\"127.0.0.1\"}",
                call(get("/helper/params").param("s", "x")).getContentAsString());

        // The same session object on both requests carries the stored user from the POST to the
        // GET.
        MockHttpSession session = new MockHttpSession();
        MockHttpServletResponse login = call(post("/helper/session").session(session).content("al\nice"));
        assertEquals("text/plain;charset=utf-8", login.getContentType());
        MockHttpServletResponse user = call(get("/helper/session").session(session));
        assertEquals("text/html;charset=utf-8", user.getContentType());
        // The body, newline included, is stored and written back inside the HTML unchanged.
        assertEquals("<b>al\nice</b>", user.getContentAsString());

        MockHttpServletResponse zip = call(get("/helper/zip"));
        assertEquals("application/zip", zip.getContentType());
        assertEquals("attachment;filename=files.zip", zip.getHeader("Content-Disposition"));
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.getContentAsByteArray()))) {
            ZipEntry entry = in.getNextEntry();
            // The entry is named after the temp file that HelperController creates with the prefix
            // "helper".
            assertTrue(entry.getName().startsWith("helper"));
            assertEquals("zipped", StreamUtils.copyToString(in, java.nio.charset.StandardCharsets.UTF_8));
        }

        BufferedImage image = ImageIO.read(new ByteArrayInputStream(call(get("/helper/image")).getContentAsByteArray()));
        // The PNG decodes to the 3 by 2 image the controller drew.
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
    }

    @Test
    void ormControllerKnowsItsIdClass() {
        // Long is the id type argument that PersonController gives OrmController.
        assertEquals(Long.class, personController.instanceAnnotationID());
        assertNotNull(personController.getBaseService());
    }
}
