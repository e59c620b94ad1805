package br.cdn.tv.br.stbnative.presentation.auth.renew

/**
 * A renewed sign-in: the access token, its lifetime in seconds and expiry in epoch milliseconds,
 * and the account's plan and parental settings.
 */
data class AuthRenewResponseDTO(
    val token: String,
    val lifetime: Long,
    val expire: Long,
    val economic: Boolean,
    val parental: String,
    val rating: Int
)
