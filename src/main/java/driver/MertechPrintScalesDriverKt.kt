/*
 * Runs the driver end to end: it switches the language, then registers two devices by setting IP,
 * port, password and protocol before each ADD_IP_TO_LIST. It then connects with a timeout of 4,
 * prints the result list and destroys the driver, ignoring all return codes.
 */
@file:JvmName("MertechPrintScalesDriverKt")

package driver

fun main() {

    val driver = MertechPrintScalesDriver()
    driver.setStringParam(DriverParams.LOCALIZATION, "rus")
    driver.executeCommand(DriverCommands.CHANGE_DRIVER_LANG)

    driver.setStringParam(DriverParams.IP, "192.168.100.142")
    driver.setStringParam(DriverParams.PORT, "1111")
    driver.setStringParam(DriverParams.PASSWORD, "Serv")
    driver.setIntParam(DriverParams.PROTOCOL, ProtocolType.UDP.code)
    driver.executeCommand(DriverCommands.ADD_IP_TO_LIST)

    // The same parameters are overwritten for the second device, so the first is added before they
    // change.
    driver.setStringParam(DriverParams.IP, "192.168.100.143")
    driver.setStringParam(DriverParams.PORT, "1111")
    driver.setStringParam(DriverParams.PASSWORD, "Serv")
    driver.setIntParam(DriverParams.PROTOCOL, ProtocolType.TCP.code)
    driver.executeCommand(DriverCommands.ADD_IP_TO_LIST)

    driver.setIntParam(DriverParams.CONNECT_TIMEOUT, 4)
    driver.executeCommand(DriverCommands.CONNECT)
    val list = ArrayList<String>()
    driver.getResultList(list)
    list.forEach {
        println("res = $it")
    }
    driver.destroy()
}
