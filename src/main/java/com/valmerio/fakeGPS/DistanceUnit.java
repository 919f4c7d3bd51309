package com.valmerio.fakeGPS;

public enum DistanceUnit {

    // Factors are units per kilometer
    MILE(0.6213712),

    NAUTICAL_MILE(0.5399568),
    ROD(198.8387815),
    KILOMETER(1.0),
    METER(1000.0);

    public static final DistanceUnit BASE = KILOMETER;

    private double factor;

    DistanceUnit(double factor) {
        this.factor = factor;
    }

    /**
     * Conversion method
     *
     * @param unit     to convert
     * @param distance value
     * @return distance converted to the given unit
     */
    public double convert(DistanceUnit unit, double distance) {
        // Converts from this unit into unit by way of kilometres. For example, METER.convert(MILE,
        // 1609.344) gives 1.609344 km × 0.6213712 ≈ 1.0.
        if (this == unit) {
            return distance;
        }
        // Skipping KILOMETER is only a shortcut, because its factor is 1.0.
        if (this != BASE) {
            distance = distance / factor;
        }
        if (unit != BASE) {
            distance = distance * unit.factor;
        }
        return distance;
    }

}
