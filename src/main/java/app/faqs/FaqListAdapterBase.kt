/*
 * Holds a replaceable list of FaqItem and binds each item to the platform's two-line list row,
 * with the question in its first text view and the answer in its second. The list starts empty, so
 * no rows show until setItems is called.
 */
package app.faqs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows FAQ items, each as its question over its answer.
 */
open class FaqListAdapterBase : RecyclerView.Adapter<FaqListAdapterBase.FaqViewHolder>() {

    private var items: List<FaqItem> = emptyList()

    class FaqViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val question: TextView = view.findViewById(android.R.id.text1)
        val answer: TextView = view.findViewById(android.R.id.text2)
    }

    fun setItems(items: List<FaqItem>) {
        this.items = items
        // Redraws every row, since the new list may differ from the old one at any position.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = FaqViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_2, parent, false)
    )

    override fun onBindViewHolder(holder: FaqViewHolder, position: Int) {
        holder.question.text = items[position].question
        holder.answer.text = items[position].answer
    }
}
