package com.velvevo.src.search;

/**
 * Search expression (criterion). Executors dispatch on its exact class.
 */
public interface ISearchExp {
}
