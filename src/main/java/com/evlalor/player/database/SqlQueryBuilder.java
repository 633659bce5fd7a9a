/*
 * Fills fixed join templates with String.format, aliasing the tables t1 and t2. Every argument is
 * pasted in verbatim, so a caller can append clauses such as ORDER BY to the value argument.
 */
package com.evlalor.player.database;

/**
 * Builds commonly used queries
 *
 */
public class SqlQueryBuilder {

    public static String buildInnerJoinQuery(String tableA, String tableB, String columnA, String columnB, String columnVerify, String value) {
        String query = "select distinct * from %s t1 inner join %s t2 on t1.%s = t2.%s where t2.%s = %s";
        return String.format(query, tableA, tableB, columnA, columnB, columnVerify, value);
    }

    public static String buildLeftJoinQuery(String tableA, String tableB, String columnA, String columnB) {
        String query = "select distinct * from %s t1 left join %s t2 on t1.%s = t2.%s";
        return String.format(query, tableA, tableB, columnA, columnB);
    }
}
