/*
 * Builds SQL WHERE text by joining conditions with AND.
 */
package unnamed;

public final class SqlClauses {

    public static final class WhereClause {

        private StringBuilder builder;

        public final WhereClause and(String condition) {
            if (builder == null) {
                builder = new StringBuilder(condition);
            } else {
                // Conditions are joined as given, without parentheses, e.g. and("a > 0").and("b =
                // 1") gives "a > 0 AND b = 1"; at least one call to and must come before toString.
                builder.append(" AND " + condition);
            }

            return this;
        }

        public final String toString() {
            return builder.toString();
        }
    }
}
