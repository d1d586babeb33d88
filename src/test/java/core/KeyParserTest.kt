package core

import app.profile.ProfileException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyParserTest {
    @Test
    fun malformedKeysAreRejectedWithTheirReason() {
        // A missing port shows as empty quotes, and 0 and 65536 sit just outside 1..65535. Both a
        // key without @ and an empty user mean no UUID, and empty brackets mean no address.
        for ((key, message) in listOf(
            "vless://u@h.example" to "В ключе неверный порт: «»",
            "vless://u@h.example:0" to "В ключе неверный порт: «0»",
            "vless://u@h.example:65536" to "В ключе неверный порт: «65536»",
            "vless://u@h.example:8o" to "В ключе неверный порт: «8o»",
            "vless://h.example:443" to "В ключе нет UUID",
            "vless://@h.example:443" to "В ключе нет UUID",
            "vless://u@:443" to "В ключе нет адреса сервера",
            "vless://u@[]:443" to "В ключе нет адреса сервера",
            "vless://u@h.example:443?security=reality&sni=x" to "Для reality в ключе нужен pbk",
        )) {
            assertEquals(key, message, assertThrows(ProfileException::class.java) { KeyParser.parse(key) }.message)
        }
    }

    @Test
    fun keysGetDefaultsBracketedIpv6AndADecodedName() {
        // An upper-case scheme passes, and unset fields default to none, tcp, none and empty
        // strings.
        val plain = KeyParser.parse("VLESS://u-1@h.example:65535")
        assertEquals(listOf("u-1", "h.example", "65535", "none", "tcp", "none", "", "", ""),
            with(plain) { listOf(uuid, address, "$port", security, type, encryption, sni, flow, name) })
        // Outer whitespace and a slash before the query pass. The brackets are stripped, and both
        // pbk (%2B to +) and the name are percent-decoded.
        val v6 = KeyParser.parse(" vless://u@[2001:db8::1]:1/?security=reality&pbk=K%2B&type=grpc#%D0%93%D0%B5%D1%80%D0%BC%D0%B0%D0%BD%D0%B8%D1%8F%20-%201\n")
        assertEquals(listOf("2001:db8::1", "1", "reality", "K+", "grpc", "Германия - 1"),
            with(v6) { listOf(address, "$port", security, pbk, type, name) })
    }
}
