/*
 * Fixed two-element array of holders, built once at class load.
 */
package unnamed;

final class ProviderTable {
    static final ByteData.Holder[] entries = {new PrimaryHolder(ByteData.Holder.fromString("")), new SecondaryHolder(ByteData.Holder.fromString(""))};
}
