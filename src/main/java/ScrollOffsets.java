/**
 * Vertical fixed-point offsets: a rise of -512 per tick, and a start offset where the unary minus
 * binds before the shift, giving (-5120)<<2 = -20480.
 */
interface ScrollOffsets {
    int floatRise = -512;
    int startOffset = -BufferSizes.largeHeight<<2;
}
