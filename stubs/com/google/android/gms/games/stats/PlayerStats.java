// Stand-in for Google Play Games services' PlayerStats (see ../Games.java): the getters GoogleSignInAuth reads.
package com.google.android.gms.games.stats;

public interface PlayerStats {
    float getAverageSessionLength();

    int getDaysSinceLastPlayed();

    float getChurnProbability();

    int getNumberOfPurchases();

    int getNumberOfSessions();

    float getSessionPercentile();

    float getSpendPercentile();

    float getSpendProbability();

    float getHighSpenderProbability();

    float getTotalSpendNext28Days();
}
