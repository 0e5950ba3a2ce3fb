package com.albelia.ringtonesminionoffline;

/** The largest bitmap the hardware canvas draws; 0 while unknown. */
public final class TextureLimits {
    public static volatile int maxWidth;
    public static volatile int maxHeight;

    private TextureLimits() {
    }
}
