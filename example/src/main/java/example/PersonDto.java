/*
 * The shape in which Person travels in HTTP bodies and paging results, converted to and from the
 * entity by PersonMapper. It takes its id from Po but, unlike Person, holds no delete flag and
 * only updateAt of the audit times. Responses therefore show updateAt and omit del and createAt.
 */
package example;

import co.mivetra.boot.core.orm.po.Po;

import java.time.LocalDate;
import java.time.LocalDateTime;

public class PersonDto extends Po {

    private String name;
    private String mail;
    private Integer age;
    private LocalDate birthday;
    private LocalDateTime updateAt;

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

    public LocalDateTime getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(LocalDateTime updateAt) {
        this.updateAt = updateAt;
    }
}
