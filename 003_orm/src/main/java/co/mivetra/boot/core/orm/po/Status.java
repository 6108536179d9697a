package co.mivetra.boot.core.orm.po;

/**
 * 业务状态
 *
 **/
public interface Status {

    /**
     * 获取状态，取值由业务自定义
     *
     * @return {@link Integer}
     */
    Integer getStatus();

    /**
     * 设置状态
     *
     * @param status
     */
    void setStatus(Integer status);

}
