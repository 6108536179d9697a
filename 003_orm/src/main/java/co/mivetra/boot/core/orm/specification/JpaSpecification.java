/*
 * Turns a collection of RequestFilter objects into one JPA Criteria predicate for Spring Data
 * queries, joining one predicate per filter with AND. Filters are supplied through the
 * constructors or addFilter before toPredicate runs. In toPredicate, each filter's dotted field
 * name is walked into a path, and its operator picks the comparison. Afterwards, whether building
 * returned or threw, the filters are logged as the map from filterMap when a debug-enabled config
 * bean is present.
 */
package co.mivetra.boot.core.orm.specification;

import co.mivetra.boot.common.spring.SpringContext;
import co.mivetra.boot.common.tools.JsonTools;
import co.mivetra.boot.common.tools.ObjectTools;
import co.mivetra.boot.config.AjavaerConfig;
import co.mivetra.boot.core.orm.request.RequestFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.jpa.domain.Specification;

/**
 * jpa specification管理
 *
 */
public class JpaSpecification<T> implements Specification<T> {

	private Collection<RequestFilter> filters = new ArrayList<>();
	private Logger log = LoggerFactory.getLogger(JpaSpecification.class);

	public JpaSpecification() {
		super();
	}

	/**
	 * The given collection replaces the default list, so later addFilter calls add to the caller's
	 * collection; passing null makes toPredicate match every row.
	 */
	public JpaSpecification(Collection<RequestFilter> filters) {
		super();
		this.filters = filters;

	}

	public JpaSpecification(RequestFilter filter) {
		super();
		this.filters.add(filter);

	}

	public void addFilter(RequestFilter requestFilter) {
        this.filters.add(requestFilter);
	}

	@Override
	public Predicate toPredicate(Root<T> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
		try {
			if (filters != null && !filters.isEmpty()) {
				List<Predicate> predicates = new ArrayList<Predicate>();
				for (RequestFilter filter : filters) {
					// Dotted names walk associations: "address.city" becomes
					// root.get("address").get("city").
					String[] names = filter.fieldName.split("\\.");
					Path expression = root.get(names[0]);
					for (int i = 1; i < names.length; i++) {
						expression = expression.get(names[i]);
					}
					switch (filter.operator) {
					case EQ:
						predicates.add(builder.equal(expression, filter.value));
						break;
					case NE:
						predicates.add(builder.notEqual(expression, filter.value));
						break;
					// 此处可扩展其它匹配规则
					case LIKE:
						// LIKE wraps the value on both sides: "abc" becomes "%abc%", a contains
						// match.
						predicates.add(
								builder.like(expression,new StringBuffer().append("%").append(filter.value).append("%").toString()));
						break;
					// LLIKE gives "%abc", matching values that end with abc; RLIKE below gives
					// "abc%", a prefix match.
					case LLIKE:
						predicates.add(builder.like(expression,new StringBuffer().append("%").append(filter.value).toString()));
						break;
					case RLIKE:
						predicates.add(builder.like(expression,new StringBuffer().append(filter.value).append("%").toString()));
						break;
					case GT:
						// The ordered comparisons cast the value to Comparable, so a
						// non-Comparable value throws ClassCastException while the predicate is
						// built.
						predicates.add(builder.greaterThan(expression, (Comparable) filter.value));
						break;
					case LT:
						predicates.add(builder.lessThan(expression, (Comparable) filter.value));
						break;
					case GTE:
						predicates.add(builder.greaterThanOrEqualTo(expression, (Comparable) filter.value));
						break;
					case LTE:
						predicates.add(builder.lessThanOrEqualTo(expression, (Comparable) filter.value));
						break;
					case ISNULL:
						predicates.add(builder.isNull(expression));
						break;
					case ISNOTNULL:
						predicates.add(builder.isNotNull(expression));
						break;
					case IN:
						// IN requires the value to be a Collection: [5] collapses to field = 5,
						// while [1,2] gives field IN (1,2); an empty collection yields an IN with
						// no values.
						Collection value = (Collection) filter.value;
						Iterator iterator = value.iterator();
						if (value.size() == 1) {
							predicates.add(builder.equal(expression, iterator.next()));
						} else {
							CriteriaBuilder.In<Object> in = builder.in(expression);
							while (iterator.hasNext()) {
								in.value(iterator.next());
							}
							predicates.add(in);
						}
						break;
					case NIN:
						Collection notInValue = (Collection) filter.value;
						Iterator notInIterator = notInValue.iterator();
						// An empty NIN list matches every row.
						if (notInValue.isEmpty()) {
							predicates.add(builder.conjunction());
						} else if (notInValue.size() == 1) {
							predicates.add(builder.notEqual(expression, notInIterator.next()));
						} else {
							CriteriaBuilder.In<Object> in = builder.in(expression);
							while (notInIterator.hasNext()) {
								in.value(notInIterator.next());
							}
							// Several values are negated as NOT IN, mirroring the IN branch above.
							predicates.add(builder.not(in));
						}
						break;
					// Operators not listed add no predicate, so such a filter is silently ignored.
					default:
						break;
					}

				}
				// All filters are combined with AND; if none produced a predicate, control falls
				// through to the always-true conjunction.
				if (predicates.size() > 0) {
					return builder.and(predicates.toArray(new Predicate[predicates.size()]));
				}

			}
			return builder.conjunction();

		} finally {
			// Debug logging needs both a config bean to be found and its debug flag to be set.
			AjavaerConfig ajavaerConfig = SpringContext.getIfPresent(AjavaerConfig.class);
			if(ajavaerConfig!=null&&ajavaerConfig.getDebug()){
				if (ObjectTools.isNotBlank(filters)) {
					String showQuery = JsonTools.beanToJson(filterMap());
					log.debug("Query {},Params:{}", root.getJavaType().getSimpleName(), showQuery);
				}
			}
		}
	}

	/**
	 * 拆分实体的filter map
	 * 
	 * @return filter map
	 */
	public Map<String, Object> filterMap() {
		// Keys join operator and field, e.g. "EQ_name" when the operator prints as EQ, so two
		// filters with the same operator and field keep only the later value.
		Map<String, Object> result = new HashMap<>(filters.size());
		if (ObjectTools.isNotBlank(filters)) {
			for (RequestFilter filter : filters) {
				result.put(filter.operator + "_" + filter.fieldName, filter.value);
			}
		}
		return result;
	}

}
