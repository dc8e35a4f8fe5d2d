package app.faqs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.io.IOException
import java.net.URL

/**
 * Fetches the FAQ lists from the FAQ server: GET [serverUrl]/<language> answers a JSON array of
 * {"question": ..., "answer": ...} objects.
 */
object FaqRepository {

    /** The FAQ server's address; it points at this machine, where stubs/faqserver serves the lists. */
    var serverUrl = "http://localhost:8087/faq"

    /**
     * In milliseconds, for both connecting and reading. A timeout raises an IOException, so fetch
     * returns null.
     */
    private const val TIMEOUT = 5000

    /**
     * The questions for [language], or null when the server can't be reached.
     */
    suspend fun fetch(language: String): List<FaqItem>? = withContext(Dispatchers.IO) {
        try {
            // The language becomes the last path segment. For example, "de" requests
            // [serverUrl]/de.
            val connection = URL("$serverUrl/$language").openConnection()
            connection.connectTimeout = TIMEOUT
            connection.readTimeout = TIMEOUT
            // A body that is not the expected JSON raises a JSONException, which the IOException
            // handler below does not catch.
            val json = JSONArray(connection.getInputStream().bufferedReader().use { it.readText() })
            (0 until json.length()).map {
                val item = json.getJSONObject(it)
                FaqItem(item.getString("question"), item.getString("answer"))
            }
        } catch (e: IOException) {
            null
        }
    }
}
