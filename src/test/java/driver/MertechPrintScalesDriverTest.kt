/*
 * Exercises the driver through its example program's output, set/get round trips and error
 * descriptions. Each test builds its own driver, and a return of 0 marks success.
 */
package driver

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class MertechPrintScalesDriverTest {

    @Test
    fun exampleProgramPrintsOneResultPerScaleInRussian() {
        val out = ByteArrayOutputStream()
        val console = System.out
        // Sends standard output to a buffer so main()'s printed results can be inspected, and the
        // finally block restores the console even if main() throws.
        System.setOut(PrintStream(out, true, "UTF-8"))
        try {
            main()
        } finally {
            System.setOut(console)
        }
        // Only result lines count, one per scale address, in the order printed.
        val lines = out.toString("UTF-8").lines().filter { it.startsWith("res = ") }
        assertEquals(listOf(
                "res = 192.168.100.142:1111: Успешно",
                "res = 192.168.100.143:1111: Успешно"), lines)
    }

    @Test
    fun parametersReadBackAsSet() {
        val driver = MertechPrintScalesDriver()

        val ints = ArrayList<Int>()
        assertEquals(0, driver.setIntParam(DriverParams.PLU_NUMBER, 42))
        assertEquals(0, driver.getIntParam(DriverParams.PLU_NUMBER, ints))
        assertEquals(listOf(42), ints)

        val strings = ArrayList<String>()
        assertEquals(0, driver.setStringParam(DriverParams.SHOP_NAME, "Shop"))
        assertEquals(0, driver.getStringParam(DriverParams.SHOP_NAME, strings))
        assertEquals(0, driver.setUTF8StringParam(DriverParams.MESSAGE_STRING_UTF8, "Молоко"))
        // Get calls append to the given list, so both strings collect in order.
        assertEquals(0, driver.getStringParam(DriverParams.MESSAGE_STRING_UTF8, strings))
        assertEquals(listOf("Shop", "Молоко"), strings)

        val bytes = ArrayList<Byte>()
        assertEquals(0, driver.setBytesArrayParam(DriverParams.LINE_DATA, byteArrayOf(1, -2, 3)))
        assertEquals(0, driver.getBytesArrayParam(DriverParams.LINE_DATA, bytes))
        assertEquals(listOf<Byte>(1, -2, 3), bytes)

        val date = ArrayList<Byte>()
        // The date string is read as two-digit pairs, so "101226" comes back as bytes 10, 12 and
        // 26.
        assertEquals(0, driver.setDateParam(DriverParams.DATE, "101226"))
        assertEquals(0, driver.getBytesArrayParam(DriverParams.DATE, date))
        assertEquals(listOf<Byte>(10, 12, 26), date)

        val unset = ArrayList<Int>()
        // A parameter never set gives a nonzero code and adds nothing to the list.
        assertNotEquals(0, driver.getIntParam(DriverParams.WEIGHT, unset))
        assertTrue(unset.isEmpty())
    }

    @Test
    fun failedCommandsGiveCodesDescribedInTheDriverLanguage() {
        val driver = MertechPrintScalesDriver()
        // On a fresh driver both commands are expected to fail, and the CONNECT code is kept to
        // compare its descriptions.
        assertNotEquals(0, driver.executeCommand(DriverCommands.ADD_IP_TO_LIST))
        val code = driver.executeCommand(DriverCommands.CONNECT)
        assertNotEquals(0, code)

        val english = driver.getErrorDescription(code)
        assertEquals(0, driver.changeLocale("rus"))
        // Switching to "rus" must change the description of the same code.
        assertNotEquals(english, driver.getErrorDescription(code))
    }
}
