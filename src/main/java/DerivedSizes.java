/**
 * Constants derived from the large buffer width: half is 2560, and the one-bit left shift doubles
 * it to 10240.
 */
interface DerivedSizes {
    int halfLargeWidth = BufferSizes.largeWidth/2;
    int doubleLargeWidth = BufferSizes.largeWidth<<1;
}
