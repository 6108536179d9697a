/*
 * Mapped superclass that adds a logical-delete flag to audited entities. The del column defaults
 * to 0 and the field starts as false. Jackson accepts the flag on input but leaves it out of
 * serialized output.
 */
package co.mivetra.boot.core.orm.po;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.persistence.Column;
import javax.persistence.EntityListeners;
import javax.persistence.MappedSuperclass;

import org.springframework.data.jpa.domain.support.AuditingEntityListener;

/**
 * 开启逻辑删除的对象
 *
 **/
@MappedSuperclass
@EntityListeners(AuditingEntityListener.class)
public class LogicDeletePo extends AuditingPo {

    /**
     * 逻辑删除，可根据业务扩展
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    @Column(name = "del", columnDefinition = "tinyint(1) COMMENT '逻辑删除，默认0:正常,1:已删除' default 0")
    private Boolean del = false;

    public Boolean getDel() {
        return del;
    }

    public void setDel(Boolean del) {
        this.del = del;
    }
}
