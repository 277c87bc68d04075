interface Window {
    /**
     * Height of a grabbed actor's head above its feet, in fixed point: 30 << 8.
     */
    int headOffset = 30 << 8;
    /**
     * The fastest an actor moves, 9 pixels per frame in fixed point, the hero's full speed.
     */
    int maxSpeed = 9 << 8;
}
