/*
 * REST endpoints under /persons that write JSON through OrmController's outJson instead of
 * returning values, so every handler is void. Each call goes through getBaseService, which hands
 * back the injected PersonService, and data travels as PersonDto.
 */
package example;

import co.mivetra.boot.common.message.Message;
import co.mivetra.boot.core.orm.request.PagingRequest;
import co.mivetra.boot.core.orm.service.BaseService;
import co.mivetra.boot.core.web.controller.OrmController;

import java.io.IOException;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/persons")
public class PersonController extends OrmController<Person, PersonDto, Long> {

    private final PersonService personService;

    public PersonController(PersonService personService) {
        this.personService = personService;
    }

    @Override
    public BaseService<Person, PersonDto, Long> getBaseService() {
        return personService;
    }

    // 例：/persons?page=1&limit=10&query=LIKE_name__an&sort=id_desc
    @GetMapping
    public void list() throws IOException {
        // Absent parameters fall back to page 1, limit 15 and empty query and sort. The query text
        // "LIKE_name__an" becomes the search LIKE_name with the value "an", and "id_desc" sorts by
        // id descending.
        PagingRequest request = new PagingRequest(getParam("page", 1), getParam("limit", 15), getParam("query", ""), getParam("sort", ""));
        outJson(getBaseService().findDtoPaging(request));
    }

    @GetMapping("/{id}")
    public void get(@PathVariable Long id) throws IOException {
        outJson(getBaseService().getDtoById(id));
    }

    @PostMapping
    public void save(@RequestBody PersonDto dto) throws IOException {
        BaseService<Person, PersonDto, Long> service = getBaseService();
        // The DTO becomes an entity, is saved, and the stored entity is mapped back. The response
        // therefore carries the generated id and updateAt, but no delete flag, since PersonDto has
        // none.
        outJson(service.toDto(service.saveOrUpdate(service.toPo(dto))));
    }

    @DeleteMapping("/{id}")
    public void delete(@PathVariable Long id) throws IOException {
        // A logical delete, answered with Message.success(), which the tests read as code 200.
        getBaseService().delete(id);
        outJson(Message.success());
    }
}
