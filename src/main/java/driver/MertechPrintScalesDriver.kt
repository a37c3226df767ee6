/*
 * Wraps a native scales driver reached through JNI, with one native handle per instance.
 * Construction extracts the platform's bundled library from resources, loads it and calls create.
 * The public methods then forward DriverParams ids, DriverCommands ids and values to the matching
 * external functions, passing that handle. A handle of -1 marks a failed or destroyed driver,
 * after which the wrappers return -1 or an empty string without calling native code.
 */
package driver

import java.io.File
import java.io.IOException

class MertechPrintScalesDriver {
    private external fun create(): Long
    private external fun destroy(handle: Long = mHandle): Int
    private external fun executeCommand(handle: Long = mHandle, command: Int): Int
    private external fun setIntParam(handle: Long = mHandle, paramType: Int, value: Int): Int
    private external fun setStringParam(handle: Long = mHandle, paramType: Int, value: String): Int
    private external fun setBytesArrayParam(handle: Long = mHandle, paramType: Int, value: ByteArray): Int
    private external fun getIntParam(handle: Long = mHandle, paramType: Int, value: ArrayList<Int>): Int
    private external fun getStringParam(handle: Long = mHandle, paramType: Int, value: ArrayList<String>): Int
    private external fun getBytesArrayParam(handle: Long = mHandle, paramType: Int, value: ArrayList<Byte>): Int
    private external fun changeLocale(handle: Long = mHandle, value: String): Int
    private external fun getErrorDescription(handle: Long = mHandle, code: Int): String
    private external fun getResultList(handle: Long = mHandle, value: ArrayList<String>)

    /**
     * Starts at 0 and is set by create in init; -1 means creation failed or destroy has run.
     */
    private var mHandle: Long = 0

    fun setIntParam(paramType: DriverParams, value: Int): Int =
            if (mHandle == -1L) -1
            else setIntParam(mHandle, paramType.id, value)

    fun setStringParam(paramType: DriverParams, value: String): Int =
            if (mHandle == -1L) -1
            else setStringParam(mHandle, paramType.id, value)

    /**
     * Sends the text as UTF-8 bytes through the byte-array setter rather than as a string.
     */
    fun setUTF8StringParam(paramType: DriverParams, value: String): Int =
            if (mHandle == -1L) -1
            else {
                val bytes = value.toByteArray(Charsets.UTF_8)
                setBytesArrayParam(mHandle, paramType.id, bytes)
            }

    fun setBytesArrayParam(paramType: DriverParams, value: ByteArray): Int =
            if (mHandle == -1L) -1
            else setBytesArrayParam(mHandle, paramType.id, value)

    fun setDateParam(paramType: DriverParams, value: String): Int =
            if (mHandle == -1L) -1
            else {
                // every two decimal digits of the date string become one byte
                val bytes = value
                        .chunked(2)
                        .map { it.toInt().toByte() }
                // For example "1205" becomes bytes 12 and 5. An odd-length string leaves a
                // one-digit last chunk, and any non-digit chunk makes toInt throw
                // NumberFormatException.
                setBytesArrayParam(mHandle, paramType.id, bytes.toByteArray())
            }

    fun executeCommand(commandType: DriverCommands): Int =
            if (mHandle == -1L) -1
            else executeCommand(mHandle, commandType.commandId)

    fun getIntParam(paramType: DriverParams, value: ArrayList<Int>): Int =
            if (mHandle == -1L) -1
            else getIntParam(mHandle, paramType.id, value)

    fun getStringParam(paramType: DriverParams, value: ArrayList<String>): Int =
            if (mHandle == -1L) -1
            else getStringParam(mHandle, paramType.id, value)

    fun getBytesArrayParam(paramType: DriverParams, value: ArrayList<Byte>): Int =
            if (mHandle == -1L) -1
            else getBytesArrayParam(mHandle, paramType.id, value)

    fun changeLocale(value: String): Int =
            if (mHandle == -1L) -1
            else changeLocale(mHandle, value)

    fun getErrorDescription(code: Int): String =
            if (mHandle == -1L) ""
            else getErrorDescription(mHandle, code)

    fun getResultList(value: ArrayList<String>) {
        if (mHandle != -1L) {
            getResultList(mHandle, value)
        }
    }

    /**
     * The handle is set to -1 after the native call, so a second destroy returns -1 without
     * touching native code.
     */
    fun destroy(): Int =
            if (mHandle == -1L) -1
            else destroy(mHandle).also { mHandle = -1L }

    init {

        // extract the bundled native library to a temp file and load it
        try {
            // aarch64 must be tested before the generic "64" check because it also contains 64;
            // armv7l is reached only for names without 64.
            val arch = when {
                System.getProperty("os.arch").contains("aarch64") -> "arm64"
                System.getProperty("os.arch").contains("64") -> "x64"
                System.getProperty("os.arch").contains("armv7l") -> "armv7"
                else -> "x86"
            }

            val os =
                    when {
                        System.getProperty("os.name").contains("Windows") -> "windows"
                        System.getProperty("os.name").contains("Linux") -> "linux"
                        // Only reached on an armv7l system that is neither Windows nor Linux; the
                        // empty os then gives "not supported" for ext and name.
                        System.getProperty("os.arch").contains("armv7l") -> ""
                        else -> "not supported"
                    }

            val ext = when (os) {
                "windows" -> "dll"
                "linux" -> "so"
                else -> "not supported"
            }

            val name = when (os) {
                "windows" -> "driver_jni.$ext"
                "linux" -> "libdriver_jni.$ext"
                else -> "not supported"
            }
            // For example, Linux with os.arch amd64 gives /NATIVE/linux/x64/libdriver_jni.so.
            val resName = "/NATIVE/$os/$arch/$name"
            // getResource yields null when no such resource exists, so an unsupported platform
            // fails here and is rethrown by the catch as an IOException.
            val resource = MertechPrintScalesDriver::class.java.getResource(resName).readBytes()
            // The library is copied to a temp file because System.load needs a file-system path,
            // not a classpath resource.
            val tmpLib = File.createTempFile("drv", ".$ext")
            tmpLib.writeBytes(resource)
            System.load(tmpLib.absolutePath)
            // The file is deleted right after loading; each new driver instance extracts and loads
            // its own copy.
            tmpLib.delete()
        } catch (ex: Throwable) {
            ex.printStackTrace()
            throw IOException(ex)
        }

        // Only -1 is treated as failure; any other value, including 0, is kept as the handle.
        mHandle = create()
        if (mHandle == -1L) {
            println("Native open returns null")
            throw IOException()
        }

    }
}
