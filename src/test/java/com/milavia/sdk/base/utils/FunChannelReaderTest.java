/*
 * Tests FunChannelReader against small APK files written to a temporary folder, with the
 * application's sourceDir pointed at each one. A channel read from the signing block is kept:
 * after sourceDir moves to a file naming another channel, the first value is still returned. A
 * file whose only pair has a different id gives null, and nothing is written under
 * SUB_CHANNEL_CODE in FunSPref.
 */
package com.milavia.sdk.base.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.milavia.sdk.base.FunSdk;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FunChannelReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An empty zip whose APK Signing Block holds one pair (id, value) before the central directory. */
    private File apk(int id, String value) throws Exception {
        // The value is written as raw UTF-8 bytes, so its byte length, not its character count,
        // sizes the block.
        byte[] v = value.getBytes(StandardCharsets.UTF_8);
        // The size counts everything after the leading size field: the 8-byte pair length, the
        // 4-byte id, the value, the 8-byte trailing size and the 16-byte magic. For example, the
        // 21-byte value {"channel":"store_a"} gives 8 + 4 + 21 + 8 + 16 = 57.
        long blockSize = 8 + 4 + v.length + 8 + 16;
        // The total is the 8-byte leading size field, plus the block, plus a 22-byte
        // end-of-central-directory record with no comment. With the 21-byte value that is 8 + 57 +
        // 22 = 87 bytes.
        ByteBuffer b = ByteBuffer.allocate((int) (8 + blockSize + 22)).order(ByteOrder.LITTLE_ENDIAN);
        // The pair length is 4 + v.length because it covers the id and the value but not the
        // length field itself. The same size is written at both ends of the block, as the
        // signing-block layout expects.
        b.putLong(blockSize).putLong(4 + v.length).putInt(id).put(v).putLong(blockSize)
                .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        // The zip has no entries, so its central directory is empty and starts right where the end
        // record begins, just after the block's magic. A reader looks for the signing block
        // immediately before this offset.
        int cdOffset = b.position();
        // End record: signature, two zero disk numbers, two zero entry counts, a zero directory
        // size, the directory offset and a zero comment length.
        b.putInt(0x06054b50).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0)
                .putInt(0).putInt(cdOffset).putShort((short) 0);
        File file = folder.newFile();
        Files.write(file.toPath(), b.array());
        return file;
    }

    @Test
    public void readsChannelFromSigningBlockAndKeepsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FunSdk.setAppContext(app);
        app.getApplicationInfo().sourceDir = apk(0x71777777, "{\"channel\":\"store_a\"}").getPath();
        assertEquals("store_a", FunChannelReader.getSubChannelCode());

        app.getApplicationInfo().sourceDir = apk(0x71777777, "{\"channel\":\"store_b\"}").getPath();
        // The second file names store_b, but store_a must still come back, so the first value read
        // is kept rather than read again.
        assertEquals("store_a", FunChannelReader.getSubChannelCode());
        // Without a matching entry, the TT channel reads as an empty string, whereas
        // getSubChannelCode gives null in the other test.
        assertEquals("", FunChannelReader.getTTChannelCode());
    }

    @Test
    public void apkWithoutChannelPairGivesEmptyAndStoresNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FunSdk.setAppContext(app);
        // The value sits under a different id, so no channel pair is present.
        app.getApplicationInfo().sourceDir = apk(0x7109871a, "signature").getPath();
        // The result must be null, not an empty string.
        assertEquals(null, FunChannelReader.getSubChannelCode());
        // An empty result here shows that no channel was stored.
        assertEquals("", FunSPref.getStr(app, FunChannelReader.SUB_CHANNEL_CODE));
    }
}
