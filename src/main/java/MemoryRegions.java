/**
 * Integer sizes for eight regions, from 256 for regionB and regionE up to 5120 for regionC.
 */
interface MemoryRegions {
    int regionA = 256*3;
    int regionB = 64<<2;
    int regionC = 5120;
    int regionD = 512<<2;
    int regionE = 32<<3;
    int regionF = 512<<3;
    int regionG = 96<<2;
    int regionH = 1024*3;
}
