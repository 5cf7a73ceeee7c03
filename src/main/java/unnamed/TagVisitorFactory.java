package unnamed;

interface TagVisitorFactory {
  BlockVisitorFactory createLevelThreeVisitor();
}
