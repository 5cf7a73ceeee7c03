/*
 * Supplies the ValueVisitor that MacroEvaluator uses to expand one call property.
 */
package unnamed;

interface BlockVisitorFactory {
  ValueVisitor createValueVisitor();
}
