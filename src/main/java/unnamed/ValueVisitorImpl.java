/*
 * ValueVisitorBase implementation with no members; RuleVisitorFactory returns a new one from each
 * create method.
 */
package unnamed;

public final class ValueVisitorImpl implements ValueVisitorBase {
}
