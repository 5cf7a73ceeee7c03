package unnamed;

/** Visits one value while MacroEvaluator expands it, handing out visitors for its parts. */
interface ValueVisitor {
  ValueVisitor createSubVisitor();

  ValueVisitor createServingVisitor();

  ValueVisitor createKeyVisitor();

  ValueVisitor createListItemVisitor();

  VisitorFactory createMacroRefVisitor();
}
