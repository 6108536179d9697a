/*
 * Gives each subclass a Long primary key, which Hibernate fills at insert time from
 * SnowflakeGenerator registered under the name "snowflake".
 */
package co.mivetra.boot.core.orm.po;

import java.io.Serializable;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.GenericGenerator;

/**
 * 实体和Dto的基类，主键id由雪花ID生成器生成
 */
@MappedSuperclass
public class Po implements Serializable {

    /**
     * The generator name here must equal the name given in GenericGenerator, or Hibernate cannot
     * resolve it.
     */
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = SnowflakeGenerator.TYPE)
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
