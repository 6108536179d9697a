/*
 * Tests the ORM layer against the person table through PersonDAO, PersonService and RunSQL.
 * Covered are logical deletes, named SQL templates and the template builder, native SQL with
 * positional and named parameters and manual transactions, reloading of entity mappings, batch
 * writes, PagingRequest search operators and parsing, and snowflake ids with audit times. Before
 * each test the table is emptied by raw SQL and reseeded in order with Ann 20, Bob 30 without a
 * birthday, and Cat 40.
 */
package example;

import co.mivetra.boot.common.exception.ApiException;
import co.mivetra.boot.common.exception.SQLTemplateException;
import co.mivetra.boot.common.message.PageData;
import co.mivetra.boot.core.orm.annotation.EntityRef;
import co.mivetra.boot.core.orm.bin.RunSQL;
import co.mivetra.boot.core.orm.request.PagingRequest;
import co.mivetra.boot.core.orm.request.RequestFilter;
import co.mivetra.boot.core.orm.specification.JpaSpecification;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.*;

@SpringBootTest
class OrmTest {

    @Autowired
    PersonDAO dao;
    @Autowired
    PersonService service;
    @Autowired
    RunSQL runSQL;

    Person ann;
    Person bob;
    Person cat;

    /**
     * Not an entity. The annotation points at Person, and the native SQL test expects a selected
     * update_at column to land in updateAt.
     */
    @EntityRef(Person.class)
    public static class PersonView {
        public String name;
        public LocalDateTime updateAt;
    }

    static Person person(String name, int age, LocalDate birthday) {
        Person person = new Person();
        person.setName(name);
        person.setMail(name.toLowerCase() + "@" + name.charAt(0) + ".org");
        person.setAge(age);
        person.setBirthday(birthday);
        return person;
    }

    @BeforeEach
    void seed() {
        runSQL.executeUpdate("delete from person", new HashMap<>());
        ann = service.saveOrUpdate(person("Ann", 20, LocalDate.of(2000, 1, 1)));
        bob = service.saveOrUpdate(person("Bob", 30, null));
        cat = service.saveOrUpdate(person("Cat", 40, LocalDate.of(1990, 6, 1)));
    }

    static List<String> names(List<Person> persons) {
        return persons.stream().map(Person::getName).collect(Collectors.toList());
    }

    /**
     * Keys and values alternate, so map("age", 21, "name", "Ann") gives two entries; an odd number
     * of arguments runs past the array end.
     */
    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Returns 1 when the row still exists but is flagged as deleted, and 0 otherwise.
     */
    long deleted(Long id) {
        return runSQL.executeSQLForCount("select count(*) from person where id = ?1 and del = 1", id);
    }

    @Test
    void repositoryDeletesLogically() {
        assertEquals("Ann", dao.getById(ann.getId()).getName());
        dao.delete(dao.getById(ann.getId()));
        // After the logical delete, getById gives null and findByIdIn skips Ann, yet the row stays
        // with del = 1.
        assertNull(dao.getById(ann.getId()));
        assertEquals(Collections.singletonList("Bob"), names(dao.findByIdIn(Arrays.asList(ann.getId(), bob.getId()))));
        assertEquals(1, deleted(ann.getId()));
        dao.deleteAll(dao.findByIdIn(Arrays.asList(bob.getId(), cat.getId())));
        assertEquals(1, deleted(cat.getId()));
        // All three rows still exist physically after the deletes.
        assertEquals(3L, runSQL.executeSQLForCount("select count(*) from person"));
        // Deleting everything without a given list is refused with ApiException.
        assertThrows(ApiException.class, () -> dao.deleteAll());
        assertThrows(ApiException.class, () -> dao.deleteAllInBatch());
    }

