/*
 * Keeps one conversion factor per DistanceUnit, indexed by ordinal, by converting a single base
 * value into every unit. The static block seeds it with 6371.009 kilometers when the class loads.
 */
package com.valmerio.fakeGPS;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class DistanceConverter {



    private static double[] factors;

    static {
        setNumberFormat(new ThreadLocal<NumberFormat>() {
            @Override
            protected NumberFormat initialValue() {
                return new DecimalFormat("0.000000", DecimalFormatSymbols.getInstance(Locale.US));
            }
        });
        setBaseFactor(6371.009, DistanceUnit.KILOMETER);

    }

    // The given format is not kept
    public static synchronized void setNumberFormat(ThreadLocal<NumberFormat> numberFormat) {
    }


    public static double getFactor(DistanceUnit unit) {
        return factors[unit.ordinal()];
    }

    /**
     * Builds a fresh array sized to the enum and fills each slot with base.convert(unit, factor).
     * From the kilometer seed, METER gets 6371009 and MILE about 3958.76.
     */
    public static synchronized void setBaseFactor(double factor, DistanceUnit base) {
        DistanceConverter.factors = new double[DistanceUnit.values().length];
        for (DistanceUnit unit : DistanceUnit.values()) {
            DistanceConverter.factors[unit.ordinal()] = base.convert(unit, factor);
        }
    }


}
