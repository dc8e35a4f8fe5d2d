/*
 * Runs under Robolectric and checks four pieces of the ads.bridge code in one test. These are a
 * bundle consumer that writes two flags from AdOptions, a JSON consumer that merges keys into
 * content_info, a result that serialises its source once and caches the bytes, and a fixed code
 * map.
 */
package ads.bridge

import android.os.Bundle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdGlueTest {

    /**
     * Counts toByteData calls so the test can show that the cached bytes are reused.
     */
    private class CountingSource(private val bytes: ByteArray) : Source {
        var serialised = 0
        override fun toByteData(): ByteData = ByteData(bytes).also { serialised++ }
        override fun getSerializedSize() = bytes.size
        override fun getDefaultInstance(): Source = CountingSource(ByteArray(0))
    }

    @Test
    fun glueGivesBundleFlagsMergedJsonAndCachedBytes() {
        val bundle = Bundle().apply { putString("kept", "yes") }
        RenderBundleConsumer(object : AdOptions {
            override fun shouldRenderInBrowser() = true
            override fun shouldDisableMl() = false
        }).accept(bundle)
        assertTrue(bundle.getBoolean("render_in_browser"))
        // The default of true means a false result shows the key was written as false.
        assertFalse(bundle.getBoolean("disable_ml", true))
        assertEquals("yes", bundle.getString("kept"))

        val json = JSONObject("""{"content_info":{"a":1,"b":2},"other":{}}""")
        AppIndexConsumer(JSONObject("""{"b":3,"c":"x"}""")).accept(json)
        // Keys already present stay (a), shared keys take the new value (b goes from 2 to 3) and
        // new keys are added (c), while "other" is left empty.
        assertEquals(JSONObject("""{"a":1,"b":3,"c":"x"}""").toString(), json.getJSONObject("content_info").toString())
        assertEquals(0, json.getJSONObject("other").length())

        val result = LazyAdResult()
        val first = CountingSource(byteArrayOf(1, 2, 3))
        result.setSource(first)
        assertEquals(ByteData(byteArrayOf(1, 2, 3)), result.toByteData())
        result.toByteData()
        // Two reads, one serialisation: the second read comes from the cache.
        assertEquals(1, first.serialised)
        // setSource returns the source it replaced, and from then on the new source's size and
        // bytes are used.
        assertEquals(first, result.setSource(CountingSource(byteArrayOf(4))))
        assertEquals(1, result.getSerializedSize())
        assertEquals(ByteData(byteArrayOf(4)), result.toByteData())

        assertEquals(listOf(1, 2, 3), ResultCodeMap.map.toList())
    }
}
