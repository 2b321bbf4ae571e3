// Stand-in for Cloud Firestore (firebase-firestore is not served here, and Firestore is a server):
// the documents live in memory in this process, by path, where the server's side (the backend that
// creates a participation when it sends an alarm, or a test playing it) puts and reads them.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

class FirebaseFirestore private constructor() {
    /** Documents by path, such as "alarms/a1/participations/u1", with their fields. */
    val documents = ConcurrentHashMap<String, MutableMap<String, Any?>>()

    fun collection(path: String) = CollectionReference(this, path)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

class CollectionReference(private val firestore: FirebaseFirestore, val path: String) {
    fun document(id: String) = DocumentReference(firestore, "$path/$id")
}

class DocumentReference(private val firestore: FirebaseFirestore, val path: String) {
    fun collection(name: String) = CollectionReference(firestore, "$path/$name")

    /** Merges the fields into the document; fails when no document stands at this path. */
    fun update(data: Map<String, Any?>): Task<Void> {
        val document = firestore.documents[path]
            ?: return Tasks.forException(IllegalStateException("No document to update: $path"))
        synchronized(document) {
            data.forEach { (field, value) -> document[field] = if (value is FieldValue) Date() else value }
        }
        return Tasks.forResult(null)
    }
}

/** A sentinel that update() replaces with the time of the write. */
class FieldValue private constructor() {
    companion object {
        private val SERVER_TIMESTAMP = FieldValue()

        @JvmStatic
        fun serverTimestamp(): FieldValue = SERVER_TIMESTAMP
    }
}
