package sqlite.modifier

/**
 * A column type, optionally followed by its constraints: NamedModifier("INTEGER") combined with
 * "PRIMARY KEY" renders "INTEGER PRIMARY KEY".
 */
class NamedModifier(override val name: String) : Modifier {

    override fun combine(source: ModifierSource): Modifier =
        NamedModifier("$name ${source.modifier}".trim())

    override fun render(): String = name
}
