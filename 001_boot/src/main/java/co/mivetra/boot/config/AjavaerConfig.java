/*
 * Binds properties under the ajavaer prefix into a Spring bean.
 */
package co.mivetra.boot.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * ajavaer.* 配置
 */
@Component
@ConfigurationProperties(prefix = "ajavaer")
public class AjavaerConfig {

    /**
     * 调试模式：打印查询条件，SQL模版文件修改后重新加载
     */
    private Boolean debug = false;

    /**
     * Defaults to false when no property is set, but as a Boolean it can still be set to null
     * through setDebug.
     */
    public Boolean getDebug() {
        return debug;
    }

    public void setDebug(Boolean debug) {
        this.debug = debug;
    }
}
