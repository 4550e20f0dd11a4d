/*
 * Checks CustomWriterHelper's number parsing without a database: results come back as strings, or
 * as null when a text cannot be read.
 */
package lorlara.tresos.tdbupgradev1v2.commands.custom.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class CustomWriterHelperTest
{
    @Test
    public void parseValueReadsEachNumberForm()
    {
        assertEquals("-31", CustomWriterHelper.parseValue("-0x1F"));
        assertEquals("5", CustomWriterHelper.parseValue("0B101"));
        // A leading 0 reads as octal, but 08 is not a valid octal number and falls through to the
        // decimal result 8.0.
        assertEquals("511", CustomWriterHelper.parseValue("0777"));
        assertEquals("8.0", CustomWriterHelper.parseValue("08"));
        assertEquals("-42", CustomWriterHelper.parseValue("-42"));
        assertEquals("-1000.0", CustomWriterHelper.parseValue("-1e3"));
        // Sixteen hex F's wrap to -1 as a 64-bit two's-complement value; a seventeenth digit
        // exceeds 64 bits and yields null.
        assertEquals("-1", CustomWriterHelper.parseValue("0xFFFFFFFFFFFFFFFF"));
        assertNull(CustomWriterHelper.parseValue("0x10000000000000000"));
        assertNull(CustomWriterHelper.parseValue("0x"));
        assertNull(CustomWriterHelper.parseValue("0b"));
        assertNull(CustomWriterHelper.parseValue("0x1G"));
    }

    @Test
    public void processOpaqueLiteralJoinsHexGroups()
    {
        // The groups join into one hex number: 0x1200ff = 18 * 65536 + 255 = 1179903. Eight ff
        // groups give null.
        assertEquals("1179903", CustomWriterHelper.processOpaqueLiteral("12:00:ff"));
        assertEquals("255", CustomWriterHelper.processOpaqueLiteral("ff"));
        assertNull(CustomWriterHelper.processOpaqueLiteral("12:zz"));
        assertNull(CustomWriterHelper.processOpaqueLiteral("ff:ff:ff:ff:ff:ff:ff:ff"));
    }

    @Test
    public void extractByteValuesSplitsIntegralValues()
    {
        // Bytes come most significant first, so 0xCC, 0xBB and 0xAA give 204, 187 and 170, and -1
        // fills eight bytes of 255.
        assertEquals(Arrays.asList(204L, 187L, 170L), CustomWriterHelper.extractByteValues("0xCCBBAA"));
        assertEquals(Arrays.asList(0L), CustomWriterHelper.extractByteValues("0"));
        assertEquals(Arrays.asList(255L, 255L, 255L, 255L, 255L, 255L, 255L, 255L), CustomWriterHelper.extractByteValues("-1"));
        assertNull(CustomWriterHelper.extractByteValues("1.5"));
        assertNull(CustomWriterHelper.extractByteValues(null));
    }
}
