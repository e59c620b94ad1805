/*
 * One guide entry: a titled program with its start and stop times.
 */
package br.cdn.tv.br.stbnative.presentation.channel.data

import java.util.Date

data class Program(val start: Date, val stop: Date, val title: String)
