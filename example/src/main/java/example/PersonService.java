/*
 * Person CRUD service; handing PersonDAO to BaseServiceImpl gives the inherited generic methods
 * their repository.
 */
package example;

import co.mivetra.boot.core.orm.service.impl.BaseServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class PersonService extends BaseServiceImpl<Person, PersonDto, Long> {

    public PersonService(PersonDAO personDAO) {
        super(personDAO);
    }
}
