/*
 * Supplies block visitor factories; MacroEvaluator asks for a fresh one for each call property.
 */
package unnamed;

interface TagVisitorFactory {
  BlockVisitorFactory createBlockVisitor();
}
