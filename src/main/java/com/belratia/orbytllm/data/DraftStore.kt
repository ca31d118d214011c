/*
 * Saves, loads and clears label drafts per record id as JSON strings in a private
 * SharedPreferences file. save writes each item as a two-element array of bucket and instruction,
 * next to the clarify flag and question, and load turns that back into a LabelDraft.
 */
package com.belratia.orbytllm.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Client-side draft persistence in SharedPreferences: one JSON draft per record. */
object DraftStore {
    private const val PREFS = "label_drafts"

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun key(recordId: Int) = "draft_$recordId"

    fun save(c: Context, recordId: Int, items: List<DraftItem>, clarify: Boolean, clarifyQuestion: String) {
        // A draft with no items, no clarify flag and a blank question removes the stored entry
        // instead of saving it.
        if (items.isEmpty() && !clarify && clarifyQuestion.isBlank()) {
            clear(c, recordId)
            return
        }
        val arr = JSONArray()
        for (it in items) arr.put(JSONArray().put(it.bucket).put(it.instruction))
        val o = JSONObject()
            .put("items", arr)
            .put("clarify", clarify)
            .put("clarifyQuestion", clarifyQuestion)
        prefs(c).edit().putString(key(recordId), o.toString()).apply()
    }

    fun load(c: Context, recordId: Int): LabelDraft? {
        val s = prefs(c).getString(key(recordId), null) ?: return null
        return try {
            val o = JSONObject(s)
            val arr = o.getJSONArray("items")
            val items = (0 until arr.length()).map {
                val a = arr.getJSONArray(it)
                DraftItem(a.getString(0), a.getString(1))
            }
            // Missing clarify fields default to false and empty, while malformed JSON or a missing
            // items array makes load return null.
            LabelDraft(items, o.optBoolean("clarify", false), o.optString("clarifyQuestion", ""))
        } catch (e: Exception) {
            null
        }
    }

    fun clear(c: Context, recordId: Int) {
        prefs(c).edit().remove(key(recordId)).apply()
    }
}
