/*
 * Serves one mixer through the sound service-provider interface, and its Mixer and SourceDataLine
 * objects are dynamic proxies built by device. Each proxy has its own handler that answers calls
 * by method name, so every line taken from the mixer is a new proxy with its own format and open
 * flag. A write blocks for as long as its bytes would take to play. Any method not handled returns
 * a zero-like value for its return type.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A stand-in for a sound card, for machines with none: a mixer whose output
 * line takes the host's rendered MIDI at its real pace and plays it in silence.
 */
public class SilentMixerProvider extends MixerProvider {

    /**
     * Mixer.Info's constructor is protected, so an empty anonymous subclass is needed to make one.
     */
    private static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "no sound card", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        // The info argument is ignored, and each call builds a new proxy.
        return (Mixer) device(Mixer.class);
    }

    private static Object device(final Class<?> type) {
        return Proxy.newProxyInstance(SilentMixerProvider.class.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            // The default is 44100 Hz, 16-bit stereo, signed little-endian, which gives 4-byte
            // frames and 176400 bytes a second.
            private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
            private boolean open;

            public Object invoke(Object proxy, Method m, Object[] a) throws Exception {
                switch (m.getName()) {
                    case "getMixerInfo":
                        return INFO;
                    case "isLineSupported":
                        return ((Line.Info) a[0]).getLineClass() == SourceDataLine.class;
                    case "getLine":
                        return device(SourceDataLine.class);
                    case "open":
                        // A no-argument open passes a null array and keeps the current format,
                        // while open(format) or open(format, size) takes the first argument.
                        format = a != null && a.length > 0 ? (AudioFormat) a[0] : format;
                        open = true;
                        return null;
                    case "close":
                        open = false;
                        return null;
                    case "isOpen":
                        return open;
                    case "getFormat":
                        return format;
                    case "getBufferSize":
                    case "available":
                        return 4096;
                    case "write":
                        // For write(bytes, off, len), a len of 4096 at the default format sleeps
                        // 4096000 / 176400 = 23 ms, and returning len reports every byte as
                        // written.
                        Thread.sleep((long) ((Integer) a[2] * 1000 / (format.getFrameRate() * format.getFrameSize())));
                        return a[2];
                    case "equals":
                        return proxy == a[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "toString":
                        return "silent " + type.getSimpleName();
                }
                Class<?> r = m.getReturnType();
                // Any other boolean, int, long or float method gives false or zero, an array
                // method gives an empty array, and anything else gives null.
                return r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0) : r == long.class ? Long.valueOf(0)
                        : r == float.class ? Float.valueOf(0) : r.isArray() ? java.lang.reflect.Array.newInstance(r.getComponentType(), 0) : null;
            }
        });
    }
}
