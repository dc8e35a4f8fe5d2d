package sqlite.modifier

/**
 * Column constraints as written, e.g. "PRIMARY KEY AUTOINCREMENT".
 */
class LiteralModifierSource(override val modifier: String) : ModifierSource
