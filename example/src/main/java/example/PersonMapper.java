package example;

import co.mivetra.boot.core.orm.dto.mapper.IMapper;

import org.mapstruct.Mapper;

// 生成的Bean名为 personMapperImpl，BaseServiceImpl.mapper() 按此名查找
@Mapper(componentModel = "spring")
public interface PersonMapper extends IMapper<Person, PersonDto> {
}
