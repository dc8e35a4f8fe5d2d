package sqlite.modifier

interface ModifierSource {
    companion object Creator {
        /**
         * Wraps the given text as a LiteralModifierSource, with no parsing or validation.
         */
        fun create(modifier: String) : ModifierSource {
            return LiteralModifierSource(modifier)
        }
    }

    val modifier : String
}
