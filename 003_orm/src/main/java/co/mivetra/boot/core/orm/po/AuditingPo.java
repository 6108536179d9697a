/*
 * Adds creation and last-modification times on top of the Po id. Spring Data auditing sets
 * createAt on the first save and updateAt on every save, which only happens when auditing is
 * switched on, as ExampleApplication does with @EnableJpaAuditing.
 */
package co.mivetra.boot.core.orm.po;

import java.time.LocalDateTime;

import javax.persistence.MappedSuperclass;

import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.LastModifiedDate;

/**
 * 带审计时间的对象，由AuditingEntityListener填充
 */
@MappedSuperclass
public class AuditingPo extends Po {

    @CreatedDate
    private LocalDateTime createAt;

    @LastModifiedDate
    private LocalDateTime updateAt;

    public LocalDateTime getCreateAt() {
        return createAt;
    }

    public void setCreateAt(LocalDateTime createAt) {
        this.createAt = createAt;
    }

    public LocalDateTime getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(LocalDateTime updateAt) {
        this.updateAt = updateAt;
    }
}
