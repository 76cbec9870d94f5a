package com.cybenia.app

/** Which feature holds the microphone now. Only the owner can release it. */
class MicGate {
    var owner: MicOwner? = null
        private set

    fun claim(o: MicOwner) {
        owner = o
    }

    fun release(o: MicOwner) {
        if (owner == o) owner = null
    }
}
