/*
 * A context element that supplies a density value and is identified by the single NodeKey
 * instance. NodeDelegates has static helpers that route an element's fold, get, remove and plus to
 * Context.Element.Defaults, so implementers can forward to them.
 */
package modifier;

public interface DensityModifierNode extends context.Context.Element {
    final class NodeKey implements context.Context.Key {
        /**
         * The private constructor makes INSTANCE the only NodeKey that can exist.
         */
        static final NodeKey INSTANCE = new NodeKey();
        private NodeKey() {
        }
    }

    NodeKey KEY = NodeKey.INSTANCE;

    float getDensity();

    public static abstract class NodeDelegates {
        public static Object foldDelegate(DensityModifierNode node, Object initial, functions.BinaryFunction operation) {
            return context.Context.Element.Defaults.fold(node, initial, operation);
        }

        /**
         * Performs the get lookup through Defaults.get, returning the element for a matching key.
         */
        public static context.Context.Element delegateNode(DensityModifierNode node, context.Context.Key key) {
            return context.Context.Element.Defaults.get(node, key);
        }

        /**
         * Performs remove by key through Defaults.remove and returns the resulting context.
         */
        public static context.Context delegateKey(DensityModifierNode node, context.Context.Key key) {
            return context.Context.Element.Defaults.remove(node, key);
        }

        /**
         * Performs plus, combining the node with the given context.
         */
        public static context.Context delegateTo(DensityModifierNode node, context.Context selector) {
            return context.Context.Element.Defaults.plus(node, selector);
        }
    }
    
}
