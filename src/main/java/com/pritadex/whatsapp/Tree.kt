/*
 * Keeps an attendant set and an ordered knot list, each cleared and refilled from CSV text by its
 * reset method. Both reset methods return false when nothing was loaded.
 */
package com.pritadex.whatsapp

data class Tree(
    val attendants: MutableSet<Person> = mutableSetOf(),
    var knots: MutableList<Knot> = mutableListOf(),
    val name: String? = null
) {

    fun resetAttendants(csv: String): Boolean {
        attendants.clear()
        // The first field becomes wa_id and the second the name.
        performCSV(csv, 2) {
            attendants.add(Person(it[1].trim(), it[0].trim()))
        }
        // Rows with the same name and wa_id collapse to one attendant.
        if (attendants.size < 1) return false
        return true
    }

    fun getAttendantList(): String {
        var list = ""
        for (e in attendants) {
            // Every entry starts with a newline, so an empty set yields "".
            list = list + '\n' + e.wa_id + " : " + e.name
        }
        return list
    }

    fun resetTree(csv: String): Boolean {
        // Clearing first means a CSV with no usable rows leaves no knots.
        knots.clear()
        performCSV(csv, 4) {
            // Columns map in order to last, entry, function and template; an empty entry or function is unset.
            val knot = Knot(it[0].trim(), it[1].trim().ifEmpty { null }, it[2].trim().ifEmpty { null }, it[3].trim())
            knots.add(knot)

        }
        if (knots.size < 1) return false
        return true
    }

    fun getKnotList(): String {
        var list = ""
        for (e in knots) {
            // A null entry or function prints as "null".
            list = list + '\n' + e.last + " : " + e.entry + " : " + e.function + " : " + e.template
        }
        return list
    }

    fun getAvailable(): List<Person> {
        // Returns a new list, so later flag changes do not update it.
        return attendants.filter {
            it.available
        }
    }

}
