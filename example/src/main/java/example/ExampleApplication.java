/*
 * Starts the sample application. JPA auditing fills the AuditingPo times, and repositories found
 * in package example are built on BaseDAOImpl, so PersonDAO gets the library's DAO methods without
 * an implementation of its own.
 */
package example;

import co.mivetra.boot.core.orm.dao.impl.BaseDAOImpl;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * 示例应用：依赖四个模块，由自动配置加载 co.mivetra.boot
 */
@SpringBootApplication
@EnableJpaAuditing
@EnableJpaRepositories(basePackages = "example", repositoryBaseClass = BaseDAOImpl.class)
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
