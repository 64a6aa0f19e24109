/*
 * Builds one instance from the creator on the first getInstance call, and ignores the argument on
 * later calls.
 */
package com.cybevo.notificationmanager

/**
 * A convenience Singleton.
 */
open class SingletonHolder<out T : Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile private var instance: T? = null

    fun getInstance(arg: A) : T {
        val i = instance
        if (i != null) {
            return i
        }

        return synchronized(this) {
            // Reading the field again under the lock stops two racing first calls from both
            // creating an instance.
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                val created = creator!!(arg)
                instance = created
                creator = null
                created
            }
        }
    }
}