    @Test
    void sqlTemplates() {
        assertEquals("Bob", dao.templateQuery("byName", map("name", "Bob")).get(0).get("name"));
        // An empty parameter map still renders byName, whose SQL ends in "del = 0 order by age",
        // hence the order Ann, Bob, Cat.
        List<Person> all = dao.templateQuery("byName", new HashMap<>(), Person.class);
        assertEquals(Arrays.asList("Ann", "Bob", "Cat"), names(all));
        assertEquals(LocalDate.of(2000, 1, 1), all.get(0).getBirthday());
        assertNotNull(all.get(0).getUpdateAt());

        assertEquals(1, dao.templateUpdate("setAge", map("age", 21, "name", "Ann")));
        // The overload taking an EntityManager runs inside the transaction opened here, and the
        // age 22 is read back after txCommit.
        EntityManager em = runSQL.txBegin();
        assertEquals(1, dao.templateUpdate(em, "setAge", map("age", 22, "name", "Ann")));
        runSQL.txCommit(em);
        assertEquals(22, dao.getById(ann.getId()).getAge());
        // Whitespace is collapsed so the check ignores the template's line breaks and indentation.
        assertTrue(dao.templateSql("byName").replaceAll("\\s+", " ").endsWith("del = 0 order by age"));
        // An unknown template name fails with SQLTemplateException.
        assertThrows(SQLTemplateException.class, () -> dao.templateSql("missing"));
    }

    @Test
    void templateBuilderPagesAndCounts() {
        assertEquals(2, dao.templateBuilder("byNameLike").param("LIKE_name", "a").query().size());
        // Page 1 of size 1 holds Ann while the total still counts both matches; page 2 then holds
        // Cat.
        PageData<Map<String, Object>> page = dao.templateBuilder("byNameLike").param("LIKE_name", "a").query(1, 1);
        assertEquals(2, page.getTotalCount());
        assertEquals("Ann", page.getData().get(0).get("name"));
        PageData<Person> second = dao.templateBuilder("byNameLike").param("LIKE_name", "a").query(2, 1, Person.class);
        assertEquals(Collections.singletonList("Cat"), names(second.getData()));
        // Only Cat contains a t, so the list has one entry.
        assertEquals(Collections.singletonList("Cat"), names(dao.templateBuilder("byNameLike").param("LIKE_name", "%t").queryList(1, 5, Person.class)));
        // Bob at 30 and Cat at 40 are counted. The count comes back as some Number type, so it is
        // compared through longValue.
        assertEquals(2L, ((Number) dao.templateBuilder("countFrom").param("age", 30).querySingleResult()).longValue());
        assertEquals(1, dao.templateBuilder("setAge").param("age", 50).param("name", "Bob").update());
        assertEquals(50, dao.getById(bob.getId()).getAge());
    }

    @Test
    void nativeSql() {
        // ?1 binds positionally; ages above 25 ordered by age start with Bob.
        assertEquals("Bob", runSQL.executeMap("select name from person where age > ?1 order by age", 25).get(0).get("name"));
        // The select * row maps onto Person, with the birthday converted to LocalDate and
        // update_at filled.
        Person found = runSQL.executeObject("select * from person where name = ?1", Person.class, "Cat").get(0);
        assertEquals(LocalDate.of(1990, 6, 1), found.getBirthday());
        assertNotNull(found.getUpdateAt());
        assertNotNull(runSQL.executeObject("select name, update_at from person where name = ?1", PersonView.class, "Cat").get(0).updateAt);
        assertEquals(2L, runSQL.executeSQLForCount("select count(*) from person where age >= ?1", 30));
        // :age binds from the map by name.
        assertEquals("Cat", runSQL.executeSingleObject("select name from person where age = :age", map("age", 40)));
        assertEquals(1, runSQL.executeUpdate("update person set mail = :mail where name = :name", map("mail", "b@b", "name", "Bob")));
        assertEquals("Ann", runSQL.executeSQL("select * from person where age < :age", map("age", 25), Person.class).get(0).getName());

        EntityManager em = runSQL.txBegin();
        // After the rollback the age 99 never reaches the table, and Ann still reads 20.
        assertEquals(1, runSQL.executeUpdateWithoutTx(em, "update person set age = ?1 where name = ?2", 99, "Ann"));
        runSQL.txRollBack(em);
        assertEquals(20, dao.getById(ann.getId()).getAge());

        // 位置参数数组；del 为 null 的行按未删除读取
        assertEquals(1, runSQL.executeUpdate("update person set del = null where name = ?1", new Object[]{"Bob"}));
        assertEquals("Bob", service.getById(bob.getId()).getName());
    }

