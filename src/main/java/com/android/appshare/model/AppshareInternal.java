/*
 * Column lists for reading the suggest and remote tables, in a shared order: _id at index 0 and
 * the table-specific column, suggest or status, at index 8. Code that reads cursor columns by
 * index depends on this order.
 */
package com.android.appshare.model;

public class AppshareInternal {
    /** 最新内容的列表 */
    public static final String[] SUGGEST_APPS_PROJECTION =
            new String[] {
                    "_id",
                    "title",
                    "version",
                    "created",
                    "category",
                    "downloads",
                    "description",
                    "packagename",
                    "suggest"
            };
    /** 本地内容(升级 / 卸载)的列表 */
    public static final String[] REMOTE_APPS_PROJECTION =
            new String[] {
                    "_id",
                    "title",
                    "version",
                    "created",
                    "category",
                    "downloads",
                    "description",
                    "packagename",
                    "status"
            };
}
