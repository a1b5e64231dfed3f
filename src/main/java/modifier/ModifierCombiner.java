/*
 * Chains two modifiers, returning outer alone when inner is Modifier.EMPTY.
 */
package modifier;

public abstract class ModifierCombiner {
    public static Modifier combine(Modifier outer, Modifier inner) {
        return inner != Modifier.EMPTY ? new CombinedModifier(outer, inner) : outer;
    }
}
