/**
 * Abstract base that declares four int fields holding powers of two.
 */
public abstract class BitFlags {
    int bitTwo = 2;
    int bitFour = 4;
    int bitEight = 8;
    int bitSixteen = 16;
}
