/*
 * Shows one colour in a header and, below it, a list of the floss colours closest to it.
 * onViewCreated reads the colour and any floss details from the arguments and styles the header.
 * It then starts a background search on the fragment's own scope, unless one is still running.
 * queryPalettes calls findPaletteIds to get the nearest ids, then loadPalettes to read their full
 * rows. The rows are handed to the adapter on the main thread, and onDestroy cancels the scope.
 */
package app.floss.input

import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.calc.AppResources
import app.calc.FLOSS_LIST
import app.calc.FlossUtils
import app.palette.seed.ColorDatabase
import app.palette.seed.SeedColor
import app.pattern.image.ColorMatcher
import app.pattern.toArgb
import com.zalnerio.easycrossapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.db.select

class FlossByNumberResultFragment : Fragment(){
    /**
     * The single search started by onViewCreated; isJobFree reads it so no second search starts
     * while this one is active.
     */
    private var job: Job? = null
    /**
     * The Default dispatcher keeps the database queries off the main thread, and SupervisorJob
     * keeps one failed search from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)


    /**
     * Returns the full rows for paletteIds in the same order as the ids, so the nearest match
     * stays first.
     */
    private fun loadPalettes(paletteIds: List<Int>): List<SeedColor> {
        // When the fragment is detached, before or during the query, context is null and the
        // result is an empty list. use closes the database when the block ends.
        val palettes = context?.let { ColorDatabase.getInstance(it) }?.use {
            val query = select(
                    "colors",
                    "id", "color", "text_color", "palette_number", "title", "company"
                )
                .whereArgs("id IN (${paletteIds.joinToString(",")})")
                .orderBy("company")
            return@use query.exec(PaletteCursorMapper).map {
                it.firmName = FlossUtils.getFlossFirmName(context ?: return@use emptyList(), it.company)
                it
            }
        }.orEmpty()

        with(palettes){
            // An empty result, which a detached fragment also gives, skips the reordering, where
            // getValue would throw for every id.
            if(this.isEmpty()) return emptyList()

            // The query sorts by company, so rows are keyed by pk and read back in paletteIds
            // order; ids [7, 3] give row 7, then row 3, and getValue throws if an id has no row.
            val paletteMap = this.associateBy { it.pk }

            return paletteIds.map {
                paletteMap.getValue(it)
            }
        }
    }

    /**
     * Finds the ids of the COUNT_FOR_SEARCH rows whose l, a and b values are closest to color.
     * Only rows from companies in FLOSS_LIST count, and the row with id pk is left out.
     */
    private fun findPaletteIds(pk: Int, color: Int): List<Int> {
        // Builds the SQL list of quoted company names; a list of A and B gives 'A','B'.
        val flossIds = FLOSS_LIST.joinToString(",", transform = QuoteStringFunction)

        val colorEntries = context?.let { ColorDatabase.getInstance(it) }?.use {
            select("colors")
                .columns("id", "l", "a", "b")
                .whereArgs(
                    "id!={id} and company IN (${flossIds})",
                    "id" to pk
                )
                .exec(FlossCursorMapper)
        }

        // A null result (no context) and an empty one both give an empty list, so queryPalettes
        // ends with no results.
        return if(colorEntries.isNullOrEmpty().not()){
            // Each entry becomes a three-value array at the same position as in colorEntries, so
            // an index from the matcher points back into colorEntries.
            val colors = colorEntries!!.map { doubleArrayOf(it.first, it.second, it.third) }

            // indices of the closest colours, mapped back to their palette ids
            ColorMatcher.instance.nearest(color, colors, COUNT_FOR_SEARCH).toList().map {
                colorEntries[it].paletteId
            }
        }else {
            emptyList()
        }

    }
    /**
     * Runs on the scope's background dispatcher: first the nearest ids, then their full rows.
     */
    private fun queryPalettes(pk: Int, color: Int): List<SeedColor> {
        val paletteIds = findPaletteIds(pk, color)

        return loadPalettes(paletteIds)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.floss_by_number_result, container, false)
    }

    override fun onDestroy() {
        // A search still running ends with the fragment.
        scope.cancel()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = FlossResultAdapter()

        view.findViewById<RecyclerView>(AppResources.ViewIds.resultList).also {
            it.layoutManager = LinearLayoutManager(
                requireContext(),
                LinearLayoutManager.VERTICAL,
                false
            )

            it.adapter = adapter
        }

        // With no arguments, the header is not styled and no search starts.
        arguments?.apply {
            // getInt gives 0 when pk is missing, so only an explicit NO_ID_VALUE takes the
            // colour-only branch.
            val pk = this.getInt("pk").also { id ->
                if(id !=  NO_ID_VALUE){
                    val company = this.getString("company")
                    val paletteNumber = this.getString("palette_number")
                    val title = this.getString("title")
                    val textColor = this.getInt("text_color")

                    view.findViewById<TextView>(AppResources.ViewIds.flossInfo).also {
                        // A text_color of 1 means white text; any other value, including 0 when
                        // the key is missing, gives black.
                        it.setTextColor(if(textColor == 1) Color.WHITE else Color.BLACK)
                        it.text = it.context?.resources?.getString(
                            R.string.floss_full_info,
                            paletteNumber,
                            company,
                            title
                        )
                        it.setBackgroundColor(
                            getInt("color").toArgb()
                        )
                        it.layoutParams = createLayoutParams()
                    }
                }else{
                    // Without a floss id, the header keeps its text and only shows the colour.
                    view.findViewById<TextView>(AppResources.ViewIds.flossInfo).also {
                        it.layoutParams = createLayoutParams()
                        it.setBackgroundColor(
                            getInt("color").toArgb()
                        )
                    }
                }
            }

            val color = this.getInt("color")

            // If the view is created again while a search is active, no second search starts.
            if(isJobFree()){
                job = this@FlossByNumberResultFragment.scope.launch {
                    val results = this@FlossByNumberResultFragment.queryPalettes(pk, color)

                    // The adapter drives views, so its data is set on the main thread.
                    withContext(Dispatchers.Main){
                        adapter.setColors(
                            results
                        )
                    }
                }
            }
        }
    }

    /**
     * On a phone in portrait, the header spans the width and is size_100 tall. Otherwise it is
     * twice size_100 wide and full height, with a 32-pixel end margin. For example, a size_100 of
     * 100 px gives a width of 200 px.
     */
    private fun createLayoutParams() : LinearLayout.LayoutParams {
        val orientation = resources.configuration.orientation
        val isTablet = resources.getBoolean(R.bool.isTablet)

        if(orientation == Configuration.ORIENTATION_PORTRAIT && !isTablet){
            return LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                resources.getDimensionPixelSize(R.dimen.size_100)
            )
        }else{
            return LinearLayout.LayoutParams(
                resources.getDimensionPixelSize(R.dimen.size_100) * 2,
                LinearLayout.LayoutParams.MATCH_PARENT
            ).also {
                it.marginEnd = 32
            }
        }
    }

    /**
     * True when no search was started or the last one has completed or been cancelled.
     */
    private fun isJobFree() : Boolean{
        return job == null || with(job){
            job != null && !job!!.isActive
        }
    }

    companion object {
        /**
         * A caller puts this value under pk to show only the colour, without floss details.
         */
        const val NO_ID_VALUE = -1

        /**
         * How many nearest colours the search returns.
         */
        private const val COUNT_FOR_SEARCH = 10
    }
}
