package br.cdn.tv.br.stbnative.presentation.channel.data

/**
 * A channel's guide; currentProgram is the index of the program the overlay shows.
 */
data class Epg(val id: Int, val programsList: List<Program>, var currentProgram: Int) {
    fun nextProgram() {
        if (currentProgram < programsList.size - 1) currentProgram++
    }

    fun prevProgram() {
        if (currentProgram > 0) currentProgram--
    }
}
