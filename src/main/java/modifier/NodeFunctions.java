/*
 * Default matches and fold for a single element: matches unboxes the predicate's Boolean, and fold
 * calls the operation once with the accumulator first and the element second.
 */
package modifier;

public abstract class NodeFunctions {
    public static boolean matches(Modifier.Element node, functions.TransitionProvider predicate) {
        return ((Boolean) predicate.invoke(node)).booleanValue();
    }

    public static Object fold(Modifier.Element node, Object acc, functions.BinaryFunction operation) {
        return operation.invoke(acc, node);
    }
}
