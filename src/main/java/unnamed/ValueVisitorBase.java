package unnamed;

/** The value visitors a rule-set visitor hands out for conditions, arguments, additions and removals. */
interface ValueVisitorBase {
}
