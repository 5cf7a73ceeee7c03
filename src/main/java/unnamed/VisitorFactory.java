/*
 * Supplies the root factory for a macro's rule set and the tag factory for the macro's chosen
 * call.
 */
package unnamed;

interface VisitorFactory {
  RootVisitorFactoryBase createMacroVisitor();
  TagVisitorFactory createTagVisitor();
}
