package app.pattern

import app.palette.seed.PatternColor

/**
 * A predicate used to select palette colours.
 */
interface ColorFilter {
    /** Возвращает true, если цвет [color] проходит фильтр. */
    fun matches(color: PatternColor): Boolean
}
