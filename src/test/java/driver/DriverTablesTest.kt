/*
 * Checks the driver's lookup tables. Code lookups return null for unknown codes, and every
 * command's parameter lists must keep the rules tested below.
 */
package driver

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DriverTablesTest {

    @Test
    fun lookUpsFindByCodeAndGiveNullForUnknownCodes() {
        assertEquals(DriverCommands.CHANGE_DRIVER_LANG, DriverCommands.getCommand(90))
        assertNull(DriverCommands.getCommand(-1))

        // Number 179 maps to two entries, so the type alone picks between the plain and the UTF-8
        // variant.
        assertEquals(DriverParams.STATIC_TEXT_PROP, DriverParams.getByParam(179, DriverParamTypes.STRING))
        assertEquals(DriverParams.STATIC_TEXT_PROP_UTF8, DriverParams.getByParam(179, DriverParamTypes.STRING_UTF8))
        assertNull(DriverParams.getByParam(-1, DriverParamTypes.STRING))

        assertEquals(DriverParamTypes.STRING_UTF8, DriverParamTypes.getType(2))
        assertNull(DriverParamTypes.getType(-1))
    }

    @Test
    fun commandTablesFollowTheirRules() {
        for (command in DriverCommands.values()) {
            val lists = listOf(command.commandInputList, command.commandOutputList)
            lists.forEach { assertEquals("$command names a parameter twice", it.distinct(), it) }
            if (command.name.endsWith("_UTF8")) {
                // For a _UTF8 command, any parameter that also has an entry named with a _UTF8
                // suffix is a plain one used where a UTF-8 one exists.
                val variants = lists.flatten().mapNotNull { p -> DriverParams.values().find { it.name == p.name + "_UTF8" } }
                assertEquals("$command takes a plain parameter", listOf<DriverParams>(), variants)
            }
        }
        // The set command must take the label format first, then exactly the fields the get
        // command returns, in the same order.
        assertEquals(listOf(DriverParams.LABEL_FORMAT) + DriverCommands.GET_FONTS_ITEMS_LABEL.commandOutputList,
                DriverCommands.SET_FONTS_ITEMS_LABEL.commandInputList)
    }
}
