/*
 * Declares a final class with no members, holding no state and no behavior.
 */
package com.kakao.album.model;

public final class Placeholders {
}
