/*
 * Visitor for one value that hands out child visitors for list elements, map keys and values,
 * template parts and macro references.
 */
package unnamed;

/** Visits one value while MacroEvaluator expands it, handing out visitors for its parts. */
interface ValueVisitor {
  ValueVisitor createListElementVisitor();

  ValueVisitor createMapKeyVisitor();

  ValueVisitor createMapValueVisitor();

  ValueVisitor createTemplatePartVisitor();

  VisitorFactory createMacroRefVisitor();
}
