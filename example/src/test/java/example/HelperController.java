/*
 * Test-only controller under /helper that calls BaseController's helpers the way an application
 * would. It covers typed reading of parameters and attributes with defaults, the client address,
 * session storage, and JSON, text, HTML, zip and image output, each checked by ControllerTest.
 */
package example;

import co.mivetra.boot.core.web.controller.BaseController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

// 测试用：像使用者一样继承 BaseController
@RestController
@RequestMapping("/helper")
public class HelperController extends BaseController {

    @GetMapping("/params")
    public void params() throws IOException {
        // Stored as the String "7", so getAttr must convert it to the int type of its default.
        getRequest().setAttribute("attr", "7");
        // Insertion order keeps the JSON keys in the order ControllerTest compares as one exact
        // string.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("i", getParam("i", 1));
        result.put("l", getParam("l", 2L));
        result.put("b", getParam("b", false));
        result.put("s", getParam("s", "d"));
        result.put("attr", getAttr("attr", 0));
        result.put("absent", getAttr("absent", "none"));
        result.put("ip", getClientAddress());
        outJson(result);
    }

    @PostMapping("/session")
    public void login() throws IOException {
        setSessionAttr("user", requestBody(getRequest()));
        outString("ok");
    }

    @GetMapping("/session")
    public void user() throws IOException {
        outHtml("<b>" + getSessionAttr("user") + "</b>");
    }

    @GetMapping("/zip")
    public void zip() throws IOException {
        // The temp file's "helper" prefix shows in the zip entry name. The file is removed only
        // after outZip has written the response.
        File file = File.createTempFile("helper", ".txt");
        Files.write(file.toPath(), "zipped".getBytes());
        outZip("files.zip", file);
        file.delete();
    }

    @GetMapping("/image")
    public void image() {
        outImage(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png");
    }
}
