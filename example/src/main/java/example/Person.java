/*
 * JPA entity for the person table, with its id from Po and its timestamps and delete flag
 * inherited through LogicDeletePo. Deleting through the library's DAO or service marks the row
 * with del = 1 instead of removing it, as OrmTest checks.
 */
package example;

import co.mivetra.boot.core.orm.po.LogicDeletePo;

import java.time.LocalDate;

import javax.persistence.Entity;

@Entity
public class Person extends LogicDeletePo {

    private String name;
    private String mail;
    private Integer age;
    /**
     * Nullable; the seeded Bob has none, which the ISNULL and ISNOTNULL searches rely on.
     */
    private LocalDate birthday;

    // JPA 允许受保护的无参构造器
    protected Person() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public LocalDate getBirthday() {
        return birthday;
    }

    public void setBirthday(LocalDate birthday) {
        this.birthday = birthday;
    }
}
