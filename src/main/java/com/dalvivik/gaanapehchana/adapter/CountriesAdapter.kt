/*
 * Backs a spinner with a list of Country objects. The closed spinner and its drop-down each
 * inflate their own platform layout, and both go through bind, which reuses a recycled row when
 * one is passed in and sets its text to the country's name.
 */
package com.dalvivik.gaanapehchana.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.dalvivik.gaanapehchana.models.Country

/**
 * Spinner rows showing each country's name; getItem returns the Country itself.
 */
class CountriesAdapter(context: Context, private val countries: ArrayList<Country>) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)

    override fun getCount(): Int = countries.size

    override fun getItem(position: Int): Country = countries[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
            bind(position, convertView, parent, android.R.layout.simple_spinner_item)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View =
            bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item)

    private fun bind(position: Int, convertView: View?, parent: ViewGroup?, layout: Int): View {
        // The cast below depends on the inflated layout being a single TextView, which both
        // platform spinner layouts used here are.
        val view = convertView ?: inflater.inflate(layout, parent, false)
        (view as TextView).text = countries[position].country_name
        return view
    }
}
