package br.cdn.tv.br.stbnative.utils

private val domainPattern = Regex("^(?=.{1,253}$)([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}$", RegexOption.IGNORE_CASE)

/**
 * True for a bare host name such as "tv.example.com": dot-separated labels and a letter-only top
 * level, with no scheme, port, path or spaces.
 */
fun isValidDomain(edge: String): Boolean = domainPattern.matches(edge)
