/*
 * Maps integer codes to parameter value kinds; getType returns null for unknown codes.
 */
package driver

enum class DriverParamTypes(val code: Int) {
    INT(0),
    STRING(1),
    STRING_UTF8(2),
    BYTE_ARRAY(3);

    companion object {
        fun getType(code: Int): DriverParamTypes? = values().firstOrNull { it.code == code }
    }
}
