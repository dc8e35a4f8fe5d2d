package app.settings

import android.content.Context
import android.content.res.Configuration
import androidx.core.os.ConfigurationCompat
import java.util.Locale

/**
 * Reads and applies the language of the app's screens.
 */
object LocaleHelper {

    /**
     * The locale the context's resources are in; the default locale when there is no context.
     */
    fun getLocale(context: Context?): Locale =
        context?.resources?.configuration?.let { ConfigurationCompat.getLocales(it)[0] } ?: Locale.getDefault()

    /**
     * A context whose resources are in the language [lang]: "ru" is a language, "pt_BR" a
     * language and a country.
     */
    fun setLocale(context: Context, lang: String): Context {
        // "pt_BR" splits into "pt" and "BR"; parts after the second are ignored.
        val parts = lang.split("_")
        val locale = if (parts.size > 1) Locale(parts[0], parts[1]) else Locale(lang)
        // This sets the default for the whole process, not just for this context.
        Locale.setDefault(locale)
        // A copy, so the passed context's own configuration stays unchanged.
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }

    /**
     * A context in the language saved in the "locale" preferences ("lang"), or in the context's
     * own language when none is saved: what each screen attaches as its base context.
     */
    fun applySavedLanguage(context: Context): Context = setLocale(
        context,
        context.getSharedPreferences("locale", Context.MODE_PRIVATE).getString("lang", null)
            ?: getLocale(context).language
    )
}
