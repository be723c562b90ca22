/*
 * Finds the name of the running process and uses it to tell whether the code runs in a process
 * whose name ends in ":sync" or ":lost". The name comes first from ActivityManager's list of
 * running app processes. If that gives nothing, it is read from /proc/<pid>/cmdline. The result is
 * cached in a field for later calls.
 */
package com.zendelix.showcase.framework

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader

object ProcessUtils {

    /**
     * A null here means the name is not resolved yet or both lookups failed, so the next call runs
     * both lookups again.
     */
    private var cachedProcessName: String? = null

    /**
     * Returns true if the current process is the background sync process.
     */
    @JvmStatic
    fun isSyncProcess(context: Context): Boolean {
        return getProcessName(context)?.endsWith(":sync") == true
    }

    /**
     * True if the current process is the "lost" process.
     */
    @JvmStatic
    fun isLostProcess(context: Context): Boolean {
        return getProcessName(context)?.endsWith(":lost") == true
    }

    /**
     * Returns the name of the current process.
     */
    @JvmStatic
    fun getProcessName(context: Context): String? {
        if (cachedProcessName == null) {
            cachedProcessName = findProcessName(context) ?: readCmdlineProcessName()
        }
        return cachedProcessName
    }

    private fun findProcessName(context: Context): String? {
        val processId = Process.myPid()
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processes = try {
            manager.runningAppProcesses
        } catch (ignore: SecurityException) {
            // A SecurityException gives null, which sends getProcessName to the cmdline fallback.
            return null
        }
        if (processes != null) {
            for (process in processes) {
                if (process.pid == processId) {
                    return process.processName
                }
            }
        }
        return null
    }

    private fun readCmdlineProcessName(): String? {
        var processName: String? = null
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(
                InputStreamReader(
                    FileInputStream("/proc/" + Process.myPid() + "/cmdline")
                )
            )

            val stringBuilder = StringBuilder()
            var character = reader.read()
            // cmdline holds arguments separated by NUL bytes. Reading stops at the first 0 or at
            // end of stream (-1), so only the first argument is kept: "app:sync\0x" gives
            // "app:sync".
            while (character > 0) {
                stringBuilder.append(character.toChar())
                character = reader.read()
            }
            processName = stringBuilder.toString()
        } catch (exception: Exception) {
            exception.printStackTrace()
        } finally {
            reader?.close()
        }
        return processName
    }
}
