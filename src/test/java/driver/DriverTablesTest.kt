package driver

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DriverTablesTest {

    @Test
    fun lookUpsFindByCodeAndGiveNullForUnknownCodes() {
        assertEquals(DriverCommands.CHANGE_DRIVER_LANG, DriverCommands.getCommand(90))
        assertNull(DriverCommands.getCommand(-1))

        assertEquals(DriverParams.STATIC_TEXT_PROP, DriverParams.getByParam(179, DriverParamTypes.STRING))
        assertEquals(DriverParams.STATIC_TEXT_PROP_UTF8, DriverParams.getByParam(179, DriverParamTypes.STRING_UTF8))
        assertNull(DriverParams.getByParam(-1, DriverParamTypes.STRING))

        assertEquals(DriverParamTypes.STRING_UTF8, DriverParamTypes.getType(2))
        assertNull(DriverParamTypes.getType(-1))
    }
}
