/*
 * Each property is a getter that reads an id from the R class of the com.zalnerio.easycrossapp
 * package on every access, so nothing is stored here. Upper-case and camel-case names work the
 * same way.
 */
package app.calc

import com.zalnerio.easycrossapp.R

/**
 * View ids of the app's layouts, under the names the screens look them up by.
 */
object AppResources {
    object ViewIds {
        val FLOSS_COUNT_VIEW get() = R.id.flossCountView
        val FLOSS_FIRM_VIEW get() = R.id.flossFirmView
        val PATTERN_IMAGE_VIEW get() = R.id.patternImageView
        val PATTERN_SIZE_VIEW get() = R.id.patternSizeView
        val SAVE_PATTERN_BUTTON get() = R.id.savePatternButton
        val adView get() = R.id.adView
        val backStitchView get() = R.id.backStitchView
        val basketIcon get() = R.id.basketIcon
        val canvasNumberView get() = R.id.canvasNumberView
        val cellImage get() = R.id.cellImage
        val changeColorsRecyclerView get() = R.id.changeColorsRecyclerView
        val checked get() = R.id.checked
        /**
         * SettingsFragment uses this id both to attach its click listener and as a branch of its
         * onClick when.
         */
        val createPatternButton get() = R.id.createPatternButton
        val dialogLayout get() = R.id.dialogLayout
        val faqsList get() = R.id.faqsList
        /**
         * SettingsFragment passes this spinner's selected position, not its text, as the floss
         * firm.
         */
        val flossFirmSpinner get() = R.id.flossFirmSpinner
        val flossInfo get() = R.id.flossInfo
        val flossList get() = R.id.flossList
        val flossNumber get() = R.id.flossNumber
        val flossView get() = R.id.flossView
        val layoutLocaleInt get() = R.id.layoutLocaleInt
        val lengthCanvasView get() = R.id.lengthCanvasView
        val lengthPatternView get() = R.id.lengthPatternView
        val paletteColorsRecyclerView get() = R.id.paletteColorsRecyclerView
        val patternImage get() = R.id.patternImage
        val patternInfoView get() = R.id.patternInfoView
        /**
         * An empty text in this field makes SettingsFragment fall back to the default title.
         */
        val patternTitleView get() = R.id.patternTitleView
        val patternsRecycler get() = R.id.patternsRecycler
        val resultList get() = R.id.resultList
        val resultView get() = R.id.resultView
        val titleView get() = R.id.titleView
        val toolbar get() = R.id.toolbar
        val widthCanvasView get() = R.id.widthCanvasView
        /**
         * SettingsFragment reads the pattern width from this field and checks it against its
         * bounds.
         */
        val widthPatternView get() = R.id.widthPatternView
    }
}