    // 模拟刚启动的应用：RunSQL 还没有加载实体映射
    void forgetEntityMappings() {
        ((Map<?, ?>) ReflectionTestUtils.getField(runSQL, "entityMapping")).clear();
        // Empties the loaded mappings and clears the flag together, which is the state before any
        // mapping was read.
        ReflectionTestUtils.setField(runSQL, "mappingLoaded", false);
    }

    @Test
    void freshApplicationLoadsEntityMappingsWhereTheyAreRead() {
        forgetEntityMappings();
        // The typed page query must load the mappings itself for updateAt to be filled.
        assertNotNull(dao.templateBuilder("byNameLike").param("LIKE_name", "a").query(2, 1, Person.class).getData().get(0).getUpdateAt());

        forgetEntityMappings();
        // Only the id and age are set, and the later read shows the name and birthday unchanged,
        // so dynamicUpdate writes only non-null fields. The first call sets age 77; the second
        // sets the mail, while the null age leaves 77 in place.
        Person change = new Person();
        change.setId(ann.getId());
        change.setAge(77);
        assertEquals(1, service.dynamicUpdate(change));
        change.setMail("new@a.org");
        change.setAge(null);
        assertEquals(1, dao.dynamicUpdate(change));
        Person after = dao.getById(ann.getId());
        assertEquals(Arrays.asList("Ann", 77, "new@a.org", LocalDate.of(2000, 1, 1)),
                Arrays.asList(after.getName(), after.getAge(), after.getMail(), after.getBirthday()));
        // updateAt moves past the seeded value, so dynamic updates still refresh the audit time.
        assertTrue(after.getUpdateAt().isAfter(ann.getUpdateAt()));
    }

    @Test
    void batchSaveAndUpdate() {
        List<Person> batch = Arrays.asList(person("Dan", 50, null), person("Eve", 60, null));
        // Dan is saved with a null delete flag and still counts as one of the five rows.
        batch.get(0).setDel(null);
        service.batchSave(batch);
        assertEquals(5, service.findAll().size());
        // The already saved objects are changed and passed to batchUpdate, so GT_age 45 sorted by
        // age then finds 51 and 61.
        batch.forEach(p -> p.setAge(p.getAge() + 1));
        service.batchUpdate(batch);
        assertEquals(Arrays.asList(51, 61), service.findAll(map("GT_age", 45), Sort.by("age")).stream().map(Person::getAge).collect(Collectors.toList()));
    }

    List<String> search(PagingRequest request) {
        // Ascending age is added so the expected name order is fixed.
        return names(service.findPaging(request.addSort("age", "asc")).getContent());
    }

    List<String> search(String key, Object value) {
        return search(PagingRequest.of(1, 10).addSearch(key, value));
    }

