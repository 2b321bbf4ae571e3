// Stand-in for Firebase Authentication (firebase-auth is not served here; sign-in is a service that
// is not rebuilt). Sign-in belongs to the JavaScript side, not in this repo: it, or a test playing
// it, sets the signed-in user; until then there is none.
package com.google.firebase.auth

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser(val uid: String)
