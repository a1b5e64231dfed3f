// Stand-in for Mapbox GL's Expression (its AAR is a native renderer that cannot run on a JVM): an operator with its
// arguments, kept as given.
package com.mapbox.mapboxsdk.style.expressions;

import java.util.Arrays;

public class Expression {

    private final String operator;
    private final Object[] arguments;

    public Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression get(String key) {
        return new Expression("get", key);
    }

    public static Expression toColor(Expression input) {
        return new Expression("to-color", input);
    }

    public static Expression toString(Expression input) {
        return new Expression("to-string", input);
    }

    public Object[] toArray() {
        Object[] array = new Object[arguments.length + 1];
        array[0] = operator;
        for (int i = 0; i < arguments.length; i++) {
            array[i + 1] = arguments[i] instanceof Expression ? ((Expression) arguments[i]).toArray() : arguments[i];
        }
        return array;
    }

    @Override
    public String toString() {
        return Arrays.deepToString(toArray());
    }
}
