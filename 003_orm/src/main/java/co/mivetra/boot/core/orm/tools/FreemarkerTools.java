/*
 * Renders a FreeMarker template against a parameter map into a String for SQL text. A
 * TemplateException or IOException becomes an SQLTemplateException whose message names the
 * template and carries the original message.
 */
package co.mivetra.boot.core.orm.tools;

import co.mivetra.boot.common.exception.SQLTemplateException;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

public class FreemarkerTools {

    private FreemarkerTools() {
    }

    public static String processTemplate(Template template, Map<?, ?> params) {
        StringWriter writer = new StringWriter();
        try {
            template.process(params, writer);
        } catch (TemplateException | IOException e) {
            throw new SQLTemplateException("template " + template.getName() + " error:" + e.getMessage());
        }
        return writer.toString();
    }
}
