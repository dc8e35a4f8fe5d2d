package app.pattern.image

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.graphics.ColorUtils
import java.io.FileNotFoundException

/**
 * Converts a user-supplied image into a pixel-art grid whose colours have been
 * reduced to [colorCount] clusters in CIE L*a*b* colour space.
 *
 * The pipeline is:
 *  1. Decode and scale the source [Bitmap] to [patternWidth] pixels wide.
 *  2. Build a [MutableMap] from RGB integer to L*a*b*, using [LabColorConverter] below
 *     API 25 and a library conversion from API 25 on.
 *  3. Cluster colours with [ColorClustering] into [colorCount] clusters.
 *  4. Map each original pixel to the index of its cluster.
 *  5. Render the cluster colours to a [Bitmap] and return it together with
 *     the per-pixel cluster indices and the cluster centres in L*a*b*.
 *
 * @param contentResolver [ContentResolver] used to open the source image via [uri].
 * @param uri             [Uri] of the image to process.
 * @param colorCount      Number of colour clusters (palette size) to produce.
 * @param patternWidth    Target width in pixels of the scaled image.
 */
class ImageColorQuantizer(
    private val contentResolver: ContentResolver?,
    private val uri: Uri,
    private val colorCount: Int,
    private val patternWidth: Int
) {

    private val defaultRatio = 2f

    /** Loads the image from [uri] and scales it to [patternWidth] pixels wide. */
    @Throws(FileNotFoundException::class)
    private fun loadBitmap(): Bitmap {
        // A null resolver, or a null descriptor from it, reaches the decoder as a null descriptor;
        // the resolver call throws FileNotFoundException when the uri cannot be opened.
        val parcelFileDescriptor: ParcelFileDescriptor? = contentResolver?.openFileDescriptor(uri, "r")
        val bitmap = parcelFileDescriptor.use { BitmapFactory.decodeFileDescriptor(it?.fileDescriptor) }
        // Marking the bitmap opaque means pixel values carry no meaningful alpha, so identical
        // visible colours share one key in the L*a*b* map.
        bitmap.setHasAlpha(false)

        val resizeMatrix = Matrix()
        // One ratio for both axes keeps the aspect ratio; a 1000x600 source with patternWidth 100
        // gives ratio 0.1 and a 100x60 result.
        val scalingRatio = patternWidth.toFloat() / bitmap.width
        resizeMatrix.setScale(scalingRatio, scalingRatio)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, resizeMatrix, false)
    }

    /** Returns the raw ARGB integer array of all pixels in [bitmap]. */
    private fun toPixelArray(bitmap: Bitmap): IntArray {
        val height = bitmap.getHeight()
        val pixels = IntArray(bitmap.width * bitmap.height)
        // The stride and read width are patternWidth, not bitmap.width, so this relies on the
        // scaled width rounding to exactly patternWidth.
        bitmap.getPixels(pixels, 0, patternWidth, 0, 0, patternWidth, height)
        return pixels
    }

    companion object LabMapFactory {
        /**
         * Builds a map from each pixel RGB value to its L*a*b* representation
         * as a [DoubleArray] of length 3.
         *
         * Uses [LabColorConverter] below API 25 and the library conversion from API 25 on.
         *
         * @param rgbPixels Pixel values of the source bitmap.
         * @return [Map] from RGB [Int] to L*a*b* [DoubleArray].
         */
        fun buildLabMap(rgbPixels: List<Int>): Map<Int, DoubleArray> {
            val rgbToLabMap = mutableMapOf<Int, DoubleArray>()
            // Below API 25 the in-app converter is used; both branches fill a fresh three-element
            // array per RGB key.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                // Repeated RGB values overwrite their entry, so the map holds one L*a*b* array per
                // distinct colour.
                rgbPixels.forEach { rgb -> rgbToLabMap[rgb] = DoubleArray(3) { 0.0 }.also { lab -> LabColorConverter.colorToLab(rgb, lab) } }
            } else {
                rgbPixels.forEach { rgb -> rgbToLabMap[rgb] = DoubleArray(3) { 0.0 }.also { lab -> ColorUtils.colorToLAB(rgb, lab) } }
            }
            return rgbToLabMap
        }
    }

    /**
     * Assigns each pixel to its colour cluster and returns, per pixel, the cluster
     * colour and the cluster index.
     *
     * @param pixelArray   Original pixel array.
     * @param clusters     Cluster centres in L*a*b* from [ColorClustering].
     * @param clusterFor   Map from pixel L*a*b* array to cluster index.
     * @param labMap       Map from pixel RGB to L*a*b* array (from [buildLabMap]).
     * @return [Pair] of (cluster colour per pixel as RGB ints, cluster index per pixel).
     */
    private fun mapPixelsToClusters(
        pixelArray: IntArray,
        clusters: List<DoubleArray>,
        clusterFor: Map<DoubleArray, Int>,
        labMap: Map<Int, DoubleArray>
    ): Pair<List<Int>, List<Int>> {
        // look up the cluster of each pixel and the colour of that cluster.
        val clusterColors = clusters.map { center ->
            if (center.isEmpty()) {
                -1
            } else {
                val (l, a, b) = center
                LabColorConverter.labToColor(l, a, b)
            }
        }

        val clusterColorBandList = mutableListOf<Int>()
        val indexedColorList = mutableListOf<Int>()

        pixelArray.forEach { color ->
            val labValue = labMap[color]
            // The lookup is by array identity, so it only finds a cluster when the clustering
            // returns the same DoubleArray instances taken from labMap.values; the !! throws
            // otherwise.
            val classIndex = clusterFor[labValue]!!
            indexedColorList.add(classIndex)
            clusterColorBandList.add(
                clusterColors[classIndex],
            )
        }

        return Pair(
            clusterColorBandList,
            indexedColorList,
        )
    }

    /**
     * Runs the full quantisation pipeline and returns the rendered result.
     *
     * @return [Triple] of:
     *   - Rendered [Bitmap] of the pixelated grid, drawn with [defaultRatio].
     *   - List of per-pixel cluster indices (size = bitmap width × height).
     *   - List of [colorCount] representative cluster L*a*b* colours.
     */
    @Throws(FileNotFoundException::class)
    fun quantize(): Triple<Bitmap, List<Int>, List<DoubleArray>> {

        val bitmap = loadBitmap()

        val pixelArray = toPixelArray(bitmap)

        val labMap = LabMapFactory.buildLabMap(pixelArray.toList())

        // Only distinct colours are clustered, so a colour covering many pixels weighs no more
        // than one covering a single pixel.
        val (clusters, clusterDic) = ColorClustering.colorClusters.cluster(labMap.values.toList(), colorCount)

        val (colorGrid, indexedColorGrid) = mapPixelsToClusters(
            pixelArray = pixelArray,
            clusters = clusters,
            clusterFor = clusterDic,
            labMap = labMap
        )

        // The grid is row-major with bitmap.width columns, matching the order getPixels filled
        // pixelArray.
        val patternBitmap = DateHelper.createBitmap(
            colorGrid,
            bitmap.width,
            bitmap.height,
            defaultRatio
        )

        return Triple(patternBitmap, indexedColorGrid, clusters)
    }
}
