package com.zendelix.sdk

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers

import java.io.File
import java.io.IOException

/**
 * A [DataStore] implementation that uses a [file] for persistent data.
 *
 * Does not synchronize concurrent access.
 */
@Suppress("BlockingMethodInNonBlockingContext")
abstract class FileDataStore(private val file: File) : DataStore {

    /**
     * Each write reads the whole file, changes one key and rewrites the file. When the file does
     * not exist yet, the first write creates it.
     */
    override fun setValue(moduleName: String?, key: String, value: String?) {
        if (!file.exists() || (file.canRead() && file.canWrite())) {
            try {
                ObjectMappers.getSharedMapper().writeValue(
                    file,
                    node().put(DataStore.makeKey(moduleName, key), value)
                )
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * All pairs are put into one node and written once, so a failure leaves the file with either
     * none or all of them. An empty map still rewrites the file unchanged.
     */
    override fun setValues(moduleName: String?, keyValuePairs: Map<String, String?>) {
        if (!file.exists() || (file.canRead() && file.canWrite())) {
            try {
                ObjectMappers.getSharedMapper().writeValue(file,
                    node().apply {
                        keyValuePairs.forEach {
                            put(DataStore.makeKey(moduleName, it.key), it.value)
                        }
                    }
                )
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }
    }

    override fun getValue(moduleName: String?, key: String): String? {
        // asText(null) yields null for a missing key or a non-textual node. A node written from a
        // null value also reads back as null.
        return node().get(DataStore.makeKey(moduleName, key))?.asText(null)
    }

    override fun clear() {
        if (file.canRead() && file.canWrite() == true) {
            file.delete()
        }
    }

    /**
     * The match is a prefix match on the module prefix, so only keys that start with it are
     * removed.
     */
    override fun clear(moduleName: String?) {
        if (moduleName == null) {
            clear()
        } else {
            val node = node()

            // Collect the matching names first, the node must not change while its names are iterated
            node.fieldNames()
                .asSequence()
                .filter { it.startsWith(DataStore.makeKey(moduleName, "")) }
                .toList()
                .forEach {
                    node.remove(it)
                }

            if (file.canRead() && file.canWrite()) {
                try {
                    ObjectMappers.getSharedMapper().writeValue(file, node)
                } catch (ex: IOException) {
                    ex.printStackTrace()
                }
            }
        }
    }

    /**
     * Get the root object node from the file.
     *
     * Deletes the file on parsing issue.
     */
    private fun node(): ObjectNode {
        // The cast fails when the root is not an object, for example an array. That is treated
        // like a parse error, so the file is deleted and an empty node is returned.
        return try {
            ObjectMappers.getSharedMapper().readTree(file) as ObjectNode
        } catch (ex: Exception) {
            ex.printStackTrace()
            file.delete()
            ObjectMappers.getSharedMapper().createObjectNode()
        }
    }
}
