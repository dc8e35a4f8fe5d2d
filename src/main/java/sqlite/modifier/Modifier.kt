package sqlite.modifier

interface Modifier {
    companion object Creator {
        /**
         * Every name yields a NamedModifier; the name is not checked or changed here.
         */
        fun create(name: String) : Modifier {
            return NamedModifier(name)
        }
    }

    val name: String

    fun combine(source: ModifierSource) : Modifier
    fun render() : String
}
