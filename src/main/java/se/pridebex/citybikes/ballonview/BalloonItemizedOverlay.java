/*
 * Declares an empty abstract class with a single Item type parameter.
 */
package se.pridebex.citybikes.ballonview;

public abstract class BalloonItemizedOverlay<Item> {
}
