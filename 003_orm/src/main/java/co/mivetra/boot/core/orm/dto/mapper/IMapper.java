package co.mivetra.boot.core.orm.dto.mapper;

import java.util.List;

/**
 * Converts between persistence objects E and DTOs D. BaseServiceImpl finds the implementation as a
 * Spring bean named after the entity plus MapperImpl.
 */
public interface IMapper<E, D> {
    /**
     * 将Po转化为Dto对象
     *
     * @param po
     * @return {@link D}
     */
    D toDto(E po);

    /**
     * 将Po集合转化为Dto对象集合
     *
     * @param poList
     * @return {@link List}<{@link D}>
     */
    List<D> toDto(List<E> poList);

    /**
     * 将Dto转化为Po对象
     *
     * @param dto
     * @return {@link E}
     */
    E toPo(D dto);

    /**
     * 将Dto集合转化为Po对象集合
     *
     * @param dtoList
     * @return {@link List}<{@link E}>
     */
    List<E> toPo(List<D> dtoList);

}
