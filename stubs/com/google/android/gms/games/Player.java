// Stand-in for Google Play Games services' Player (see Games.java).
package com.google.android.gms.games;

public interface Player {
    String getPlayerId();
}
