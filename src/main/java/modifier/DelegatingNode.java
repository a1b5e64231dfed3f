/*
 * A Modifier.Element that passes its provider to the H0_2 superclass and keeps a scope function
 * for callers to read. fold applies the operation once to this element, matches runs the predicate
 * on it, and combine returns this node alone when the other modifier is Modifier.EMPTY.
 */
package modifier;

import androidx.compose.ui.platform.H0_2;

class DelegatingNode extends H0_2 implements Modifier.Element {
    private final functions.ScopeFunction delegateScope;

    public DelegatingNode(functions.TransitionProvider vectorFactory, functions.ScopeFunction scope) {
        super(vectorFactory);
        this.delegateScope = scope;
    }

    public final functions.ScopeFunction getScope() {
        return this.delegateScope;
    }

    @Override
    public Object fold(Object initial, functions.BinaryFunction operation) {
        return NodeFunctions.fold(this, initial, operation);
    }

    @Override
    public Modifier combine(Modifier other) {
        return ModifierCombiner.combine(this, other);
    }

    @Override
    public boolean matches(functions.TransitionProvider resourceProvider) {
        return NodeFunctions.matches(this, resourceProvider);
    }
}
