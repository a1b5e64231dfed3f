package app.map.style

internal class StyleBoundsPredicate(
    private val style: MapController
) {

    // True when either offset, negated, exceeds the controller's limit.
    suspend fun isOutOfBounds(value: MapOffset): Boolean {
        // Only negative offsets can trip this: x = -12 with limit 10 gives true, while x = 12
        // never does.
        return value.x * -1 > style.bounds.limit ||
                value.y * -1 > style.bounds.limit
    }
}
