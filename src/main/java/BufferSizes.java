/**
 * Fixed pixel dimensions for a large and a small square buffer, the large one twice the small.
 */
interface BufferSizes {
    int largeWidth = 5120;
    int largeHeight = 5120;
    int smallWidth = 2560;
    int smallHeight = 2560;
}
