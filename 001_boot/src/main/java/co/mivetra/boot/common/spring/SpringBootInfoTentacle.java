/*
 * Extension point: beans of this type add extra packages to the collected scan set.
 */
package co.mivetra.boot.common.spring;

import java.util.List;

public interface SpringBootInfoTentacle {

    List<String> getScanPackages();

}
