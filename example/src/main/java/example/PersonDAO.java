/*
 * Person repository with Long ids; all of its methods come from BaseDAO, backed by BaseDAOImpl.
 */
package example;

import co.mivetra.boot.core.orm.dao.BaseDAO;

public interface PersonDAO extends BaseDAO<Person, Long> {
}
