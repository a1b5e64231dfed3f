/*
 * Returns the shared DensityModifierNode key for any node without reading the argument.
 */
package modifier;

public abstract class NodeKeys {
    public static context.Context.Key getKey(DensityModifierNode node) {
        return DensityModifierNode.KEY;
    }
}
