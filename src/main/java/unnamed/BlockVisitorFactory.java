package unnamed;

interface BlockVisitorFactory {
  ValueVisitor createLevelFourVisitor();
}
