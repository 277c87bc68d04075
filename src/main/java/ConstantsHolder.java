/**
 * Holds one shared int constant, BASE_VALUE, equal to BufferSizes.largeWidth.
 */
interface ConstantsHolder
{

    int BASE_VALUE  = BufferSizes.largeWidth;

}
