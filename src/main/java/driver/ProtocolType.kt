/*
 * Protocol codes that main passes as the PROTOCOL int parameter.
 */
package driver

enum class ProtocolType(val code: Int) {
    UDP(0), TCP(1)
}
