/*
 * Base for controllers tied to an ORM service, whose subclasses supply the service and declare the
 * entity, persistent-object and ID types as generic arguments.
 */
package co.mivetra.boot.core.web.controller;

import co.mivetra.boot.common.tools.GenericsTools;
import co.mivetra.boot.core.orm.po.Po;
import co.mivetra.boot.core.orm.service.BaseService;

import java.io.Serializable;

public abstract class OrmController<T, D extends Po, ID extends Serializable> extends BaseController {

  @SuppressWarnings("unchecked")
  protected Class<ID> instanceAnnotationID() {
    try {
      // Index 2 selects the third type argument, ID, and any failure is printed before null is
      // returned.
      return GenericsTools.getSuperClassGenricType(this.getClass(), 2);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * 获取实例 Service
   * 
   */
  public abstract BaseService<T, D, ID> getBaseService();
}
