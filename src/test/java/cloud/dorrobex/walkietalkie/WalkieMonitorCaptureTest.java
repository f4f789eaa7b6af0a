package cloud.dorrobex.walkietalkie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WalkieMonitorCaptureTest {
    /** A mono, mapping family 0 OpusHead followed by bytes that are not part of it. */
    private static byte[] opusHead() {
        byte[] head = Arrays.copyOf("OpusHead".getBytes(StandardCharsets.US_ASCII), 23);
        head[8] = 1;
        head[9] = 1;
        return head;
    }

    private static ByteBuffer entry(String marker, byte[] value) {
        return ByteBuffer.allocate(16 + value.length).order(ByteOrder.nativeOrder())
            .put(marker.getBytes(StandardCharsets.US_ASCII)).putLong(value.length).put(value);
    }

    private static byte[] nativeLong(long value) {
        return ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(value).array();
    }

    private static MediaFormat format(byte[] csd0) {
        MediaFormat format = new MediaFormat();
        format.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
        return format;
    }

    @Test
    public void readsLegacyOpusHead() {
        WalkieMonitorCapture.OpusCodecInfo info = WalkieMonitorCapture.readOpusCodecInfo(format(opusHead()));
        assertArrayEquals(Arrays.copyOf(opusHead(), 19), info.identificationHeader);
        assertEquals(-1L, info.preSkipNs);
        assertFalse(info.isComplete());
    }

    @Test
    public void readsMarkerLayoutAndCsdOverridesIt() {
        ByteBuffer csd0 = ByteBuffer.allocate(200);
        csd0.put(entry("AOPUSHDR", opusHead()).array())
            .put(entry("AOPUSDLY", nativeLong(6_500_000L)).array())
            .put(entry("AOPUSPRL", nativeLong(80_000_000L)).array());
        MediaFormat format = format(Arrays.copyOf(csd0.array(), csd0.position()));
        WalkieMonitorCapture.OpusCodecInfo info = WalkieMonitorCapture.readOpusCodecInfo(format);
        assertEquals(19, info.identificationHeader.length);
        assertEquals(6_500_000L, info.preSkipNs);
        assertEquals(80_000_000L, info.seekPreRollNs);
        assertTrue(info.isComplete());

        format.setByteBuffer("csd-1", ByteBuffer.wrap(nativeLong(1L)));
        format.setByteBuffer("csd-2", ByteBuffer.wrap(nativeLong(2L)));
        info = WalkieMonitorCapture.readOpusCodecInfo(format);
        assertEquals(1L, info.preSkipNs);
        assertEquals(2L, info.seekPreRollNs);
    }
}
