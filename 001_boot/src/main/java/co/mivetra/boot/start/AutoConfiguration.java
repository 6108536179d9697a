package co.mivetra.boot.start;

import co.mivetra.boot.config.AjavaerConfig;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 扫描 co.mivetra.boot 包下的组件
 */
@Configuration
@ConditionalOnClass(AjavaerConfig.class)
@ComponentScan(basePackages = "co.mivetra.boot")
public class AutoConfiguration {


}
