/*
 * Lists the floss colors of the companies in FLOSS_LIST, reading them from the color database. It
 * shows them in a three-column grid and narrows the grid by palette number as the user types.
 * Either a tap or a query that leaves exactly one match opens a result screen for that color. The
 * full list is loaded once per view and captured by the text watcher, so every filter starts from
 * all colors, not from what the grid shows.
 */
package app.floss.input

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.calc.AppResources.ViewIds
import app.calc.FLOSS_LIST
import app.calc.FlossUtils
import app.palette.seed.ColorDatabase
import app.palette.seed.SeedColor
import com.google.android.material.textfield.TextInputEditText
import com.zalnerio.easycrossapp.R
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

class FlossNumberFragment : Fragment() {

    private fun loadFlossColors(): List<SeedColor> {
        // Each name is single-quoted for the IN clause. For example, A and B give 'A','B'.
        val quotedCompanies = FLOSS_LIST
            .joinToString(",") { "'$it'" }

        // Gives an empty list when the fragment has no context. Rows come back sorted by company.
        return context?.let { ColorDatabase.getInstance(it) }?.use {
            select("colors", "id", "color", "text_color", "palette_number", "title", "company")
                .whereArgs("company IN ($quotedCompanies)")
                .orderBy("company")
                .exec { parseList(classParser<SeedColor>()) }
                .map { it.apply {
                    // The company code is turned into a display name for the card and the detail
                    // arguments. The context is already known to be non-null inside this block.
                    firmName = FlossUtils.getFlossFirmName(requireContext(), it.company)
                } }
        } ?: emptyList()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.find_floss_number, container,false)
        // The keyboard opens at once, because the screen starts with number entry.
        FlossUtils.showKeyboard(activity)

        setHasOptionsMenu(true)

        val adapter = object : FlossAdapter() {
            override fun onItemClick(item: SeedColor) {
                openColorDetail(item)
            }
        }
        // The query runs on the calling thread while the view is created.
        val flossColors = loadFlossColors()
        adapter.setColors(flossColors)
        val layoutManager = GridLayoutManager(context, 3)
        view?.apply {
            findViewById<RecyclerView>(ViewIds.flossList)?.apply {
                this.layoutManager = layoutManager
                this.adapter = adapter
            }
        }
        val flossNumberInput = view.findViewById<TextInputEditText>(ViewIds.flossNumber)

        flossNumberInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val query = s.toString()
                // This is a substring match, so "31" matches both "310" and "1031". An empty query
                // matches every color.
                val new = flossColors.filter { it.paletteNumber.contains(query) }

                // A single match opens its detail without a tap.
                if (new.size == 1) {
                    openColorDetail(new.single())
                }

                adapter.setColors(new)
            }
        })

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun openColorDetail(color: SeedColor) {
        val numberInput = requireView().findViewById<TextInputEditText>(ViewIds.flossNumber)
        // Clearing the field fires afterTextChanged again with an empty query.
        numberInput.text?.clear()

        // Hide soft keyboard
        FlossUtils.hideKeyboard(activity, requireView())

        // These keys are the argument names handed to the result fragment. Every field it shows
        // comes from here, not from the database.
        val args = Bundle().apply {
            putInt("pk", color.pk)
            putInt("color", color.color)
            putString("company", color.firmName)
            putString("palette_number", color.paletteNumber)
            putString("title", color.title)
            putInt("text_color", color.textColor)
        }

        val fragment = FlossByNumberResultFragment().apply {
            arguments = args
        }

        // Open new screen with a full-fragment replace and a back-stack entry
        parentFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
            .replace(R.id.fragment_empty_container, fragment)
            .addToBackStack(null)
            .commit()
    }

}
