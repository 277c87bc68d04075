interface Tuning {
    /**
     * Walking speed of scripted moves before their 1.5 factor, 4 pixels per frame in fixed point.
     */
    int baseSpeed = 4 << 8;
}