    @Test
    void crudServiceSearchesPagesAndDeletes() {
        assertEquals("Bob", service.getById(bob.getId()).getName());
        assertEquals("bob@B.org", service.getDtoById(bob.getId()).getMail());
        assertEquals(Arrays.asList("Bob"), search("EQ_name", "Bob"));
        assertEquals(Arrays.asList("Ann", "Cat"), search("NE_name", "Bob"));
        assertEquals(Arrays.asList("Ann", "Cat"), search("LIKE_name", "a"));
        assertEquals(Arrays.asList("Cat"), search("LLIKE_name", "t"));
        assertEquals(Arrays.asList("Bob"), search("RLIKE_name", "B"));
        assertEquals(Arrays.asList("Bob", "Cat"), search("GT_age", 20));
        assertEquals(Arrays.asList("Ann", "Bob"), search("LTE_age", 30));
        assertEquals(Arrays.asList("Ann", "Cat"), search("IN_age", Arrays.asList(20, 40)));
        assertEquals(Arrays.asList("Bob", "Cat"), search("NIN_age", Collections.singletonList(20)));
        // 日期字段的字符串值会按日期格式转换，ISNULL 的值不参与查询，这里给日期类型
        assertEquals(Arrays.asList("Bob"), search("ISNULL_birthday", LocalDate.MIN));
        assertEquals(Arrays.asList("Ann", "Cat"), search("ISNOTNULL_birthday", LocalDate.MIN));
        // The string is parsed as a date. Only Ann's 2000 birthday is on or after 1995-01-01, and
        // Bob's null never matches.
        assertEquals(Arrays.asList("Ann"), search("GTE_birthday", "1995-01-01"));
        assertEquals(Arrays.asList("Ann", "Bob", "Cat"), search("GTE_updateAt", "2020-01-01 00:00:00"));
        // The group joins its two conditions with OR, so name Ann or age 40 yields Ann and Cat.
        assertEquals(Arrays.asList("Ann", "Cat"), search(PagingRequest.of(1, 10).addSearchGroup(map("EQ_name", "Ann", "EQ_age", 40), RequestFilter.Operator.OR)));

        assertEquals(Arrays.asList("Cat", "Bob", "Ann"), names(service.findAll(new HashMap<>(), Sort.by(Sort.Direction.DESC, "age"))));
        assertEquals(Arrays.asList("Cat"), names(service.findAll(new JpaSpecification<>(new RequestFilter("age", RequestFilter.Operator.GT, 30)), null)));
        // An empty NIN list restricts nothing, so all three rows come back.
        assertEquals(3, service.findAll(new JpaSpecification<>(new RequestFilter("age", RequestFilter.Operator.NIN, Collections.emptyList())), null).size());
        assertEquals(Arrays.asList("Bob"), names(service.findByProperty("EQ_mail", "bob@B.org")));

        // All three mails contain ".org". Sorted by age descending, page 1 of size 2 holds Cat and
        // Bob, so page 2 holds only Ann, while pageSize reports the requested 2 and the total is
        // 3.
        PageData<PersonDto> dtos = service.findDtoPaging(new PagingRequest(2, 2, "LIKE_mail__.org", "age_desc"));
        assertEquals(Arrays.asList(2, 2, 3L), Arrays.asList(dtos.getPageNo(), dtos.getPageSize(), dtos.getTotalCount()));
        assertEquals("Ann", dtos.getData().get(0).getName());

        // Three delete overloads in turn: by id, by id list and by entity. All three rows end up
        // flagged, not removed.
        service.delete(ann.getId());
        service.delete(Collections.singletonList(bob.getId()));
        service.delete(service.getById(cat.getId()));
        assertNull(service.getById(ann.getId()));
        assertTrue(service.findAll().isEmpty());
        assertEquals(0, service.findDtoPaging(PagingRequest.of(1, 10)).getTotalCount());
        assertEquals(3, deleted(ann.getId()) + deleted(bob.getId()) + deleted(cat.getId()));
    }

    @Test
    void pagingRequestParsesSearchAndSort() {
        // Page 0 and limit 0 fall back to 1 and 15, and "bad" has no "__" and is dropped.
        // "id_desc" and "name" give id descending then name ascending, while "age_up" adds nothing
        // to the sort.
        PagingRequest request = new PagingRequest(0, 0, "EQ_name__x,LIKE_mail__y,bad", "id_desc,name,age_up");
        assertEquals(map("EQ_name", "x", "LIKE_mail", "y"), request.getSearch());
        assertEquals(Sort.by(Sort.Direction.DESC, "id").and(Sort.by("name")), request.sort());
        assertEquals(Arrays.asList(1, 15), Arrays.asList(request.getPage(), request.getLimit()));
        // The zero-based Spring page index 1 comes back as page 2, and the total 7 is carried
        // over.
        PageData<?> page = request.toPageData(new PageImpl<>(Arrays.asList(1, 2), PageRequest.of(1, 5), 7));
        assertEquals(Arrays.asList(2, 2, 7L), Arrays.asList(page.getPageNo(), page.getPageSize(), page.getTotalCount()));
    }

    @Test
    void savedEntityGetsSnowflakeIdAndAuditTimes() {
        long id = ann.getId();
        // Masking with 31 after shifts of 12 and 17 reads two five-bit fields of the id, expected
        // to hold 1 and 2.
        assertEquals(1, (id >> 12) & 31);
        assertEquals(2, (id >> 17) & 31);
        // Bob was saved after Ann, so he gets the larger id.
        assertTrue(bob.getId() > id);
        assertNotNull(ann.getCreateAt());
        assertNotNull(ann.getUpdateAt());
    }
}
