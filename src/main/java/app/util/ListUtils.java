/*
 * Null-tolerant emptiness check for lists.
 */
package app.util;

import java.util.List;

public abstract class ListUtils {

    /**
     * Null counts as empty, so callers need no separate null check.
     */
    public static boolean isEmpty(List lst){
        return lst == null || lst.size() == 0;
    }
}
