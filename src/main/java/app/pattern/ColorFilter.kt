package app.pattern

import app.palette.seed.PatternColor2

/**
 * A predicate used to select palette colours.
 */
interface ColorFilter {
    /** Возвращает true, если цвет [color] проходит фильтр. */
    fun matches(color: PatternColor2): Boolean
}
