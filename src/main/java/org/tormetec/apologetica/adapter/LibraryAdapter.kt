package org.tormetec.apologetica.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.tormetec.apologetica.R
import org.tormetec.apologetica.model.Book

class LibraryAdapter(private val context: Context, private val itemClickListener: (Book) -> Unit) : RecyclerView.Adapter<LibraryAdapter.Holder>() {

    private var items: MutableList<Book> = mutableListOf()

    /**
     * Copies the elements, so later changes to the caller's list do not reach the adapter. Every
     * row is then redrawn.
     */
    fun updateData(items: List<Book>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(context).inflate(R.layout.library_book, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val book = this.items[position]
        holder.title.text = book.title
        holder.author.text = book.author
    }

    /**
     * This is an inner class so the click handler can read the current items and the listener.
     */
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.book_title)
        val author: TextView = itemView.findViewById(R.id.book_author)
        init {
            // The book is looked up at click time, so the click follows data replaced after
            // binding. Until the list is laid out again the position is unknown and the click is
            // dropped.
            itemView.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) itemClickListener(items[adapterPosition]) }
        }
    }

}
