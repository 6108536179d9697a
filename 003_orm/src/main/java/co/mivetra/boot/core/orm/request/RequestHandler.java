package co.mivetra.boot.core.orm.request;

/**
 * 请求处理
 *
 **/
public interface RequestHandler {

    /**
     * 处理
     *
     * @param pagingRequest 分页请求
     */
     void handler(PagingRequest pagingRequest);
}
