// Stand-in for the push SDK's token pair, which app.push.token.TokenStore saves and reads.
package app.push.model

data class Tokens(val pushToken: String, val externalToken: String)
