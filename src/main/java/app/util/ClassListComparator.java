package app.util;

import java.util.List;

/**
 * Tells whether two lists of movement classes hold equal entries in the same order.
 */
public final class ClassListComparator {

    private ClassListComparator() {
    }

    public static boolean isSame(List<?> a, List<?> b) {
        // The same list, or two nulls, counts as equal.
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            Object x = a.get(i);
            // Entries are compared with equals and by position, so [a, b] and [b, a] differ; a
            // null entry matches only a null.
            if (x == null ? b.get(i) != null : !x.equals(b.get(i))) {
                return false;
            }
        }
        return true;
    }
}
